/*
 * Owns the one background HandlerThread that business events run on. The enum constructor starts
 * it, and getMessage restarts it if it is missing or has died. getMessage then returns a Message
 * whose what is the event type's ordinal, targeted at the BusinessEventHandler.
 */
package com.dorvanor.android.dao.event;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public enum BusinessEventHandlerThread {

    INSTANCE;

    private static final String NAME = "business_events";
    public HandlerThread mThread;
    public Handler mHandler;

    private BusinessEventHandlerThread() {
        init();
    }

    private void init() {
        mThread = new HandlerThread(NAME);
        mThread.start();
        mHandler = new BusinessEventHandler(mThread.getLooper());
    }

    public static Message getMessage(BusinessEventType type) {
        /** 线程不存在或已结束时重新创建 */
        if (INSTANCE.mThread == null || !INSTANCE.mThread.isAlive()) {
            INSTANCE.init();
        }

        Message msg = INSTANCE.mHandler.obtainMessage(type.ordinal());
        msg.setTarget(INSTANCE.mHandler);
        return msg;
    }
}
