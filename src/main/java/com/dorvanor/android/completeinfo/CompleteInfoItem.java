/*
 * Serializable form data for the profile-completion steps, passed between screens as the "info"
 * fragment argument and as an Intent extra.
 */
package com.dorvanor.android.completeinfo;

import java.io.Serializable;

public class CompleteInfoItem implements Serializable {
    public String realName;

    public String phone;

    public boolean sex;

    public int city;
    public int communityId;

    public String cityName;
    public String communityName;
    public String newCommunityName;

    public String industry;
    public String position;

    public String school;
    /**
     * School times are milliseconds since the epoch. 0 means unset, and a schoolEndTime of -1
     * means the until-now box was checked.
     */
    public long schoolStartTime;
    public long schoolEndTime;
    public String degree;
    public String major;

    public String company;
    public long workStartTime;
    public long workEndTime;
}
