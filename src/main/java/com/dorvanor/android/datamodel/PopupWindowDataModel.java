/*
 * Holds a city's id and name, a lower and upper bound, and the city's district list.
 */
package com.dorvanor.android.datamodel;

import java.util.ArrayList;
import java.util.List;

public class PopupWindowDataModel {
    public int cityId;
    public int lower;
    public int upper;
    public String cityName;

    public List<DistinctModel> distinctList = new ArrayList<DistinctModel>();
}
