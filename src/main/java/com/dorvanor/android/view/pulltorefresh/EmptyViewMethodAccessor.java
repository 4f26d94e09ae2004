/*
 * Exposes two entry points for giving a view its empty-state view.
 */
package com.dorvanor.android.view.pulltorefresh;

import android.view.View;

public interface EmptyViewMethodAccessor {

	void setEmptyViewInternal(View emptyView);

	public void setEmptyView(View newEmptyView);

}
