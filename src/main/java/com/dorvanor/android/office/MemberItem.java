/*
 * Parses community members from JSON: getMembersFromArray walks the array and hands each element,
 * cast to JsonObject, to getMemberItemFromJsonObject, which copies the fields by key.
 */
package com.dorvanor.android.office;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 社区成员
 */
public class MemberItem {
	public int userId;
	public String userName;
	public String headPicture;
	public String introduction;
	public boolean suggest;
	public String company;
	public String position;
	public long time;
	
	public static List<MemberItem> getMembersFromArray( JsonArray members){
		List<MemberItem> list = new ArrayList<MemberItem>();
		// Null or empty input gives a new empty list rather than null.
		if(members == null || members.size() == 0){
			return list;
		}
		for(int index = 0; index < members.size(); index ++){
			list.add(getMemberItemFromJsonObject((JsonObject) members.get(index)));
		}
		return list;
	}

	/**
	 * Expects a non-null object; time is stored without the int cast applied to userId.
	 */
	public static MemberItem getMemberItemFromJsonObject( JsonObject obj){
		
		MemberItem memberItem = new MemberItem();
		memberItem.userId = (int) obj.getNum("userId");
		memberItem.userName = obj.getString("userName");
		memberItem.headPicture = obj.getString("headPicture");
		memberItem.introduction = obj.getString("introduction");
		memberItem.suggest = obj.getBool("suggest");
		memberItem.company = obj.getString("company");
		memberItem.position = obj.getString("position");
		memberItem.time = obj.getNum("time");
		
		return memberItem;
	}
}
