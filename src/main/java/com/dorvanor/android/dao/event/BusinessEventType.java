/*
 * Binds each business event type to the single BusinessEvent instance that handles it.
 */
package com.dorvanor.android.dao.event;

public enum BusinessEventType {
    DB(new BusinessDBEvent());

    final BusinessEvent mEvent;

    private BusinessEventType(BusinessEvent event) {
        this.mEvent = event;
    }
}
