/*
 * Serializable holder for one community record, filled field by field from the app's JsonObject
 * wrapper. The array method maps each element through the object method into a new list.
 */
package com.dorvanor.android.main.data;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommunityItem implements Serializable{
	public int id;
	public String name;
	public String city;
	public String tags;
	public String admin;
	public int number;
	public String description;
	public String poster;
	public String address;
	public int price;
	public int priceUnit;
	
	
	public static List<CommunityItem> getCommunityFromJsonArray(JsonArray ja){
		
		List<CommunityItem> data = new ArrayList<CommunityItem>();
		
		// A null or empty array gives an empty list, never null.
		if (ja == null || ja.size() == 0) {
			return data;
		}
		
		for (int i = 0; i < ja.size(); i++) {
			// Each element is cast to JsonObject; an element of any other type throws
			// ClassCastException.
			JsonObject jo = (JsonObject) ja.get(i);
			data.add(getCommunityFromJsonObject(jo));
		}
		
		return data;
	}
	
	public static CommunityItem getCommunityFromJsonObject(JsonObject jo){
		
		CommunityItem data = new CommunityItem();
		
		// A null or empty object returns an item with default values: 0 for numbers and null for
		// strings.
		if (jo == null || jo.size() == 0) return data;
		
		// Numbers are read with getNum and narrowed to int.
		data.id = (int) jo.getNum("id");
		data.name = jo.getString("name");
		data.city = jo.getString("city");
		data.tags = jo.getString("tags");
		data.admin = jo.getString("admin");
		data.number = (int) jo.getNum("number");
		data.description = jo.getString("description");
		data.poster = jo.getString("poster");
		data.address = jo.getString("address");
		data.price = (int) jo.getNum("price");
		data.priceUnit = (int) jo.getNum("priceUnit");
		
		return data;
	}
}
