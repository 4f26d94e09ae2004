/*
 * Pager adapter that builds one page per guide drawable. Each page holds an image loaded through
 * the recycling image view, plus a go button that is shown only on the last page. Pages are
 * inflated on demand and added to the container, and each page serves as its own key, so
 * isViewFromObject compares by identity and destroyItem removes that same view. Tapping the go
 * button opens FirstActivity, disables the owning pager and finishes the owning activity.
 */
package com.dorvanor.android.fragment.guide;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.FirstActivity;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.RecyclingUtils;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.utils.AppInfo;

/**
 * 欢迎时显示引导页的适配器
 */
public class NewfeatureGuideAdapter extends PagerAdapter implements View.OnClickListener {

    // 显示的ViewPager
    private ViewPager ownerViewPager;

    // viewPager对应的Activity
    private Activity ownerActivity;

    // 各引导图的Resource
    static Integer[] guideIds = { R.drawable.guide_01, R.drawable.guide_02, R.drawable.guide_03 };

    public NewfeatureGuideAdapter(Activity ownerActivity, ViewPager ownerViewPager) {
        this.ownerActivity = ownerActivity;
        this.ownerViewPager = ownerViewPager;
    }

    @Override
    public int getCount() {
        // The page count follows guideIds. With three drawables, pages are 0..2 and only page 2
        // gets the go button.
        return guideIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) AppInfo.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The page is inflated without a parent, so it must be added to the container by hand
        // further down.
        View itemView = inflater.inflate(R.layout.item_newfeature_guide, null);

        AutoAttachRecyclingImageView autoAttachRecyclingImageView = (AutoAttachRecyclingImageView) itemView
                .findViewById(R.id.new_feature_image);

        LoadOptions options = new LoadOptions();
        options.syncFlag = true;
        // The drawable resource id is turned into a string and wrapped with the DRAWABLE scheme to
        // form the load key.
        autoAttachRecyclingImageView.loadImage(RecyclingUtils.Scheme.DRAWABLE.wrap("" + guideIds[position]), options, null);

        ImageView go = (ImageView) itemView.findViewById(R.id.new_feature_go);

        // 只有最后一页显示进入按钮
        if (position == guideIds.length - 1) {
            go.setVisibility(View.VISIBLE);
            go.setOnClickListener(this);
        } else {
            go.setVisibility(View.GONE);
        }

        container.addView(itemView);

        // The view itself is returned as the page key, which is what the identity check in
        // isViewFromObject relies on.
        return itemView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.new_feature_go:
            // FirstActivity is opened before the pager is disabled and this activity is finished.
            FirstActivity.openFirstActivity(ownerActivity);
            // 暂停切换
            ownerViewPager.setEnabled(false);
            ownerActivity.finish();
            break;
        default:
            break;
        }
    }
}
