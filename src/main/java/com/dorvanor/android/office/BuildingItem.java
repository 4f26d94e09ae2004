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
	 * Builds one item per array element, with its nested "office" array; a null or empty input
	 * gives an empty, non-null list.
	 */
	public static List<BuildingItem> parseBuildingFromJsonArray( JsonArray buildings)
	{
		List<BuildingItem> buildingList = new ArrayList<BuildingItem>();
		if(buildings == null || buildings.size() == 0){
			return buildingList;
		}
		
		JsonObject tempObj;
		JsonObject tempObj2;
		
		for(int index = 0; index < buildings.size(); index ++){
			tempObj = (JsonObject) buildings.get(index);
			BuildingItem buildingItem = new BuildingItem();
			buildingItem.id = (int) tempObj.getNum("id");
			buildingItem.poster = tempObj.getString("poster");
			buildingItem.name = tempObj.getString("name");
			buildingItem.city = tempObj.getString("city");
			buildingItem.tags = tempObj.getString("tags");
			buildingItem.description = tempObj.getString("description");
			buildingItem.address = tempObj.getString("address");
			
			JsonArray offices = tempObj.getJsonArray("office");
			if(offices != null && offices.size() > 0){
				for( int i = 0; i < offices.size(); i ++){
					tempObj2 = (JsonObject) offices.get(i);
					OfficeItem officeItem = new OfficeItem();
					officeItem.id = (int) tempObj2.getNum("id");
					String picture = tempObj2.getString("picture");
					if(!TextUtils.isEmpty(picture)){
						// Picture URLs arrive as one string joined by "&&", e.g. "a.jpg&&b.jpg"
						// becomes two entries; the result is a fixed-size list.
						officeItem.picture = Arrays.asList(picture.split("&&"));
					}
					officeItem.type = (int) tempObj2.getNum("type");
					officeItem.price = (int) tempObj2.getNum("price");
					officeItem.priceUnit = (int) tempObj2.getNum("priceUnit");
					officeItem.number = (int) tempObj2.getNum("number");
					officeItem.area = (int) tempObj2.getNum("area");
					// The office description is read from the "introduction" key.
					officeItem.detail = tempObj2.getString("introduction");
					buildingItem.officeList.add(officeItem);
				}
			}
			
			buildingList.add(buildingItem);
		}
		
		return buildingList;
	}

}
