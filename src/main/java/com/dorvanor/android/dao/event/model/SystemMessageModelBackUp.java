/*
 * ActiveAndroid mapping of a stored message to the message table, with one annotated column per
 * field. Unlike SystemMessageModel it declares no id, avatar or unread count field. Its row id
 * comes from the Model base class, and the class is Serializable as well.
 */
package com.dorvanor.android.dao.event.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "message")
public class SystemMessageModelBackUp extends Model implements Serializable {

    /** 类型 */
    @Column(name = "type")
    public int type;
    /** 是否已读过消息 */
    @Column(name = "has_read")
    public boolean hasRead;
    /** 消息内容 */
    @Column(name = "content")
    public String content;
    /** 时间 */
    @Column(name = "create_time")
    public long createTime;
    /** 关系用户的userId(companyId)/(放别人的userId) */
    @Column(name = "related_userId")
    public int relatedUserId;
    /** 关系用户的名字 */
    @Column(name = "related_user_name")
    public String relatedUserName;
    /** 根据类型来确定的事件Id //申请招租:tenement_Id,回复:ampusnot_Id */
    @Column(name = "event_id")
    public int eventId;

}
