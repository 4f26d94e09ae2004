/*
 * Holds an operation code and a message id for a message event.
 */
package com.dorvanor.android.session;

public class SystemMessageEvent {
	public static final int READ_MESSAGE = 0;
	public static final int UNKNOWN = -1;
	public int operation = UNKNOWN;
	public int messageId;
}
