package com.dorvanor.android.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Pull-to-refresh around a list. The wrapper is the list's own scroll listener, so it can tell
 * when the last item comes into view; a listener set with setOnScrollListener gets every event
 * after that check.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> implements
		AbsListView.OnScrollListener {

	private AbsListView.OnScrollListener mOnScrollListener;
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mLastItemVisible = false;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
		// The list exists only after the super constructor, which calls createRefreshableView.
		getRefreshableView().setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRefreshableView().setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, Mode mode) {
		super(context, mode);
		getRefreshableView().setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
		getRefreshableView().setOnScrollListener(this);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	/**
	 * Kept here instead of on the list, which keeps reporting to this wrapper.
	 */
	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		// Final so subclasses cannot reroute the list's events away from this wrapper.
		mOnScrollListener = listener;
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One row of slack leaves room for a footer at the end of the list. The listener hears
		// when the last item comes into view, also on a layout with few rows.
		boolean lastItemVisible = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
		// Example: total 20, first 12, visible 7 gives 19 >= 19, true one row early. Fires only
		// when the state turns from false to true.
		boolean becameVisible = lastItemVisible && !mLastItemVisible;
		mLastItemVisible = lastItemVisible;
		if (becameVisible && mOnLastItemVisibleListener != null) {
			mOnLastItemVisibleListener.onLastItemVisible();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int state) {
		// A scroll that comes to rest at the end tells the listener again.
		if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible
				&& mOnLastItemVisibleListener != null) {
			mOnLastItemVisibleListener.onLastItemVisible();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, state);
		}
	}

	@Override
	protected boolean isReadyForPullStart() {
		T list = getRefreshableView();
		// An empty list counts as at its top.
		if (list.getChildCount() == 0) {
			return true;
		}
		View first = list.getChildAt(0);
		// The first row is at position 0 and not scrolled under the top padding.
		return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getListPaddingTop();
	}
}
