/*
 * Lets a database request deliver its result on the main thread. onDbOperationFinish is called on
 * the worker thread and posts a Runnable to a main-looper Handler, which then invokes
 * onDbOperationFinishInUI.
 */
package com.dorvanor.android.dao.event;

import android.os.Handler;
import android.os.Looper;

public abstract class BusinessDBInUiRequest<ARG, MODEL> extends
		BusinessDBRequest<ARG, MODEL> {

	final Handler kUIHandler = new Handler(Looper.getMainLooper());

	public BusinessDBInUiRequest(ARG arg) {
		super(arg);
	}

	@Override
	public final void onDbOperationFinish(final ARG arg, final MODEL model) {
		/** 切换到UI线程，执行回调 */
		kUIHandler.post(new Runnable() {
			public void run() {
				try {
					onDbOperationFinishInUI(arg, model);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/** 此函数会被自动切换到UI线程执行 */
	public abstract void onDbOperationFinishInUI(final ARG arg, final MODEL model);
}
