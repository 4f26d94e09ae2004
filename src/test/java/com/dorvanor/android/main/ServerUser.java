package com.dorvanor.android.main;

import com.dorvanor.android.AppDriver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Another phone using the server over its HTTP API: registers, logs in, joins, posts. */
class ServerUser {

    final String phone;
    final String token;
    final long id;

    ServerUser(String name) {
        phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        JsonObject data = call("POST", "/user/login", null, "{\"username\":\"" + phone + "\",\"password\":\"abc123\"}")
                .getAsJsonObject("data");
        token = data.get("token").getAsString();
        id = data.get("userId").getAsLong();
        call("PUT", "/user/userInfo", token, "{\"realName\":\"" + name + "\"}");
    }

    void join(long communityId) {
        call("POST", "/community/join?communityId=" + communityId, token, "{}");
    }

    /** Publishes a text post in the community; answers its id. */
    long post(long communityId, String text) {
        call("POST", "/community/dynamic", token, "{\"community\":" + communityId + ",\"content\":\"" + text + "\"}");
        JsonObject list = call("GET", "/community/dynamics?page=0&community=" + communityId, token, null);
        return list.getAsJsonObject("data").getAsJsonArray("data").get(0).getAsJsonObject().get("dynamicId").getAsLong();
    }

    static JsonObject call(String method, String path, String token, String body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppDriver.serverUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("token", token);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                c.getOutputStream().write(body.getBytes("UTF-8"));
            }
            java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            JsonObject o = JsonParser.parseString(s.next()).getAsJsonObject();
            if (o.getAsJsonObject("status").get("code").getAsInt() != 0) {
                throw new AssertionError(path + ": " + o);
            }
            return o;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
