/*
 * Full-screen swipeable photo viewer. A caller starts it through show with a list of image URIs
 * and a starting index. onCreate reads them back from the intent, hands the list to the inner
 * pager adapter and keeps a "n/total" counter in the title in step with the selected page. Each
 * page is a frame holding a zoomable photo view and a progress overlay that the image loader's
 * callbacks show and hide. Single taps toggle the title bar, while a double tap or the left title
 * icon closes the screen with the photo_out animation.
 */
package com.dorvanor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.base.BaseActivity;
import com.dorvanor.android.img.recycling.BaseImageLoadingListener;
import com.dorvanor.android.img.recycling.FailReason;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.RecyclingImageView;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.view.photo.PhotoBaseView;
import com.dorvanor.android.view.photo.PhotoViewAttacher;

import java.util.ArrayList;

public class PhotoActivity extends BaseActivity {

    @InjectView(R.id.layout_photo_title)
    RelativeLayout mLayoutPhotoTitle;

    @InjectView(R.id.view_pager)
    ViewPager mViewPager;

    @InjectView(R.id.title_left_iv)
    ImageView mTitleLeftIv;

    @InjectView(R.id.title_middle_tv)
    TextView mTitleMiddleTv;

    private ArrayList<String> photoList = new ArrayList<String>();

    private PhotoAdapter mAdapter;

    private int mCurrentPosition;

    /**
     * Packs the list and index under the same extra keys that getData reads back, so the keys must
     * stay in sync. Passing 0 as the exit animation means only the incoming photo_in animation
     * plays.
     */
    public static void show(Activity activity, ArrayList<String> photoList, int position) {
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putStringArrayListExtra("photo_info_list", photoList);
        intent.putExtra("position", position);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.photo_in, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // Must come after setContentView so the annotated views exist in the inflated layout.
        ButterKnife.inject(this);
        // Must run before the adapter is built, because it replaces photoList and sets
        // mCurrentPosition.
        getData();
        mAdapter = new PhotoAdapter(this);
        mAdapter.setData(photoList);
        mViewPager.setAdapter(mAdapter);
        // Only works after setAdapter, since the pager has no pages before that.
        mViewPager.setCurrentItem(mCurrentPosition);
        // The title is set here because onPageSelected does not fire for this initial item. It
        // shows a one-based index, so position 2 of 5 photos displays "3/5".
        mTitleMiddleTv.setText(new StringBuilder().append(mCurrentPosition + 1).append("/").append(mAdapter.getCount())
                .toString());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mTitleMiddleTv.setText(new StringBuilder().append(position + 1).append("/").append(mAdapter.getCount())
                        .toString());
                mCurrentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Reads the extras written by show; a missing position falls back to 0.
     */
    private void getData() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        photoList = intent.getStringArrayListExtra("photo_info_list");
        mCurrentPosition = intent.getIntExtra("position", 0);
    }

    /**
     * Pager adapter with its own copy of the URIs. Each page's key object is the page view itself,
     * so isViewFromObject can compare by identity.
     */
    public class PhotoAdapter extends PagerAdapter {
        private ArrayList<String> dataList = new ArrayList<String>();

        private Context mContext;

        private View mCurrentView;

        public PhotoAdapter(Context context) {
            mContext = context;
        }

        /**
         * Copies the items into the adapter's own list rather than keeping the caller's reference,
         * then tells the pager to refresh.
         */
        public void setData(ArrayList<String> dataList) {
            this.dataList.clear();
            this.dataList.addAll(dataList);
            notifyDataSetChanged();
        }

        /**
         * Returns null for an out-of-range position instead of throwing.
         */
        public String getData(int position) {
            if (position < 0 || position >= dataList.size()) {
                return null;
            }
            return dataList.get(position);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The frame stacks the overlay above the photo, because later addView calls draw on
            // top.
            FrameLayout layout = new FrameLayout(mContext);
            final View progressLayout = View.inflate(mContext, R.layout.load_progressbar, null);
            final PhotoBaseView view = new PhotoBaseView(mContext);
            // Sizes the page to at least the portrait screen dimensions.
            view.setMinimumWidth(AppInfo.screenWidthForPortrait);
            view.setMinimumHeight(AppInfo.screenHeightForPortrait);

            // The overlay starts hidden, and onLoadingStarted reveals it once a load begins.
            progressLayout.setVisibility(View.GONE);
            layout.addView(view);
            layout.addView(progressLayout);
            setImageView(position, view, progressLayout);
            container.addView(layout);
            // Returning the layout itself is what lets destroyItem cast the key straight to a View
            // and remove it.
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private void setImageView(final int position, PhotoBaseView view, final View progressLayout) {
            LoadOptions options = new LoadOptions();
            // Requests a high-quality WebP version of the image.
            options.highQuality();
            options.setRequestWebp(true);
            view.loadImage(dataList.get(position), options, new BaseImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, RecyclingImageView imageView, LoadOptions options) {
                    super.onLoadingStarted(imageUri, imageView, options);
                    progressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, RecyclingImageView imageView, LoadOptions options,
                                              Drawable loadedImage, boolean isLoadingFromMemory) {
                    super.onLoadingComplete(imageUri, imageView, options, loadedImage, isLoadingFromMemory);
                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, RecyclingImageView imageView, LoadOptions options,
                                            FailReason reason) {
                    super.onLoadingFailed(imageUri, imageView, options, reason);
                    // Hiding the overlay on failure as well as on completion keeps the spinner
                    // from staying up after a failed load.
                    progressLayout.setVisibility(View.GONE);
                }
            });
            // A single tap toggles the title bar
            view.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    if (mLayoutPhotoTitle.getVisibility() == View.VISIBLE) {
                        mLayoutPhotoTitle.setVisibility(View.GONE);
                    } else {
                        mLayoutPhotoTitle.setVisibility(View.VISIBLE);
                    }
                }
            });
            // A double tap closes the viewer; the tap position and isToZoom are ignored.
            view.setOnDoubleTapListener(new PhotoViewAttacher.OnDoubleTapListener() {
                @Override
                public void onDoubleTap(float x, float y, boolean isToZoom) {
                    finish();
                }
            });
        }
    }

    @OnClick(R.id.title_left_iv)
    protected void clickLeftView() {
        finish();
    }

    /**
     * Overridden so every closing path, including a double tap and the title icon, plays
     * photo_out. The 0 means the screen underneath gets no enter animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.photo_out);
    }
}
