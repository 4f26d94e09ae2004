package com.dorvanor.android.sound;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of Handlers and sends each of them the same message, always under the id given at
 * construction. Registration may come from the UI thread while notifyAll runs on a worker thread,
 * so the list is guarded by its own lock.
 */
public class NotifyHandlerObserver {
	private final int mWhat;
	private final List<Handler> mHandlers = new ArrayList<Handler>();

	public NotifyHandlerObserver(int what) {
		mWhat = what;
	}

	/** 注册观察者，同一个Handler只注册一次 */
	public void registeObserver(Handler handler) {
		synchronized (mHandlers) {
			// Handler keeps Object's identity equality, so the same object is never added twice.
			if (!mHandlers.contains(handler)) {
				mHandlers.add(handler);
			}
		}
	}

	/** 取消注册观察者 */
	public void unRegisteObserver(Handler handler) {
		synchronized (mHandlers) {
			// Removing a Handler that is not registered does nothing.
			mHandlers.remove(handler);
		}
	}

	/**
	 * Sends obtainMessage(what, arg1, arg2, obj) to every registered Handler. Overloads, and does
	 * not replace, the final Object.notifyAll().
	 */
	public void notifyAll(int arg1, int arg2, Object obj) {
		List<Handler> handlers;
		synchronized (mHandlers) {
			// The list is copied under the lock and the messages are sent outside it. A Handler
			// can unregister during a send without a ConcurrentModificationException, and
			// registration never waits for sending.
			handlers = new ArrayList<Handler>(mHandlers);
		}
		for (Handler handler : handlers) {
			// Each Handler gets its own Message, since one Message cannot go to two targets.
			handler.obtainMessage(mWhat, arg1, arg2, obj).sendToTarget();
		}
	}
}
