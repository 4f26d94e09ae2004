/*
 * Turns a JSON array of objects with id and name into DistinctModels, one per element and in the
 * same order; a null or empty array gives an empty list.
 */
package com.dorvanor.android.datamodel;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * District of a city.
 */
public class DistinctModel {
    public int id;
    public String name;

    public static List<DistinctModel> parseDistinctModelFromJsonArray(JsonArray array) {

        List<DistinctModel> ret = new ArrayList<DistinctModel>();

        if (array == null || array.size() == 0) {
            return ret;
        }

        for (int i = 0; i < array.size(); i++) {
            // Each element must be a JsonObject, or the cast throws.
            JsonObject object = (JsonObject) array.get(i);

            DistinctModel model = new DistinctModel();
            model.id = (int) object.getNum("id");
            model.name = object.getString("name");
            ret.add(model);
        }
        return ret;
    }
}
