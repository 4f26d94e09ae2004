package com.dorvanor.android.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dorvanor.android.view.InScrollListView;

/**
 * Pull-to-refresh around an InScrollListView, a list that shows all its rows for use inside a
 * scroll container.
 */
public class PullToRefreshInScrollListView extends PullToRefreshAdapterViewBase<InScrollListView> {

	public PullToRefreshInScrollListView(Context context) {
		super(context);
	}

	public PullToRefreshInScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshInScrollListView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshInScrollListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	/**
	 * The list takes the XML attributes too (divider, selector, cache colour hint), but not the
	 * wrapper's id or visibility.
	 */
	@Override
	protected InScrollListView createRefreshableView(Context context, AttributeSet attrs) {
		InScrollListView listView = new InScrollListView(context, attrs);
		// A fixed id replaces any android:id read from attrs, so the list never takes the
		// wrapper's own id.
		listView.setId(android.R.id.list);
		// Forced visible so that an android:visibility in attrs hides only the wrapper, not the
		// list inside it.
		listView.setVisibility(View.VISIBLE);
		return listView;
	}
}
