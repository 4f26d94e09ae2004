/*
 * Turns a JSON array of building records into BuildingItem objects, each holding its nested
 * offices. parseBuildingFromJsonArray copies the scalar fields of each building, then builds one
 * OfficeItem per element of that building's office array and appends it to officeList, keeping the
 * server's order for both buildings and offices.
 */
package com.dorvanor.android.office;

import android.text.TextUtils;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 写字楼项
 */
public class BuildingItem {
	public int id;
	/**
	 * 写字楼封面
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
	 * 写字楼简介
	 */
	public String description;
	
	/**
	 * 具体地址
	 */
	public String address;
	
	/**
	 * 写字楼下的办公室列表
	 */
	public List<OfficeItem> officeList = new ArrayList<OfficeItem>();
	
	/**
	 * Returns a new list even for null or empty input, so callers can iterate without a null
	 * check; every element is cast to JsonObject, so any other element type throws
	 * ClassCastException.
	 */
	public static List<BuildingItem> parseBuildingFromJsonArray( JsonArray buildings)
	{
		List<BuildingItem> buildingList = new ArrayList<BuildingItem>();
		if(buildings == null || buildings.size() == 0){
			return buildingList;
		}
		
		JsonObject buildingObj;
		JsonObject officeObj;
		
		for(int index = 0; index < buildings.size(); index ++){
			buildingObj = (JsonObject) buildings.get(index);
			BuildingItem buildingItem = new BuildingItem();
			buildingItem.id = (int) buildingObj.getNum("id");
			buildingItem.poster = buildingObj.getString("poster");
			buildingItem.name = buildingObj.getString("name");
			buildingItem.city = buildingObj.getString("city");
			buildingItem.tags = buildingObj.getString("tags");
			buildingItem.description = buildingObj.getString("description");
			buildingItem.address = buildingObj.getString("address");
			
			// Offices are read from the key "office"; a missing or empty array leaves officeList
			// as the empty list created with the item.
			JsonArray offices = buildingObj.getJsonArray("office");
			if(offices != null && offices.size() > 0){
				for( int i = 0; i < offices.size(); i ++){
					officeObj = (JsonObject) offices.get(i);
					OfficeItem officeItem = new OfficeItem();
					officeItem.id = (int) officeObj.getNum("id");
					String picture = officeObj.getString("picture");
					if(!TextUtils.isEmpty(picture)){
						// The picture string holds several paths joined by "&&", e.g.
						// "a.jpg&&b.jpg" becomes ["a.jpg", "b.jpg"]; Arrays.asList gives a
						// fixed-size list, so adding to it later throws
						// UnsupportedOperationException.
						officeItem.picture = Arrays.asList(picture.split("&&"));
					}
					officeItem.type = (int) officeObj.getNum("type");
					officeItem.price = (int) officeObj.getNum("price");
					officeItem.priceUnit = (int) officeObj.getNum("priceUnit");
					officeItem.number = (int) officeObj.getNum("number");
					officeItem.area = (int) officeObj.getNum("area");
					// The server's introduction field is stored as detail.
					officeItem.detail = officeObj.getString("introduction");
					buildingItem.officeList.add(officeItem);
				}
			}
			
			buildingList.add(buildingItem);
		}
		
		return buildingList;
	}

}
