/*
 * A clickable text span that forwards taps to a listener and draws its text without an underline,
 * in an optional colour.
 */
package com.dorvanor.android.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class TextViewClickableSpan extends ClickableSpan {

	View.OnClickListener clickListener;
	String mText;
	int textColor = 0;

	public TextViewClickableSpan(View.OnClickListener clickListener) {
		super();
		this.clickListener = clickListener;
	}

	public TextViewClickableSpan(int color, View.OnClickListener clickListener) {
		super();
		this.clickListener = clickListener;
		this.textColor = color;
	}

	public TextViewClickableSpan(String text, int color, View.OnClickListener clickListener){
		super();
		this.clickListener = clickListener;
		this.textColor = color;
		this.mText = text;
	}

	/**
	 * A colour of 0 keeps the paint's current colour; the underline is turned off in every case.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		// 去掉下划线
		if (textColor != 0) {
			ds.setColor(textColor);
		}
		ds.setUnderlineText(false);

	}

	@Override
	public void onClick(View widget) {
		// With a null listener, a tap does nothing.
		if (clickListener != null) {
			clickListener.onClick(widget);
		}
	}

}
