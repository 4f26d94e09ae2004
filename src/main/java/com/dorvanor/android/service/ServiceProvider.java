/*
 * Builds and queues the backend HTTP calls for users, communities, dynamics, offices and messages.
 * Each request method packs its arguments into a JsonObject and appends an endpoint path to the
 * shared base URL m_tt_apiUrl. It wraps both with the caller's INetResponse through
 * m_buildRequest, usually picks a request type, and passes the request to m_sendRequest, which
 * adds it to the HttpProviderWrapper singleton. No request method returns data; results reach the
 * caller only through the INetResponse callback. Every URL is built from m_tt_apiUrl at call time,
 * so a debug build must call init before sending requests if it should use the address saved in
 * preferences.
 */
package com.dorvanor.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvanor.android.app.AppConfig;
import com.dorvanor.android.completeinfo.CompleteInfoItem;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.mine.data.UserItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.net.http.HttpProviderWrapper;
import com.dorvanor.android.net.http.HttpRequestWrapper;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Md5;
import com.dorvanor.android.utils.Methods;

import java.util.List;

public class ServiceProvider {

	/**
	 * Default base URL. It is not final, because init may replace it in debug builds.
	 */
	public static String DEPLOYMENT = "http://203.0.113.10:8091";
	/**
	 * Base URL that every request method reads when it builds its URL, so a change here affects
	 * only requests built afterwards.
	 */
	public static String m_tt_apiUrl = DEPLOYMENT;

	/**
	 * Outside debug builds this does nothing and the compiled-in base URL stays. In debug builds
	 * it reads the "ip" entry from the private "set_ip" preferences and falls back to the current
	 * DEPLOYMENT when that entry is absent.
	 */
	public static void init(Context context) {
		if (AppConfig.isDebug()) {
			SharedPreferences preferences = context.getSharedPreferences(
					"set_ip", Context.MODE_PRIVATE);
			// Both fields get the same value, so DEPLOYMENT and m_tt_apiUrl stay equal after init.
			m_tt_apiUrl = DEPLOYMENT = preferences.getString("ip", DEPLOYMENT);
		}
	}

	/**
	 * Sorts the caller's array in place, so the caller sees the new order afterwards. It then
	 * concatenates the entries with no separator, appends appSecret and returns Md5.toMD5 of the
	 * result. For example, {"b=2","a=1"} with secret "s" hashes "a=1b=2s". An empty array hashes
	 * the secret alone.
	 */
	public static String getSig(String[] signParams, String appSecret) {
		// 对请求业务参数按ascii码进行排序
		for (int i = 0; i < signParams.length; i++) {
			// Bubble pass that carries the smallest remaining entry down to index i. The order
			// follows String.compareTo, which for ASCII text is plain ASCII order, so "B" sorts
			// before "a".
			for (int j = signParams.length - 1; j > i; j--) {
				if (signParams[j].compareTo(signParams[j - 1]) < 0) {
					String temp = signParams[j];
					signParams[j] = signParams[j - 1];
					signParams[j - 1] = temp;
				}
			}
		}
		StringBuffer textBuffer = new StringBuffer();
		for (int i = 0; i < signParams.length; i++) {
			textBuffer.append(signParams[i]);
		}
		// The secret goes after all sorted parameters, never among them, so the sort never moves
		// it.
		textBuffer.append(appSecret);
		return Md5.toMD5(textBuffer.toString());
	}

	/**
	 * Sets no request type, so each caller either calls setType afterwards or leaves the type that
	 * HttpRequestWrapper starts with. data may be null, as getUserInfo, getJoinedCommunity,
	 * getCityInfo and getSystemMessageSet pass.
	 */
	public static INetRequest m_buildRequest(String urlStr, JsonObject data,
			INetResponse response) {
		INetRequest request = new HttpRequestWrapper();
		request.setUrl(urlStr);
		request.setData(data);
		request.setResponse(response);
		return request;
	}

	/**
	 * Only queues the request on the shared provider and returns at once. The outcome is reported
	 * later through the request's INetResponse.
	 */
	public static void m_sendRequest(INetRequest request) {
		HttpProviderWrapper httpProvider = HttpProviderWrapper.getInstance();
		httpProvider.addRequest(request);
	}

	/**
	 * Uses the path variant of POST, while validateCode and findPassword send the phone with the
	 * params variant.
	 */
	public static void getVerifyCode(String phone, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("phone", phone);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/SMS/issued", data,
				response);
		request.setType(INetRequest.TYPE_HTTP_POST_PATH);
		m_sendRequest(request);
	}

	public static void validateCode(String phone, String code,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("phone", phone);
		data.put("code", code);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/SMS/validateCode",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_POST_PARAMS);
		m_sendRequest(request);
	}

	public static void registerByPhone(String phone, String pwd, String code,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("phone", phone);
		data.put("password", pwd);
		data.put("code", code);
		// The registration id key is added only when AppInfo.IMEI is non-empty, so a missing IMEI
		// still registers without it.
		if (!TextUtils.isEmpty(AppInfo.IMEI)) {
			data.put("registratonId", AppInfo.IMEI);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/regist",
				data, response);
		// No setType here, so the wrapper's starting type is used; the same holds for login,
		// publishDynamic, replyDynamic, publishOffice, delegateFindOffice, addJob and
		// addEducation.
		m_sendRequest(request);
	}

	public static void login(String phone, String pwd, int source,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("username", phone);
		data.put("password", pwd);
		// The phone number is sent under the key "username".
		data.put("source", source);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/login", data,
				response);
		m_sendRequest(request);
	}

	/**
	 * Same body as login plus the optional registration id taken from AppInfo.IMEI, posted to a
	 * different endpoint.
	 */
	public static void loginWithRegistrationId(String phone, String pwd,
			int source, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("username", phone);
		data.put("password", pwd);
		data.put("source", source);
		if (!TextUtils.isEmpty(AppInfo.IMEI)) {
			data.put("registratonId", AppInfo.IMEI);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/loginwithregistrationid", data, response);
		m_sendRequest(request);
	}

	public static void publishDynamic(int communityId, String content,
			List<String> imgs, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("community", communityId);
		data.put("content", content);

		// A null or empty list leaves out the "images" key entirely.
		if (imgs != null && imgs.size() > 0) {
			String imgStr = "";
			for (int i = 0; i < imgs.size(); i++) {
				// Each path is turned into the string Methods.getImgDataStr returns. The strings
				// are joined with "&&" only between items, so three images give "d1&&d2&&d3" with
				// no trailing separator.
				imgStr += Methods.getImgDataStr(imgs.get(i));
				if (i != imgs.size() - 1) {
					imgStr += "&&";
				}
			}
			data.put("images", imgStr);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/dynamic", data, response);
		m_sendRequest(request);
	}

	public static void getUserInfo(INetResponse response) {
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/userInfo",
				null, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void getOtherUserInfo(int userId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("userId", userId);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/userPage",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	/**
	 * Shares the /community/join path with joinCommunity. The GET here sends no body, and
	 * joinCommunity POSTs a communityId.
	 */
	public static void getJoinedCommunity(INetResponse response) {
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/community/join",
				null, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void joinCommunity(int communityId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("communityId", communityId);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/community/join",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_POST_PARAMS);
		m_sendRequest(request);
	}

	public static void getSpecialCommunityDynamics(int page, int communityId,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		data.put("community", communityId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/dynamics", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void getRecommendDynamics(int page, double lon, double lat,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		// Location is sent only when both values are non-zero, so a coordinate of exactly 0 on
		// either axis is dropped as if unknown. Longitude goes under "v" and latitude under "h".
		if (lon != 0 && lat != 0) {
			data.put("v", lon);
			data.put("h", lat);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/recommendDynamics", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void getAllDynamics(int page, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/allDynamics", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void getMyCommunityDynamics(int page, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/myCommunityDynamics", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	/**
	 * Same /community/dynamic path as publishDynamic and deleteDynamic. Here the id is sent with
	 * the GET path variant under the key "id".
	 */
	public static void getDynamicById(int dynamicId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("id", dynamicId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/dynamic", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PATH);
		m_sendRequest(request);
	}

	/**
	 * Praise and deletePraiseDynamic hit the same URL with the same body and differ only in POST
	 * versus DELETE.
	 */
	public static void praiseDynamic(int dynamicId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("dynamic", dynamicId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/dynamics/praise", data, response);
		request.setType(INetRequest.TYPE_HTTP_POST_PATH);
		m_sendRequest(request);
	}

	public static void deletePraiseDynamic(int dynamicId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("dynamic", dynamicId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/dynamics/praise", data, response);
		request.setType(INetRequest.TYPE_HTTP_DELETE_PATH);
		m_sendRequest(request);
	}

	/**
	 * Uses the key "dynamic" with the DELETE params variant, unlike getDynamicById's "id".
	 */
	public static void deleteDynamic(int dynamicId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("dynamic", dynamicId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/dynamic", data, response);
		request.setType(INetRequest.TYPE_HTTP_DELETE_PARAMS);
		m_sendRequest(request);
	}

	public static void queryPerson(int page, String word, String tags,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		// "word" is always put, even when null or empty, while "tags" is added only when
		// non-empty; queryCommunity follows the same rule.
		data.put("word", word);
		if (!TextUtils.isEmpty(tags)) {
			data.put("tags", tags);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/query/person",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void queryCommunity(int page, String word, String tags,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		data.put("word", word);
		if (!TextUtils.isEmpty(tags)) {
			data.put("tags", tags);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/query/community",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void replyDynamic(int dynamicId, int userId, String comment,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("dynamic", dynamicId);
		// A userId of 0 leaves out "to", and an empty comment leaves out "content", so the request
		// may carry only the dynamic id.
		if (userId != 0) {
			data.put("to", userId);
		}
		if (!TextUtils.isEmpty(comment)) {
			data.put("content", comment);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/dynamic/reply", data, response);
		m_sendRequest(request);
	}

	/**
	 * The id put at the top level is the community id. The office fields go into one JsonObject,
	 * which is wrapped in a one-element JsonArray and sent as a JSON string under "offices".
	 * Images go inside that object under "picture", not at the top level.
	 */
	public static void publishOffice(int communityId, List<String> imgs,
			int pType, int price, int priceUnit, int number, int area,
			String introduce, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("id", communityId);
		JsonArray array = new JsonArray();
		JsonObject reqData = new JsonObject();
		if (imgs != null && imgs.size() > 0) {
			String imgStr = "";
			for (int i = 0; i < imgs.size(); i++) {
				imgStr += Methods.getImgDataStr(imgs.get(i));
				if (i != imgs.size() - 1) {
					imgStr += "&&";
				}
			}
			reqData.put("picture", imgStr);
		}
		reqData.put("type", pType);
		reqData.put("price", price);
		// -1 marks "no price unit" and leaves the key out; 0 or any other value is sent.
		if (priceUnit != -1) {
			reqData.put("priceUnit", priceUnit);
		}
		reqData.put("number", number);
		reqData.put("area", area);
		reqData.put("introduce", introduce);
		array.add(reqData);
		data.put("offices", array.toJsonString());
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/community/offices",
				data, response);
		m_sendRequest(request);
	}

	/**
	 * Unlike publishOffice, the fields sit flat in the body, keyed by the office id. There is no
	 * type field, and the request is a PUT to /community/office.
	 */
	public static void updateOffice(int officeId, List<String> imgs,
			int price, int priceUnit, int number, int area, String introduce,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("id", officeId);
		if (imgs != null && imgs.size() > 0) {
			String imgStr = "";
			for (int i = 0; i < imgs.size(); i++) {
				String img = imgs.get(i);
				// Remote pictures are sent as-is, local ones as encoded data
				if (Methods.isNetPicture(img)) {
					imgStr += img;
				} else {
					imgStr += Methods.getImgDataStr(img);
				}
				// The separator logic matches publishDynamic, so a mix of remote and local images
				// still joins as "a&&b".
				if (i != imgs.size() - 1) {
					imgStr += "&&";
				}
			}
			data.put("picture", imgStr);
		}
		data.put("price", price);
		if (priceUnit != -1) {
			data.put("priceUnit", priceUnit);
		}

		data.put("number", number);
		data.put("area", area);
		data.put("introduce", introduce);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/community/office",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	public static void deleteOffice(int officeId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("id", officeId);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/community/office",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_DELETE_PARAMS);
		m_sendRequest(request);
	}

	/**
	 * Every filter is optional through a sentinel. Empty strings and a city or district of 0 are
	 * left out, and -1 leaves out a price or area bound. For example, city 0, maxPrice 5000 and
	 * minPrice -1 send only "priceUpper":5000 plus any other set fields.
	 */
	public static void delegateFindOffice(String content, int city,
			int district, int maxPrice, int minPrice, int maxArea, int minArea,
			String tag, INetResponse response) {
		JsonObject data = new JsonObject();
		if (!TextUtils.isEmpty(content)) {
			data.put("content", content);
		}
		if (city != 0) {
			data.put("city", city);
		}
		if (district != 0) {
			// The district argument is sent under the key "zone".
			data.put("zone", district);
		}
		if (maxPrice != -1) {
			data.put("priceUpper", maxPrice);
		}
		if (minPrice != -1) {
			data.put("priceLower", minPrice);
		}
		if (maxArea != -1) {
			data.put("areaUpper", maxArea);
		}
		if (minArea != -1) {
			data.put("areaLower", minArea);
		}
		if (!TextUtils.isEmpty(tag)) {
			data.put("tag", tag);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/offices/demand", data, response);
		m_sendRequest(request);
	}

	/**
	 * Page is always sent. content goes out as "text" and tag as "type", with -1 leaving the type
	 * out. City and district use 0 as their sentinel, and the area and price bounds use -1, as in
	 * delegateFindOffice.
	 */
	public static void queryOffices(int page, String content, int tag,
			int city, int district, int minArea, int maxArea, int minPrice,
			int maxPrice, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		if (!TextUtils.isEmpty(content)) {
			data.put("text", content);
		}
		if (tag != -1) {
			data.put("type", tag);
		}
		if (city != 0) {
			data.put("city", city);
		}
		if (district != 0) {
			data.put("zone", district);
		}
		if (minArea != -1) {
			data.put("areaLower", minArea);
		}
		if (maxArea != -1) {
			data.put("areaUpper", maxArea);
		}
		if (minPrice != -1) {
			data.put("priceLower", minPrice);
		}
		if (maxPrice != -1) {
			data.put("priceUpper", maxPrice);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/community/offices/query",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void getCommunityDetail(int communityId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("id", communityId);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/community", data,
				response);
		// Sends the community id with the GET path variant to the bare /community path.
		request.setType(INetRequest.TYPE_HTTP_GET_PATH);
		m_sendRequest(request);
	}

	/**
	 * Shares the PUT to /user/userInfo with updateUserInfo, updatePhone, updateWechat and
	 * saveIntroduce. Each of these sends only its own fields.
	 */
	public static void uploadHead(String imgPath, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("headPicture", Methods.getImgDataStr(imgPath));
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/userInfo",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	/**
	 * Empty strings and a city of 0 are left out. sex is always sent. item.company and item.school
	 * must be non-null, because trim is called on them before the empty check.
	 */
	public static void updateUserInfo(CompleteInfoItem item,
			INetResponse response) {
		JsonObject data = new JsonObject();
		if (!TextUtils.isEmpty(item.realName)) {
			data.put("realName", item.realName);
		}
		if (item.city != 0) {
			data.put("city", item.city);
		}
		if (!TextUtils.isEmpty(item.industry)) {
			data.put("interestCareer", item.industry);
		}
		data.put("sex", item.sex);
		if (!TextUtils.isEmpty(item.phone)) {
			data.put("phone", item.phone);
		}
		// A whitespace-only company skips the whole career block, but a company that passes the
		// check is sent untrimmed. The single job entry is wrapped in a one-element array and sent
		// as a JSON string under "careerInfo".
		if (!TextUtils.isEmpty(item.company.trim())) {
			JsonArray jobArray = new JsonArray();
			JsonObject jobObj = new JsonObject();
			jobObj.put("company", item.company);
			jobObj.put("position", item.position);
			jobObj.put("startTime", item.workStartTime);
			jobObj.put("endTime", item.workEndTime);
			jobArray.add(jobObj);
			data.put("careerInfo", jobArray.toJsonString());
		}
		// Same pattern as the career block: one education entry, serialized as a JSON string under
		// "educationInfo", skipped when school is blank after trimming.
		if (!TextUtils.isEmpty(item.school.trim())) {
			JsonArray eduArray = new JsonArray();
			JsonObject eduObj = new JsonObject();
			eduObj.put("college", item.school);
			eduObj.put("major", item.major);
			eduObj.put("degree", item.degree);
			eduObj.put("startTime", item.schoolStartTime);
			eduObj.put("endTime", item.schoolEndTime);
			eduArray.add(eduObj);
			data.put("educationInfo", eduArray.toJsonString());
		}

		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/userInfo",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	/**
	 * realName, company, position and sex are always sent, even when empty. city 0, an empty head
	 * picture and an empty interest career are left out. The head picture path is encoded with
	 * Methods.getImgDataStr before sending.
	 */
	public static void updateUserInfo(UserItem item, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("realName", item.realName);
		if (item.city != 0) {
			data.put("city", item.city);
		}
		if (!TextUtils.isEmpty(item.headPicture)) {
			data.put("headPicture", Methods.getImgDataStr(item.headPicture));
		}
		if (!TextUtils.isEmpty(item.interestCareer)) {
			data.put("interestCareer", item.interestCareer);
		}
		data.put("company", item.company);
		data.put("position", item.position);
		data.put("sex", item.sex);

		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/userInfo",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	public static void updatePhone(String phone, INetResponse response) {
		JsonObject data = new JsonObject();
		// An empty phone still sends the PUT, with an empty body.
		if (!TextUtils.isEmpty(phone)) {
			data.put("phone", phone);
		}

		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/userInfo",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	public static void updateWechat(String wechat, INetResponse response) {
		JsonObject data = new JsonObject();
		if (!TextUtils.isEmpty(wechat)) {
			data.put("wechatId", wechat);
		}

		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/userInfo",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	/**
	 * Checks a phone number with the GET path variant on /user/validatePhone.
	 */
	public static void getRegisterInfo(String phone, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("phone", phone);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/validatePhone", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PATH);
		m_sendRequest(request);
	}

	public static void validateUserName(String phone, INetResponse response) {
		JsonObject data = new JsonObject();
		// The argument is named phone but is sent as "username".
		data.put("username", phone);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/validateUsername", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void findPassword(String phone, String code, String pwd,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("phone", phone);
		data.put("code", code);
		data.put("password", pwd);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/SMS/findPassword",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_POST_PARAMS);
		m_sendRequest(request);
	}

	public static void saveIntroduce(String introduce, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("introduction", introduce);
		INetRequest request = m_buildRequest(m_tt_apiUrl + "/user/userInfo",
				data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	/**
	 * cityCode 0 leaves out "code", and the location is sent only when both values are non-zero.
	 * The coordinates are narrowed to float, which keeps about five decimal places for values near
	 * 100, so 116.397128 goes out close to 116.39713.
	 */
	public static void getRecommendOffices(int cityCode, int page, double lat,
			double lon, INetResponse response) {
		JsonObject data = new JsonObject();
		if (cityCode != 0) {
			data.put("code", cityCode);
		}
		data.put("page", page);
		if (lat != 0 && lon != 0) {
			data.put("h", (float) lat);
			data.put("v", (float) lon);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/recommend", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void getMyPublishOffice(int page, int communityId,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		// A communityId of 0 leaves out the filter, so only the page is sent.
		if (communityId != 0) {
			data.put("communityId", communityId);
		}
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/myOffice", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	public static void queryCommunityName(String name,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("name", name);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/names", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}
	
	public static void getCityInfo(INetResponse response) {
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/place/cities", null, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}

	/**
	 * Adds a job entry with the wrapper's starting request type. modifyJob PUTs the same fields
	 * plus "uuid", and deleteJob sends only "uuid" with DELETE params, all on /user/job.
	 */
	public static void addJob(String company, String position, long startTime,
			long endTime, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("company", company);
		data.put("position", position);
		data.put("startTime", startTime);
		data.put("endTime", endTime);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/job", data, response);
		m_sendRequest(request);
	}

	public static void deleteJob(String uuid, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("uuid", uuid);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/job", data, response);
		request.setType(INetRequest.TYPE_HTTP_DELETE_PARAMS);
		m_sendRequest(request);
	}

	public static void modifyJob(String uuid, String company, String position,
			long startTime, long endTime, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("uuid", uuid);
		data.put("company", company);
		data.put("position", position);
		data.put("startTime", startTime);
		data.put("endTime", endTime);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/job", data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	/**
	 * Mirrors addJob for /user/education. modifyEducation and deleteEducation identify the entry
	 * by "uuid" in the same way.
	 */
	public static void addEducation(String college, String major,
			String degree, long startTime, long endTime, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("college", college);
		data.put("major", major);
		data.put("degree", degree);
		data.put("startTime", startTime);
		data.put("endTime", endTime);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/education", data, response);
		m_sendRequest(request);
	}

	public static void deleteEducation(String uuid, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("uuid", uuid);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/education", data, response);
		request.setType(INetRequest.TYPE_HTTP_DELETE_PARAMS);
		m_sendRequest(request);
	}

	public static void modifyEducation(String uuid, String college,
			String major, String degree, long startTime, long endTime,
			INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("uuid", uuid);
		data.put("college", college);
		data.put("major", major);
		data.put("degree", degree);
		data.put("startTime", startTime);
		data.put("endTime", endTime);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/user/education", data, response);
		request.setType(INetRequest.TYPE_HTTP_PUT);
		m_sendRequest(request);
	}

	public static void getAllCommunity(int page, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/all", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}
	
	/**
	 * Applying and withdrawing both POST the office id under "office", to /apply and /deleteApply
	 * respectively.
	 */
	public static void applyJoinCommunity(int officeId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("office", officeId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/offices/apply", data, response);
		request.setType(INetRequest.TYPE_HTTP_POST_PARAMS);
		m_sendRequest(request);
	}
	public static void deleteApplyOffice(int officeId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("office", officeId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/offices/deleteApply", data, response);
		request.setType(INetRequest.TYPE_HTTP_POST_PARAMS);
		m_sendRequest(request);
	}
	
	/**
	 * Deletion is a POST with params to a dedicated path, not a DELETE request.
	 */
	public static void deleteSystemMessage(int messageId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("id", messageId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/message/sysMessageDelete", data, response);
		request.setType(INetRequest.TYPE_HTTP_POST_PARAMS);
		m_sendRequest(request);
	}
	
	public static void getSystemMessage(int page, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/message/sysMessage", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}
	
	public static void getUserMessage(int page, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("page", page);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/message/replyMessage", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}
	
	/**
	 * Sends no data, and its path sits under /message/replyMessage, the same base path that
	 * getUserMessage pages through.
	 */
	public static void getSystemMessageSet(INetResponse response) {
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/message/replyMessage/replySet", null, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}
	
	public static void readMessage(int messageId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("id", messageId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/message/hasRead", data, response);
		request.setType(INetRequest.TYPE_HTTP_POST_PARAMS);
		m_sendRequest(request);
	}
	
	/**
	 * Shares /community/dynamic/reply with replyDynamic. This one uses DELETE params and sends the
	 * reply id under "reply".
	 */
	public static void deleteReply(int replyId, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("reply", replyId);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/dynamic/reply", data, response);
		request.setType(INetRequest.TYPE_HTTP_DELETE_PARAMS);
		m_sendRequest(request);
	}
	
	/**
	 * Same /community/office path as updateOffice (PUT) and deleteOffice (DELETE params). Here the
	 * id goes out with the GET params variant.
	 */
	public static void getRoomDetail(int id, INetResponse response) {
		JsonObject data = new JsonObject();
		data.put("id", id);
		INetRequest request = m_buildRequest(m_tt_apiUrl
				+ "/community/office", data, response);
		request.setType(INetRequest.TYPE_HTTP_GET_PARAMS);
		m_sendRequest(request);
	}
	
}
