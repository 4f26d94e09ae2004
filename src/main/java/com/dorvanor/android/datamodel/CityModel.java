/*
 * City with its district list, built from JSON. parseCityModelFromJsonArray reads id, code and
 * name from each object and passes the object's "country" array to DistinctModel for the
 * districts.
 */
package com.dorvanor.android.datamodel;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CityModel {
    public String name;
    public String code;
    public int id;

    public List<DistinctModel> distinctList = new ArrayList<DistinctModel>();

    public static List<CityModel> parseCityModelFromJsonArray(JsonArray array) {

        List<CityModel> ret = new ArrayList<CityModel>();

        // A null or empty array yields an empty list, never null.
        if (array == null || array.size() == 0) {
            return ret;
        }

        for (int i = 0; i < array.size(); i++) {

            // Each element must be a JsonObject; any other element type fails this cast with a
            // ClassCastException.
            JsonObject object = (JsonObject) array.get(i);

            CityModel model = new CityModel();
            model.id = (int) object.getNum("id");
            model.code = object.getString("code");
            model.name = object.getString("name");
            model.distinctList = DistinctModel.
                    parseDistinctModelFromJsonArray
                            (object.getJsonArray("country"));
            ret.add(model);
        }
        return ret;
    }
}
