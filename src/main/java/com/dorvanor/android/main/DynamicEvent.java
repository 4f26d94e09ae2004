/*
 * Carries one change to a dynamic over EventBus: operation holds a constant below, and dynamicId,
 * replyId and praise give details.
 */
package com.dorvanor.android.main;

public class DynamicEvent {

    final public static int UNKNOWN = -1;

    final public static int ADD_REPLY = 0;

    final public static int DELETE = 1;

    final public static int REFRESH = 2;

    final public static int PRAISE = 3;

    final public static int DELETE_REPLY = 4;

    public int operation = UNKNOWN;

    public int dynamicId;

    public int replyId;

    public boolean praise;

}
