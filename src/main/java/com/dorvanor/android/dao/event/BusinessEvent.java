/*
 * Contract for handling one business event type, given each dispatched Message.
 */
package com.dorvanor.android.dao.event;

import android.os.Message;

public abstract class BusinessEvent {

    public abstract void handlerMessage(Message msg);
}
