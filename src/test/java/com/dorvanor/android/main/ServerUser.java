package com.dorvanor.android.main;

import com.dorvanor.android.AppDriver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Another phone using the server over its HTTP API: registers, logs in, joins, posts. */
public class ServerUser {

    /**
     * The password for every account here is "abc123".
     */
    final String phone;
    final String token;
    final long id;

    /**
     * Each construction registers a new phone, logs in, keeps the token and user id, and sets the
     * real name.
     */
    public ServerUser(String name) {
        phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        JsonObject data = call("POST", "/user/login", null, "{\"username\":\"" + phone + "\",\"password\":\"abc123\"}")
                .getAsJsonObject("data");
        token = data.get("token").getAsString();
        id = data.get("userId").getAsLong();
        call("PUT", "/user/userInfo", token, "{\"realName\":\"" + name + "\"}");
    }

    public void join(long communityId) {
        call("POST", "/community/join?communityId=" + communityId, token, "{}");
    }

    /** Publishes a text post in the community; answers its id. */
    public long post(long communityId, String text) {
        // The post's id is not in the reply, so it is read back as the first entry of page 0,
        // which must be the newest.
        call("POST", "/community/dynamic", token, "{\"community\":" + communityId + ",\"content\":\"" + text + "\"}");
        JsonObject list = call("GET", "/community/dynamics?page=0&community=" + communityId, token, null);
        return list.getAsJsonObject("data").getAsJsonArray("data").get(0).getAsJsonObject().get("dynamicId").getAsLong();
    }

    /** AppDriver.call, its reply parsed; a reply whose status is not 0 fails the test. */
    static JsonObject call(String method, String path, String token, String body) {
        JsonObject o = JsonParser.parseString(AppDriver.call(method, path, token, body)).getAsJsonObject();
        // Status code 0 means success; any other fails with the path and the whole reply.
        if (o.getAsJsonObject("status").get("code").getAsInt() != 0) {
            throw new AssertionError(path + ": " + o);
        }
        return o;
    }
}
