/*
 * Lazily held singleton that caches the city list from a service call and resolves city ids to
 * names. getCities and initAllCities request the list only while the cache is empty, and the cache
 * is replaced only inside the response callback, so a caller gets whatever the list holds when the
 * call returns. getCityById scans that cached list and returns an empty string for id 0, an empty
 * cache or no match.
 */
package com.dorvanor.android.utils;

import com.dorvanor.android.datamodel.CityModel;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class CityDataHelper {

	private List<CityModel> cityList = new ArrayList<CityModel>();

	public final static String COURSES_TYPE = "course";

	/**
	 * The holder class is initialized on the first getInstance call, which creates the single
	 * instance once.
	 */
	private static class CityDataHelperHolder {
		private static final CityDataHelper INSTANCE = new CityDataHelper();
	}

	private CityDataHelper() {
	}

	public static CityDataHelper getInstance() {
		return CityDataHelperHolder.INSTANCE;
	}

	public void initAllCities() {
		if (cityList == null || cityList.size() <= 0) {
			ServiceProvider.getCityInfo(new INetResponse() {

				@Override
				public void response(INetRequest req, JsonValue obj) {
					if (obj instanceof JsonObject) {
						JsonObject map = (JsonObject)obj;
						if (ServiceError.noError(map)) {
							JsonObject data = map.getJsonObject("data");
							if (data != null) {
								JsonArray realData = data.getJsonArray("cities");
								// Replaces the list wholesale; a failed or malformed response
								// leaves the previous contents in place.
								cityList = CityModel.parseCityModelFromJsonArray(realData);
							}
						}
					}
				}
			});
		}
	}

	public String getCityById(int cityId) {
		if (cityId == 0 || cityList == null || cityList.size() == 0) {
			return "";
		}

		for (CityModel cityModel : cityList) {
			if (cityId == cityModel.id)
				return cityModel.name;
		}

		return "";
	}

    public List<CityModel> getCities() {
        if (cityList == null || cityList.size() == 0) {
            initAllCities();
        }
        return cityList;
    }
}
