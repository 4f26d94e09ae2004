package com.dorvanor.android.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Pull-to-refresh around a plain ListView.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	/**
	 * The list takes the XML attributes too (divider, selector, cache colour hint), but not the
	 * wrapper's id or visibility. Its first row is the library's own (empty) header, so the
	 * screens' rows start at position 1.
	 */
	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// A fixed id replaces any android:id read from attrs, so the list never takes the
		// wrapper's own id.
		listView.setId(android.R.id.list);
		// Forced visible so that an android:visibility in attrs hides only the wrapper, not the
		// list inside it.
		listView.setVisibility(View.VISIBLE);
		// isSelectable false keeps this header from being clicked or focused.
		listView.addHeaderView(new View(context), null, false);
		return listView;
	}
}
