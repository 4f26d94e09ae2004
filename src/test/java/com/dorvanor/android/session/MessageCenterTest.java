package com.dorvanor.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.main.DynamicDetailFragment;
import com.dorvanor.android.mine.UserInfoFragment;
import com.dorvanor.android.office.RoomDetailFragment;

@RunWith(RobolectricTestRunner.class)
// Tall enough that the message list is one page: nothing loads a second page during the test.
@Config(qualifiers = "w360dp-h1280dp")
public class MessageCenterTest {

    private final AppDriver driver = new AppDriver();

    /** The messages the server keeps for this user, of this type. */
    private static Map<String, Object> message(long userId, long type) {
        // Returns only the first match, or null when there is none.
        for (Map<String, Object> m : AppDriver.server().messages()) {
            if (((Number) m.get("userId")).longValue() == userId && ((Number) m.get("type")).longValue() == type) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void messagesFromWhatAnotherUserDid() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        String token = AppDriver.tokenOf(phone, "abc123");
        long me = ((Number) AppDriver.server().userByPhone(phone).get("id")).longValue();
        // The phone at the end of the content lets the loop below find this post among everyone's.
        AppDriver.call("POST", "/community/dynamic", token, "{\"community\":1,\"content\":\"周五一起打球" + phone + "\"}");
        long post = 0;
        // Keeps the last match; post stays 0 if nothing matches.
        for (Map<String, Object> p : AppDriver.server().posts()) {
            if (((String) p.get("content")).endsWith(phone)) {
                post = ((Number) p.get("id")).longValue();
            }
        }
        // As in the publish API, "offices" is an escaped JSON string holding an array.
        String published = AppDriver.call("POST", "/community/offices", token, "{\"id\":1,\"offices\":\"[{\\\"type\\\":0,"
                + "\\\"price\\\":3000,\\\"number\\\":4,\\\"area\\\":20,\\\"introduce\\\":\\\"四人间\\\"}]\"}");
        // The new office's id is the first element of data.data in the reply.
        long office = JsonParser.parseString(published).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("data").get(0).getAsLong();

        String other = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        String otherToken = AppDriver.tokenOf(other, "abc123");
        // The other user's name, 赵六, must appear in the messages.
        AppDriver.call("PUT", "/user/userInfo", otherToken, "{\"realName\":\"赵六\"}");
        AppDriver.call("POST", "/community/dynamics/praise/" + post, otherToken, "{}");
        AppDriver.call("POST", "/community/dynamic/reply", otherToken, "{\"dynamic\":" + post + ",\"content\":\"算我一个\"}");
        AppDriver.call("POST", "/community/offices/apply?office=" + office, otherToken, "{}");
        AppDriver.call("POST", "/community/offices/demand", token, "{\"city\":2,\"content\":\"找个工位\"}");

        driver.loginAs(phone, "abc123");
        driver.clickTab("消息");
        driver.waitForText("赞了你的动态");
        assertNotNull(driver.findText("申请入驻你在中关村创业大街发布的房源"));
        driver.waitForText("算我一个");
        assertNotNull(driver.findText("赵六"));

        driver.click(driver.rowWith("赞了你的动态"));
        driver.waitForText("周五一起打球" + phone);
        assertTrue(driver.fragment() instanceof DynamicDetailFragment);
        // Opening the praise message marks it read on the server.
        driver.waitUntil(() -> (Boolean) message(me, 1).get("hasRead"));
        driver.pressBack();
        driver.click(driver.rowWith("申请入驻你在中关村创业大街发布的房源"));
        driver.waitUntil(() -> driver.fragment() instanceof UserInfoFragment && driver.findText("赵六") != null);
        // The user looks at the page a moment (it scrolls itself to the top 100 ms after loading).
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        driver.pressBack();
        driver.click(driver.rowWith("为你推荐房源：张江科学城"));
        driver.waitUntil(() -> driver.fragment() instanceof RoomDetailFragment && driver.findText("按天计费的灵活工位。") != null);
        driver.pressBack();

        // Long press, first dialog item, then confirm: deletes the message on the server as well.
        driver.rowWith("申请入驻你在中关村创业大街发布的房源").performLongClick();
        driver.settle();
        driver.clickDialogItem(0);
        driver.clickDialogOk();
        driver.waitUntil(() -> driver.findText("申请入驻你在中关村创业大街发布的房源") == null);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(message(me, 3));

        driver.click(driver.rowWith("算我一个"));
        driver.waitForText("算我一个");
        assertTrue(driver.fragment() instanceof MessageCenterSubFragment);

        // A new reply arrives: a pull on the reply list shows it, and each reply once.
        AppDriver.call("POST", "/community/dynamic/reply", otherToken, "{\"dynamic\":" + post + ",\"content\":\"再来一条\"}");
        // A pull refreshes the list in place; the count of 1 below fails if it appended a
        // duplicate.
        AppDriver.pull(((MessageCenterSubFragment) driver.fragment()).mMessageList);
        driver.waitForText("再来一条");
        assertEquals(1, java.util.Collections.frequency(driver.visibleTexts(), "算我一个"));

        // Once every reply was opened and read, the replies row shows no dot.
        for (String reply : new String[] {"再来一条", "算我一个"}) {
            driver.click(driver.rowWith(reply));
            driver.waitUntil(() -> driver.fragment() instanceof DynamicDetailFragment);
            driver.pressBack();
        }
        // Every reply message of this user (type 2) is read on the server.
        driver.waitUntil(() -> {
            for (Map<String, Object> m : AppDriver.server().messages()) {
                if (((Number) m.get("userId")).longValue() == me && ((Number) m.get("type")).longValue() == 2
                        && !(Boolean) m.get("hasRead")) {
                    return false;
                }
            }
            return true;
        });
        driver.pressBack();
        // The main message list is found by its fragment tag and pulled, so it shows the server's
        // read state.
        AppDriver.pull(((MessageCenterFragment) ((FragmentActivity) driver.top())
                .getSupportFragmentManager().findFragmentByTag("message")).mMessageList);
        driver.waitUntil(() -> driver.findText("再来一条") != null && driver.rowWith("再来一条").findViewById(R.id.unread_icon).getVisibility() == android.view.View.GONE);
    }

    /** Twelve replies: the list shows ten, and its footer loads the rest. */
    @Test
    public void aDeletedReplyStaysGoneWhenTheNextPageLoads() {
        // Twelve replies make a first page of 回复11 down to 回复2 and a second page of 回复1 and 回复0.
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        String token = AppDriver.tokenOf(phone, "abc123");
        AppDriver.call("POST", "/community/dynamic", token, "{\"community\":1,\"content\":\"分页" + phone + "\"}");
        long post = 0;
        for (Map<String, Object> p : AppDriver.server().posts()) {
            if (((String) p.get("content")).endsWith(phone)) {
                post = ((Number) p.get("id")).longValue();
            }
        }
        String otherToken = AppDriver.tokenOf(AppDriver.registerOnServer(AppDriver.newPhone(), "abc123"), "abc123");
        for (int i = 0; i < 12; i++) {
            AppDriver.call("POST", "/community/dynamic/reply", otherToken, "{\"dynamic\":" + post + ",\"content\":\"回复" + i + "\"}");
        }
        driver.loginAs(phone, "abc123");
        driver.clickTab("消息");
        // No system messages: the replies row still shows.
        driver.waitForText("回复11");
        driver.click(driver.rowWith("回复11"));
        driver.waitForText("回复2");

        driver.rowWith("回复11").performLongClick();
        driver.settle();
        driver.clickDialogItem(0);
        driver.clickDialogOk();
        driver.waitUntil(() -> driver.findText("回复11") == null);

        // The first tap on the footer fails offline; the next one still loads that page.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) driver.top().getApplicationContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the failed tap.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network makes the next load fail.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        driver.click(driver.rowWith("点击加载更多"));
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        driver.click(driver.rowWith("点击加载更多"));
        driver.waitForText("回复0");
        // The deleted reply must not come back with the second page.
        assertNull(driver.findText("回复11"));
    }
}
