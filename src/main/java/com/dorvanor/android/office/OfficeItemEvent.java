/*
 * Carries the result of an operation on one office, such as an application, identified by
 * officeId; operation starts as UNKNOWN.
 */
package com.dorvanor.android.office;

public class OfficeItemEvent {
    //operation的取值
    public static final int UNKNOWN = -1;
    public static final int APPLY = 0;

    public int operation = UNKNOWN;
    public boolean hasApply;
    public int officeId;
}
