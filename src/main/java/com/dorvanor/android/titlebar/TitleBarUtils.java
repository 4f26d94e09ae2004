/*
 * Factory helpers that build the standard views and LinearLayout parameters used to fill the
 * TitleBar containers. Each side has its own margin rule. Image buttons share a fixed-width button
 * with a selector background. Text buttons switch to a smaller text size when the text has four or
 * more characters. Every call creates a new view or params object, so nothing is shared between
 * bars.
 */
package com.dorvanor.android.titlebar;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.dorvanor.android.R;
import com.dorvanor.android.utils.Methods;

public class TitleBarUtils {


    /**
     * Middle content is vertically centered with Methods.dip2px(context, 5) margins on both sides;
     * the right and left variants below keep that margin only on the side facing the middle.
     */
    public static LayoutParams getMiddleLayoutParams(Context context) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Methods.dip2px(context, 5);
        lp.rightMargin = Methods.dip2px(context, 5);
        return lp;
    }

    public static LayoutParams getRightLayoutParams(Context context) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Methods.dip2px(context, 5);
        return lp;
    }

    public static LayoutParams getLeftLayoutParams(Context context) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.rightMargin = Methods.dip2px(context, 5);
        return lp;
    }

    /**
     * @return 居中的MATCH_PARENT操作按钮
     */
    public static ImageView getRightImageView(Context context) {
        return getTitlebarImageBtn(context);
    }

    /**
     * Same button as getTitlebarImageBtn, showing the given drawable resource; resId must name a
     * drawable.
     */
    public static ImageView getRightImageView(Context context, int resId) {
        ImageView imageView = getTitlebarImageBtn(context);
        imageView.setImageDrawable(context.getResources().getDrawable(resId));
        return imageView;
    }

    /**
     * Back button: the shared image button showing R.drawable.icon_back.
     */
    public static ImageView getLeftBackView(Context context) {
        ImageView backImage = getTitlebarImageBtn(context);
        backImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_back));
        return backImage;
    }

    public static TextView getLeftTextView(Context context, String text) {
        TextView titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.titlebar_right_text_btn_bg_selector));
        // Text of four or more characters uses titlebar_rightbtn_text_size_small; null or shorter
        // text uses titlebar_rightbtn_text_size. Sizes are set in pixels because getDimension
        // already returns pixels.
        if (null != text && text.length() >= 4) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.titlebar_rightbtn_text_size_small));
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.titlebar_rightbtn_text_size));
        }
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(context.getResources().getColorStateList(R.color.common_titlebar_btn_text_color));
        titleView.setClickable(true);
        // Left-side params put the margin on the view's right; the Methods.dip2px(context, 10)
        // padding applies only to the two horizontal sides.
        LayoutParams lp = getLeftLayoutParams(context);
        int padding = Methods.dip2px(context, 10);
        titleView.setPadding(padding, 0, padding, 0);
        titleView.setLayoutParams(lp);
        titleView.setText(text);

        return titleView;
    }

    /**
     * @return 居中的MATCH_PARENT操作按钮
     */
    public static ImageView getTitlebarImageBtn(Context context) {

        ImageView rightImage = new ImageView(context);
        rightImage.setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.titlebar_right_btn_bg_selector));

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // The fixed titlebar_imagebtn_width replaces the WRAP_CONTENT width set above, so every
        // image button is equally wide while its height still matches the container.
        lp.width = context.getResources().getDimensionPixelSize(
                R.dimen.titlebar_imagebtn_width);
        // CENTER draws the icon unscaled in the middle of that fixed box.
        rightImage.setScaleType(ScaleType.CENTER);
        rightImage.setLayoutParams(lp);
        return rightImage;
    }

    /**
     * Differs from getLeftTextView: short text takes the title text size, the color is a single
     * color rather than a state list, the margin sits on the left, and the view is not explicitly
     * made clickable.
     */
    public static TextView getRightTextView(Context context, String text) {
        TextView titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.titlebar_right_text_btn_bg_selector));
        if (null != text && text.length() >= 4) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.titlebar_rightbtn_text_size_small));
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.titlebar_title_text_size));
        }
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(context.getResources().getColor(R.color.default_titlebar_middle_text_color));
        LayoutParams lp = getRightLayoutParams(context);
        int padding = Methods.dip2px(context, 10);
        titleView.setPadding(padding, 0, padding, 0);
        titleView.setLayoutParams(lp);
        titleView.setText(text);

        return titleView;
    }

    public static TextView getTitleView(Context context) {
        TextView titleView = new TextView(context);
        titleView.setSingleLine();
        // Because the view is single-line, a long title is cut with an ellipsis at its end instead
        // of wrapping.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        Resources resources = context.getResources();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.titlebar_title_text_size));
        titleView.setTextColor(resources.getColor(R.color.default_titlebar_middle_text_color));
        titleView.setGravity(Gravity.CENTER);
        LayoutParams lp = getMiddleLayoutParams(context);
        titleView.setLayoutParams(lp);
        return titleView;
    }


}
