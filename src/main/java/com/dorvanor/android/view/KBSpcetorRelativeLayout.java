/*
 * Detects the soft keyboard from height changes of this RelativeLayout, the same way as the
 * LinearLayout variant. With an Activity context and a callback set, landscape always reports
 * onSizeReturn. In portrait, a height change of 50dp or more reports onSizeChange when shrinking
 * and onSizeReturn when growing; smaller changes report nothing.
 */
package com.dorvanor.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.widget.RelativeLayout;

/**
 * 自定义RelativeLayout,用于监测键盘的出现/隐藏,通过OnSizeChangedCallback的两个方法通知UI变化
 */
public class KBSpcetorRelativeLayout extends RelativeLayout {

    private OnSizeChangedCallback mKBICallback;

    public KBSpcetorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getContext() instanceof Activity && mKBICallback != null) { // Activity
            Activity activity = (Activity) getContext();
            Display disp = activity.getWindowManager().getDefaultDisplay();
            // 横屏失效
            if (disp.getWidth() > disp.getHeight()) {
                // Any landscape resize counts as keyboard hidden.
                mKBICallback.onSizeReturn();
            } else {
                int dif = Math.abs(h - oldh);
                // Converts 50dp to whole pixels: at density 2.0 this gives 100, so a 99px change
                // is ignored.
                int max = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        getContext().getResources().getDisplayMetrics());
                // 键盘状态变化
                if (dif >= max) {
                    // The first layout has oldh 0 and so reports onSizeReturn once the height
                    // reaches the threshold.
                    if (h < oldh) { // show keyboard
                        mKBICallback.onSizeChange();
                    } else { // hide keyboard
                        mKBICallback.onSizeReturn();
                    }
                }
            }
        }
    }

    public void setSizeChangedListener(OnSizeChangedCallback callback) {
        this.mKBICallback = callback;
    }

    public interface OnSizeChangedCallback {
        public void onSizeChange();

        public void onSizeReturn();
    }
}
