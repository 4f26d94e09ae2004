package com.dorvanor.android.main.data;

/**
 * Reply to a feed entry. toId 0 means a reply to the entry itself rather than to a user.
 */
public class Reply {
	public int id;
	public int fromId;
	public String fromName;
	/**
	 * An int, never null: compare with 0 to find a reply that has no target user.
	 */
	public int toId;
	public String toName;
	public String content;
	public boolean mine;
}
