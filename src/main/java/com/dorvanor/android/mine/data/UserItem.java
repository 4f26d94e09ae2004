/*
 * Serializable user profile built from a server JSON object by one static factory. Scalar fields
 * are copied straight from the object. The work and education lists come from JSON strings
 * embedded in the object. Each string parses to an outer array, and the real entries sit in that
 * array's first element.
 */
package com.dorvanor.android.mine.data;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserItem implements Serializable{

	public int id;
	
	public String realName;
	
	public String phone;
	
	public String email;
	
	public String qq;
	
	public String headPicture;
	
	public long birthday;
	
	public int city;
	
	public boolean sex;
	
	public String introduction;
	
	public String company;
	
	public String position;
	
	/**
	 * Starts empty so the factory can append to it. It stays empty when careerInfo parses to null
	 * or to an empty array.
	 */
	public List<WorkItem> workList = new ArrayList<WorkItem>();
	
	public List<EducationItem> educationList = new ArrayList<EducationItem>();
	
	public String interestField;
	
	public String interestCareer;
	
	public String wechatId;
	
	public int communityId;
	
	public String communityName;
	
	/**
	 * The id, city and community fields are narrowed from getNum with an int cast, so a value
	 * outside the int range wraps rather than failing. The birthday and time fields keep the full
	 * value.
	 */
	public static UserItem getUserFromJsonObject(JsonObject object) {
		UserItem item = new UserItem();
		item.id = (int)object.getNum("id");
		item.realName = object.getString("realName");
		item.phone = object.getString("phone");
		item.email = object.getString("email");
		item.qq = object.getString("qq");
		item.headPicture = object.getString("headPicture");
		item.birthday = object.getNum("birthday");
		item.city = (int)object.getNum("city");
		item.sex = object.getBool("sex");
		item.introduction = object.getString("introduction");
		item.company = object.getString("company");
		item.position = object.getString("position");
		item.interestField = object.getString("interestField");
		item.interestCareer = object.getString("interestCareer");
		item.wechatId = object.getString("wechatId");
		item.communityId = (int)object.getNum("communityId");
		item.communityName = object.getString("communityName");
		
		// careerInfo arrives as a string rather than a nested array, so it is parsed separately.
		// Only element 0 of the parsed array is read, and the casts assume it is an array of
		// objects. For example, [[{"uuid":"a"},{"uuid":"b"}]] yields two WorkItems, and any
		// further outer elements are ignored.
		String workStr = object.getString("careerInfo");
		JsonArray workArray = JsonArray.parseArray(workStr);
		if (workArray != null && workArray.size() > 0) {
			JsonArray realArray = (JsonArray)workArray.get(0);
			for (int i = 0;i < realArray.size();i++) {
				WorkItem workItem = new WorkItem();
				JsonObject work = (JsonObject)realArray.get(i);
				workItem.uuid = work.getString("uuid");
				workItem.company = work.getString("company");
				workItem.position = work.getString("position");
				workItem.startTime = work.getNum("startTime");
				workItem.endTime = work.getNum("endTime");
				item.workList.add(workItem);
			}
		}
		
		// Uses the same nesting as careerInfo: an outer array whose first element holds the entry
		// objects. Unlike work entries, each education entry also copies an introduction.
		String educationStr = object.getString("educationInfo");
		JsonArray educationArray = JsonArray.parseArray(educationStr);
		if (educationArray != null && educationArray.size() > 0) {
			JsonArray realArray = (JsonArray)educationArray.get(0);
			for (int i = 0;i < realArray.size();i++) {
				EducationItem educationItem = new EducationItem();
				JsonObject education = (JsonObject)realArray.get(i);
				educationItem.uuid = education.getString("uuid");
				educationItem.college = education.getString("college");
				educationItem.major = education.getString("major");
				educationItem.degree = education.getString("degree");
				educationItem.startTime = education.getNum("startTime");
				educationItem.endTime = education.getNum("endTime");
				educationItem.introduction = education.getString("introduction");
				item.educationList.add(educationItem);
			}
		}
		
		
		return item;
	}
}
