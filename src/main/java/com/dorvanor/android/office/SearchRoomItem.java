/*
 * Public-field record for one search result row, filled directly by callers.
 */
package com.dorvanor.android.office;

public class SearchRoomItem {

    public String picture;

    public String name;

    public int price;

    public String location;

    public int memberCount;

    public int roomId;

}
