/*
 * Holds one user entry parsed from the app's JsonObject; getItemFromJsonArray maps each array
 * element through getItemFromJsonObject into a new list.
 */
package com.dorvanor.android.main.data;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PersonItem {
	public int userId;
	public String userName;
	public String headPicture;
	public String introduction;
	public boolean suggest;
	public String company;
	public String position;
	public long time;

	/**
	 * jo is read with no null check, so callers must pass a non-null object.
	 */
	public static PersonItem getItemFromJsonObject(JsonObject jo) {
		PersonItem item = new PersonItem();
		item.userId = (int) jo.getNum("userId");
		item.userName = jo.getString("userName");
		item.headPicture = jo.getString("headPicture");
		item.introduction = jo.getString("introduction");
		item.suggest = jo.getBool("suggest");
		item.company = jo.getString("company");
		item.position = jo.getString("position");
		// time keeps the full long value from getNum, while userId is narrowed to int.
		item.time = jo.getNum("time");

		return item;
	}

	public static List<PersonItem> getItemFromJsonArray(JsonArray ja) {
		List<PersonItem> dataList = new ArrayList<PersonItem>();
		// The size >= 1 check means a null or empty array returns an empty list, never null.
		if (ja != null && ja.size() >= 1) {
			for (int i = 0; i < ja.size(); i++) {
				JsonObject jo = (JsonObject) ja.get(i);
				PersonItem item = getItemFromJsonObject(jo);
				dataList.add(item);
			}
		}
		return dataList;
	}
}
