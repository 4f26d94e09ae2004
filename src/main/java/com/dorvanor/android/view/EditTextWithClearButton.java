/*
 * A text watcher shows or hides the right compound drawable as the text turns non-empty or empty.
 * mIsShowClearButton caches the shown state, so the drawables are reset only on a change.
 * onTouchEvent reads that flag to catch a lift over the button's strip, and its setText("") runs
 * the watcher at once, so the button is already hidden when the listener is called.
 */
package com.dorvanor.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Input box with a clear button on the right while it holds text; the button empties the text,
 * then tells the listener.
 */
public class EditTextWithClearButton extends EditText {

    private Drawable mClearButton;
    /**
     * Starts false so init draws the button when the layout already gave text; with empty text the
     * first call returns early and the layout's drawables stay.
     */
    private boolean mIsShowClearButton = false;
    private View.OnClickListener mOnClearButtonClickListener;

    public EditTextWithClearButton(Context context) {
        super(context);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mClearButton = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setClearButtonVisible(s.length() > 0);
            }
        });
        // Text set by the superclass constructor arrived before the watcher was added, so it is
        // checked here.
        setClearButtonVisible(getText().length() > 0);
    }

    /**
     * Called after the clear button has emptied the text.
     */
    public void setOnClearButtonClickListener(View.OnClickListener listener) {
        mOnClearButtonClickListener = listener;
    }

    /**
     * The button is drawn one text line high; the left, top and bottom drawables are kept.
     */
    private void setClearButtonVisible(boolean visible) {
        if (visible == mIsShowClearButton) {
            return;
        }
        mIsShowClearButton = visible;
        // The order is left, top, right, bottom; only the right slot is replaced.
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = null;
        if (visible) {
            int size = getLineHeight();
            right = mClearButton;
            right.setBounds(0, 0, size, size);
        }
        setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getTotalPaddingRight includes the drawable's width and its padding, so this strip runs
        // from the button's left edge to the view's right edge.
        if (mIsShowClearButton && event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            setText("");
            if (mOnClearButtonClickListener != null) {
                mOnClearButtonClickListener.onClick(this);
            }
        }
        // The event still reaches EditText so focus and cursor handling go on.
        return super.onTouchEvent(event);
    }
}
