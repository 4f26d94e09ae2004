package com.dorvanor.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Search box with an optional search icon on the left and a clear icon on the right, shown while
 * the text is not blank; tapping the clear icon empties the text.
 */
public class SearchEditText extends EditText {

    private Drawable mLeftIcon;
    private Drawable mClearIcon;
    private boolean mIsShowLeftIcon = true;
    private boolean mIsShowClearIcon = false;

    public SearchEditText(Context context) {
        super(context);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mLeftIcon = getResources().getDrawable(android.R.drawable.ic_menu_search);
        mClearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Added first, so callers' own watchers run after it and their showIcon/removeIcon calls
        // have the last word.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, so "   " hides the clear icon.
                if (s.toString().trim().length() == 0) {
                    removeIcon();
                } else {
                    showIcon();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Shows the left icon before any text is typed; the clear icon starts hidden.
        updateIcons();
    }

    public void setIsShowLeftIcon(boolean isShow) {
        mIsShowLeftIcon = isShow;
        updateIcons();
    }

    public void setLeftIcon(int resId) {
        mLeftIcon = getResources().getDrawable(resId);
        updateIcons();
    }

    /**
     * Shows the clear icon on the right.
     */
    public void showIcon() {
        // Only a change of state resets the drawables, not every keystroke.
        if (!mIsShowClearIcon) {
            mIsShowClearIcon = true;
            updateIcons();
        }
    }

    /**
     * Hides the clear icon on the right.
     */
    public void removeIcon() {
        if (mIsShowClearIcon) {
            mIsShowClearIcon = false;
            updateIcons();
        }
    }

    /**
     * Icons are drawn one text line high.
     */
    private void updateIcons() {
        // The size is read at each update, so a later text size change resizes the icons only on
        // the next update.
        int size = getLineHeight();
        Drawable left = null;
        Drawable right = null;
        if (mIsShowLeftIcon && mLeftIcon != null) {
            left = mLeftIcon;
            left.setBounds(0, 0, size, size);
        }
        if (mIsShowClearIcon) {
            right = mClearIcon;
            right.setBounds(0, 0, size, size);
        }
        setCompoundDrawables(left, null, right, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger lifted over the clear icon empties the text.
        if (mIsShowClearIcon && event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            // Clearing fires the watcher, which hides the clear icon. The event still goes to
            // super so focus and cursor handling keep working.
            setText("");
        }
        return super.onTouchEvent(event);
    }
}
