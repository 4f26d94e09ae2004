/*
 * Holds one feed post: its author, community, text, praise counts, replies and image URLs, parsed
 * from the app's JsonObject. getDynamicFromJsonArray maps each element through
 * getDynamicFromJsonObject. That method fills the scalar fields and then appends one Reply per
 * "reply" entry and one string per "imagesUrl" entry.
 */
package com.dorvanor.android.main.data;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class DynamicItem {

	public int dynamicId;
	public String headPicture;
	public int userId;
	public String name;
	public String company;
	public String position;
	public long createTime;
	public int communityId;
	public String communityName;
	public String city;
	public String content;
	public boolean mine;
	public int praiseNumber;
	public int myPraise;
	/**
	 * Both lists start empty, so a post with no "imagesUrl" or "reply" array still gives empty
	 * lists rather than null.
	 */
	public List<String> imagesUrlList = new ArrayList<String>();
	public List<Reply> replyList = new ArrayList<Reply>();

	public static List<DynamicItem> getDynamicFromJsonArray(JsonArray ja) {
		List<DynamicItem> dataList;
		// Both branches build a new list, so null or empty input returns an empty list.
		if (ja != null && ja.size() != 0) {
			dataList = new ArrayList<DynamicItem>();
			for (int i = 0; i < ja.size(); i++) {
				JsonObject jo = (JsonObject) ja.get(i);
				dataList.add(getDynamicFromJsonObject(jo));
			}
		} else {
			dataList = new ArrayList<DynamicItem>();
		}
		return dataList;
	}

	/**
	 * jo is read with no null check, so callers must pass a non-null object.
	 */
	public static DynamicItem getDynamicFromJsonObject(JsonObject jo) {
		DynamicItem item = new DynamicItem();

		item.dynamicId = (int) jo.getNum("dynamicId");
		item.headPicture = jo.getString("headPicture");
		item.userId = (int) jo.getNum("userId");
		item.name = jo.getString("name");
		item.company = jo.getString("company");
		item.position = jo.getString("position");
		// createTime keeps the full long from getNum; the other numeric fields are narrowed to
		// int.
		item.createTime = jo.getNum("createTime");
		item.communityId = (int) jo.getNum("communityId");
		item.communityName = jo.getString("communityName");
		item.city = jo.getString("city");
		item.content = jo.getString("content");
		item.mine = jo.getBool("mine");
		item.praiseNumber = (int) jo.getNum("praiseNumber");
		item.myPraise = (int) jo.getNum("myPraise");

		JsonArray replyArray = jo.getJsonArray("reply");
		if (replyArray != null && replyArray.size() > 0) {
			for (int i = 0; i < replyArray.size(); i++) {
				// Each reply entry is cast to JsonObject and copied into a new Reply, appended in
				// array order.
				JsonObject reply = (JsonObject) replyArray.get(i);
				Reply r = new Reply();
				r.id = (int) reply.getNum("id");
				r.fromId = (int) reply.getNum("fromId");
				r.fromName = reply.getString("fromName");
				r.toId = (int) reply.getNum("toId");
				r.content = reply.getString("content");
				r.toName = reply.getString("toName");
				r.mine = reply.getBool("mine");

				item.replyList.add(r);
			}
		}

		JsonArray array = jo.getJsonArray("imagesUrl");
		if (array != null && array.size() > 0) {
			for (int i = 0; i < array.size(); i++) {
				// Each image entry is stored as the toString() of its array element.
				item.imagesUrlList.add(array.get(i).toString());
			}
		}
		return item;
	}

	
}
