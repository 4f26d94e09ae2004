/*
 * Serializable holder for one career entry; its string fields default to empty rather than null.
 */
package com.dorvanor.android.mine.data;

import java.io.Serializable;

public class WorkItem implements Serializable {

	public String uuid = "";
	
	public String company = "";

	public String position = "";
	
	public long startTime;
	
	public long endTime;
}
