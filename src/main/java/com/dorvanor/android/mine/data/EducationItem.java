/*
 * Serializable holder for one education entry, filled field by field by
 * UserItem.getUserFromJsonObject.
 */
package com.dorvanor.android.mine.data;

import java.io.Serializable;

public class EducationItem implements Serializable {

	public String uuid;
	
	public String college;

	public String major;
	
	public String degree;
	
	public long startTime;
	
	public long endTime;
	
	public String introduction;
}
