package com.dorvanor.android.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;

@RunWith(RobolectricTestRunner.class)
public class CommunitySearchTest {

    /** No screen leads to the people and community search, so it is opened as its host would. */
    @Test
    public void aWordFindsAPersonAndACommunity() throws Exception {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        String name = "赵搜索" + phone.substring(7);
        String login = http("POST", "/user/login", null, "{\"username\":\"" + phone + "\",\"password\":\"abc123\"}");
        String token = new org.json.JSONObject(login).getJSONObject("data").getString("token");
        http("PUT", "/user/userInfo", token, "{\"realName\":\"" + name + "\",\"company\":\"多维诺科技\"}");

        AppDriver driver = new AppDriver();
        AppDriver.guideSeen();
        driver.launch();
        TerminalActivity.showFragment(driver.top(), CommunitySearchFragment.class, null);
        driver.settle();

        driver.type(R.id.left_view, phone.substring(7));
        driver.click(R.id.right_view);
        driver.waitForText(name);
        driver.waitForText("多维诺科技");

        driver.click(R.id.search_community);
        driver.type(R.id.left_view, "望京");
        driver.click(R.id.right_view);
        driver.waitForText("望京SOHO");
    }

    private static String http(String method, String path, String token, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppDriver.serverUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        c.getOutputStream().write(body.getBytes("UTF-8"));
        java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
