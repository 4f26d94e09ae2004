/*
 * Serializable in-memory form of one system message, with integer type codes for its kinds. A new
 * instance has type TYPE_USER_MESSAGE_SET (-1) until one of the codes 0 to 4 is assigned.
 */
package com.dorvanor.android.dao.event.model;

import java.io.Serializable;

public class SystemMessageModel implements Serializable {

    /** 系统消息 */
    public static final int TYPE_SYSTEM = 0;
    /** 赞 */
    public static final int TYPE_PRAISE = 1;
    /** 回复 */
    public static final int TYPE_REPLY = 2;
    /** 申请招租 */
    public static final int TYPE_APPLY_OFFICE = 3;
    /** 推荐房源 */
    public static final int TYPE_RECOMMEND_OFFICE = 4;
    /** 个人设置 */
    public static final int TYPE_USER_MESSAGE_SET = -1;

    /** 类型 */
    public int type = TYPE_USER_MESSAGE_SET;
    /** 消息主键 */
    public int id;
    /** 是否读过 */
    public boolean hasRead;
    /** 消息内容 */
    public String content;
    /** 头像 */
    public String headPicture;
    /** 时间 */
    public long createTime;
    /** 关系用户的userId（产生此消息的用户）companyId */
    public int relatedUserId;
    /** 关系用户的名字 */
    public String relatedUserName;
    /** 根据类型来确定的事件Id //申请招租:tenement_Id,回复:ampusnot_Id */
    public int eventId;

    /**
     * Count of unread messages carried with the model; nothing in this class computes it.
     */
    public int unreadCount;

}
