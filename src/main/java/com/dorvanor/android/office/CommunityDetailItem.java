/*
 * Builds one community detail from a server JSON object: scalar fields are copied by key, and the
 * nested members and offices arrays are handed to the MemberItem and OfficeItem parsers, whose
 * lists replace the empty defaults.
 */
package com.dorvanor.android.office;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 社区详情
 */
public class CommunityDetailItem {

	public int id;
	/**
	 * 社区封面
	 */
	public String poster;
	/**
	 * 标题
	 */
	public String name;
	/**
	 * 城市
	 */
	public String city;
	/**
	 * 标签
	 */
	public String tags;
	/**
	 * 管理员
	 */
	public String admin;
	/**
	 * 成员人数
	 */
	public int number;
	/**
	 * 社区简介
	 */
	public String description;
	
	public int hasConcerned;
	
	public int hasJoined;
	
	/**
	 * 具体地址
	 */
	public String address;
	
	/**
	 * 福利待遇
	 */
	public String benefits;
	
	/**
	 * 每月会费
	 */
	public int price;
	
	/**
	 * 经度
	 */
	public double coordinateV;
	
	/**
	 * 纬度
	 */
	public double coordinateH;
	
	/**
	 * 社区成员列表
	 */
	public List<MemberItem> memberItemList = new ArrayList<MemberItem>();
	
	/**
	 * 社区办公室列表
	 */
	public List<OfficeItem> officeItemList = new ArrayList<OfficeItem>();
	
	/**
	 * A null object yields a default instance with zero numbers, null strings and the two empty
	 * lists, so callers can read fields without a null check.
	 */
	public static CommunityDetailItem getCommunityDetailItem( JsonObject obj){
		
		if(obj == null){
			return new CommunityDetailItem();
		}
		CommunityDetailItem communityItem = new CommunityDetailItem();
		communityItem.id = (int) obj.getNum("id");
		communityItem.poster = obj.getString("poster");
		communityItem.name = obj.getString("name");
		communityItem.city = obj.getString("city");
		communityItem.tags = obj.getString("tags");
		communityItem.admin = obj.getString("admin");
		communityItem.number = (int) obj.getNum("number");
		communityItem.description = obj.getString("description");
		communityItem.hasConcerned = (int) obj.getNum("hasConcerned");
		communityItem.hasJoined = (int) obj.getNum("hasJoined");
		communityItem.address = obj.getString("address");
		communityItem.benefits = obj.getString("benefits");
		communityItem.price = (int) obj.getNum("price");
		// The two coordinates are read as doubles through getNumDouble, while the other numeric
		// fields are narrowed to int.
		communityItem.coordinateV = obj.getNumDouble("coordinateV");
		communityItem.coordinateH = obj.getNumDouble("coordinateH");
		
		JsonArray members = obj.getJsonArray("members");
		// getMembersFromArray returns a new empty list for a missing or empty members array, so
		// memberItemList is not null after this line.
		communityItem.memberItemList = MemberItem.getMembersFromArray(members);
		
		JsonArray offices = obj.getJsonArray("offices");
		communityItem.officeItemList = OfficeItem.getOfficesFromArray(offices);
		
		return communityItem;
	}
}
