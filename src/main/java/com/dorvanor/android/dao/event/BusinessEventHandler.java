package com.dorvanor.android.dao.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the business_events thread; msg.what is a BusinessEventType ordinal and the message is
 * handed to that type's single BusinessEvent.
 */
public class BusinessEventHandler extends Handler {

	public BusinessEventHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.what must be a valid ordinal. Any other value throws ArrayIndexOutOfBoundsException
		// on this handler's thread.
		BusinessEventType.values()[msg.what].mEvent.handlerMessage(msg);
	}
}
