/*
 * Models one office listing entry (a room, a seat or an office unit) and builds entries from
 * parsed JSON. getOfficesFromArray walks a JsonArray and hands each element to
 * getOfficeItemFromJsonObject. That method copies the numeric fields through int casts, splits the
 * picture string on "&&", and stores the JSON key "introduction" in detail. Instances are
 * Serializable so a whole item can travel in a Bundle; the search adapter also uses TYPE_INVALID
 * entries as building headers.
 */
package com.dorvanor.android.office;

import android.text.TextUtils;

import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfficeItem implements Serializable {
    public static final int ROOM_AREA_TYPE_BUILDING = 0;
    public static final int ROOM_AREA_TYPE_USABLE = 1;

    //TYPE_INVALID表示无效
    public static final int TYPE_INVALID = -1;

    //TYPE_ROOM表示楼盘的房间
    public static final int TYPE_ROOM = 0;

    //TYPE_SEAT表示楼盘的工位
    public static final int TYPE_SEAT = 1;

    /**
     * Office unit; the search adapter shows number beside it as the office's head count.
     */
    public static final int TYPE_OFFICE = 2;

    //款项支付方式，0表示日，1表示周，2表示月，3表示年
    public static final int TYPE_PRICE_DAY = 0;
    public static final int TYPE_PRICE_WEEK = 1;
    public static final int TYPE_PRICE_MONTH = 2;
    public static final int TYPE_PRICE_YEAR = 3;

    public String name;

    public String location;

    //图片地址列表，在"&&"处打断
    public List<String> picture = new ArrayList<>();
    //房间类型或工位类型
    public int type;
    /**
     * Count used by the adapter as the office size for TYPE_OFFICE rows and shown as raw text for
     * unrecognised types.
     */
    public int number;
    //price表示价格
    public int price;

    //priceUnit表示价格的计算单位，意义为price_type[priceUnit]
    public int priceUnit;

    //area表示面积
    public int area;

    //detail是详细信息
    public String detail;

    //0表示未申请,1表示已申请
    public int hasApplied;
    //具体的数据ID
    public int id;


    /**
     * Returns an empty, mutable list rather than null for null or empty input. Each element is
     * cast to JsonObject, so a non-object element throws ClassCastException.
     */
    public static List<OfficeItem> getOfficesFromArray(JsonArray offices) {
        List<OfficeItem> rs = new ArrayList<>();
        if (offices == null || offices.size() == 0) {
            return rs;
        }

        for (int i = 0; i < offices.size(); i++) {
            OfficeItem item = getOfficeItemFromJsonObject((JsonObject) offices.get(i));
            rs.add(item);
        }

        return rs;
    }

    public static OfficeItem getOfficeItemFromJsonObject(JsonObject map) {
        OfficeItem item = new OfficeItem();
        // Each getNum result is narrowed by an int cast, so any fractional value is truncated
        // toward zero.
        item.id = (int) map.getNum("id");

        String picture = map.getString("picture");
        if (!TextUtils.isEmpty(picture)) {
            // Example: "a.jpg&&b.jpg" gives [a.jpg, b.jpg]. Arrays.asList makes a fixed-size list,
            // so adding to picture later throws; when the string is empty or null, the mutable
            // default ArrayList stays.
            item.picture = Arrays.asList(picture.split("&&"));
        }

        item.type = (int) map.getNum("type");
        item.price = (int) map.getNum("price");
        item.priceUnit = (int) map.getNum("priceUnit");
        item.number = (int) map.getNum("number");
        item.area = (int) map.getNum("area");
        item.detail = map.getString("introduction");
        item.hasApplied = (int) map.getNum("hasApplied");

        return item;
    }
}
