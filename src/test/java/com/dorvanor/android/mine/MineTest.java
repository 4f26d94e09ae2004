/*
 * Drives the app's "我的" profile screens under Robolectric through AppDriver, each test starting
 * from a fresh account on the test server that is usually logged in on the phone. Checks run both
 * ways: some tests seed data with AppDriver.call and then expect the screens to show it, others
 * edit on screen and read the result back from the server record through stored and entries. The
 * helpers loggedIn, waitForShown, tapRow and longPressRow all work through the one driver field.
 * Toast checks read only the latest toast, so each assertion must come right after the action that
 * raised it.
 */
package com.dorvanor.android.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.TextView;

import java.util.Map;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.mine.data.UserItem;

/**
 * The Robolectric runner supplies the Android classes and the shadows used below for toasts,
 * dialogs, broadcasts and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * JUnit makes a new instance for every test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    /** A new account on the server, logged in on the phone; returns its phone. */
    private String loggedIn() {
        // The password "abc123" must match the one later passed to loginAs and tokenOf.
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        driver.loginAs(phone, "abc123");
        return phone;
    }

    /** Waits until the top screen shows the view with this id holding this text. */
    private void waitForShown(int id, String text) {
        // The instanceof check runs before the cast, so a missing view or a non-TextView just
        // makes the condition false and never throws ClassCastException.
        driver.waitUntil(() -> driver.find(id) instanceof TextView
                && text.equals(((TextView) driver.find(id)).getText().toString()));
    }

    /**
     * Reads the account record the test server holds for this phone; numbers come back boxed,
     * which is why assertions compare with long literals such as 2L and -1L.
     */
    private Map<String, Object> stored(String phone) {
        return AppDriver.server().userByPhone(phone);
    }

    @Test
    public void profileShowsWhatTheServerStored() {
        // The profile is filled through the server API before the phone logs in, so the screen can
        // only show it by loading it from the server.
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        String token = AppDriver.tokenOf(phone, "abc123");
        AppDriver.call("PUT", "/user/userInfo", token, "{\"realName\":\"王小明\",\"company\":\"星云科技\",\"position\":\"工程师\","
                + "\"introduction\":\"喜欢写代码\"}");
        // An endTime of -1 is what the screen shows as 至今, asserted below; ticking until_now
        // stores the same -1.
        AppDriver.call("POST", "/user/job", token, "{\"company\":\"星云科技\",\"position\":\"工程师\",\"startTime\":0,\"endTime\":-1}");
        AppDriver.call("POST", "/user/education", token, "{\"college\":\"清华大学\",\"major\":\"计算机\",\"degree\":\"本科\",\"startTime\":0,\"endTime\":0}");
        // Joining community 2 makes the profile show 望京SOHO, the same name changeCommunity expects
        // for id 2.
        AppDriver.call("POST", "/community/join?communityId=2", token, "{}");
        driver.loginAs(phone, "abc123");

        driver.clickTab("我的");
        driver.waitForText("王小明");
        // The title joins company and position with " · ".
        assertEquals("星云科技 · 工程师", ((TextView) driver.find(R.id.title)).getText().toString());
        assertNotNull(driver.findText("望京SOHO"));
        assertNotNull(driver.findText("编辑"));
        assertNotNull(driver.findText(phone));
        // 无 is what shows while no WeChat id is set; the weChat test waits for it before setting
        // one.
        assertNotNull(driver.findText("无"));
        assertNotNull(driver.findText("星云科技 · 工程师"));
        assertNotNull(driver.findText("至今"));
        // An education line joins college, major and degree with " · ".
        assertNotNull(driver.findText("清华大学 · 计算机 · 本科"));
    }

    @Test
    public void editNameCompanySexCityAndIndustry() {
        String phone = loggedIn();
        driver.clickTab("我的");
        // A new account has no real name, so the header shows 未知用户.
        driver.waitForText("未知用户");
        driver.click(R.id.header);
        driver.waitForText("我的信息");
        driver.type(R.id.name, "李雷");
        driver.type(R.id.company, "远航公司");
        driver.click(R.id.female);
        driver.click(R.id.city_layout);
        // Dialog item 1 shows as 上海 and is stored as city 2, as asserted below.
        driver.clickDialogItem(1);
        assertEquals("上海", ((TextView) driver.find(R.id.city)).getText().toString());
        driver.click(R.id.industry_layout);
        driver.clickInDialog("金融");
        driver.clickText("确定");
        // Saving returns to the home activity; the toast and the server record are checked only
        // after that.
        driver.waitUntil(() -> driver.top() instanceof com.dorvanor.android.activity.NewHomeActivity);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(driver.findText("李雷"));
        assertEquals("李雷", stored(phone).get("realName"));
        assertEquals("远航公司", stored(phone).get("company"));
        // Choosing female stores sex as true.
        assertEquals(true, stored(phone).get("sex"));
        assertEquals(2L, stored(phone).get("city"));
        assertEquals("金融", stored(phone).get("interestCareer"));
    }

    @Test
    public void basicInfoScreenSavesTheIndustry() {
        String phone = loggedIn();
        android.os.Bundle args = new android.os.Bundle();
        // An empty UserItem is passed under ARGS_USER_ITEM and the fragment is opened directly,
        // not from the profile header.
        args.putSerializable(BasicUserInfoFragment.ARGS_USER_ITEM, new UserItem());
        com.dorvanor.android.activity.TerminalActivity.showFragment(driver.top(), BasicUserInfoFragment.class, args);
        driver.waitForText("我的信息");
        driver.type(R.id.name, "李雷");
        driver.click(R.id.industry_layout);
        driver.clickInDialog("金融");
        driver.clickText("确定");
        // This waits on the server record instead of a screen change, since none is asserted here.
        driver.waitUntil(() -> "李雷".equals(stored(phone).get("realName")));
        assertEquals("金融", stored(phone).get("interestCareer"));
    }

    @Test
    public void myPublishPullDropsTheLastDeletedUnit() {
        String phone = loggedIn();
        String token = AppDriver.tokenOf(phone, "abc123");
        // Publishes one unit priced 900 in community 2, so my_publish lists exactly one row.
        AppDriver.call("POST", "/community/offices", token,
                "{\"id\":2,\"offices\":[{\"type\":1,\"price\":900,\"priceUnit\":2,\"number\":1,\"area\":0,\"introduce\":\"\"}]}");
        driver.clickTab("我的");
        driver.click(R.id.my_publish);
        driver.waitForText("900");
        // Going through Number accepts the id whether the map holds it as Integer or Long.
        long me = ((Number) stored(phone).get("id")).longValue();
        // Deletes every office this user owns on the server behind the app's back, so the list on
        // the phone still shows 900 until it is reloaded.
        for (Map<String, Object> office : AppDriver.server().offices()) {
            if (((Number) office.get("ownerId")).longValue() == me) {
                AppDriver.call("DELETE", "/community/office?id=" + office.get("id"), token, null);
            }
        }
        // Pull-to-refresh must reload the list and drop the row even when that leaves the list
        // empty.
        AppDriver.pull(driver.find(R.id.list_view));
        driver.waitUntil(() -> driver.findText("900") == null);
    }

    private void tapRow(String text) {
        // The row's parent must be a ListView, or the cast throws.
        android.view.View row = driver.rowWith(text);
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick runs the list's item click listener just as a tap would; the position
        // is passed as the id too.
        list.performItemClick(row, position, position);
        // settle lets the work posted by the click run before the test goes on.
        driver.settle();
    }

    private void longPressRow(String text) {
        android.view.View row = driver.rowWith(text);
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Calls the long-click listener directly; the list must have one set, or this throws
        // NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        driver.settle();
    }

    @SuppressWarnings("unchecked")
    private java.util.List<Map<String, Object>> entries(String phone, String key) {
        // The cast is unchecked: careerInfo and educationInfo are expected to be lists of maps,
        // and get(0) on an empty one throws.
        return (java.util.List<Map<String, Object>>) stored(phone).get(key);
    }

    @Test
    public void addEditAndDeleteJobAndSchool() {
        String phone = loggedIn();
        driver.clickTab("我的");
        driver.waitForText("未知用户");

        driver.click(R.id.ll_addwork);
        driver.waitForText("工作经历");
        // An empty form only raises the validation toast and sends nothing.
        driver.clickText("确定");
        assertEquals("请输入公司名称", ShadowToast.getTextOfLatestToast());
        driver.type(R.id.company_name, "星云科技");
        driver.type(R.id.company_position, "工程师");
        // Ticking until_now makes the stored endTime -1, checked below.
        driver.click(R.id.until_now);
        driver.clickText("确定");
        driver.waitForText("星云科技 · 工程师");
        assertEquals(-1L, entries(phone, "careerInfo").get(0).get("endTime"));
        assertNotNull(driver.findText("至今"));
        // Tapping an existing row opens the same form with the entry loaded, and saving it answers
        // 修改成功 rather than adding a new one.
        tapRow("星云科技 · 工程师");
        driver.waitForText("工作经历");
        driver.type(R.id.company_position, "主管");
        driver.clickText("确定");
        driver.waitForText("星云科技 · 主管");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        longPressRow("星云科技 · 主管");
        // In the long-press dialog, item 0 deletes the entry; item 1 edits it, as used for the
        // school below.
        driver.clickDialogItem(0);
        driver.waitUntil(() -> driver.findText("星云科技 · 主管") == null);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entries(phone, "careerInfo").isEmpty());

        driver.click(R.id.add_education);
        driver.waitForText("教育经历");
        driver.clickText("确定");
        assertEquals("请输入学校名称", ShadowToast.getTextOfLatestToast());
        driver.type(R.id.school, "清华大学");
        driver.type(R.id.major, "计算机");
        driver.clickText("确定");
        driver.waitForText("清华大学 · 计算机");
        longPressRow("清华大学 · 计算机");
        driver.clickDialogItem(1);
        driver.waitForText("教育经历");
        driver.type(R.id.degree, "硕士");
        driver.clickText("确定");
        // Once a degree is set, the line gains a third part.
        driver.waitForText("清华大学 · 计算机 · 硕士");
        assertEquals("硕士", entries(phone, "educationInfo").get(0).get("degree"));
        longPressRow("清华大学 · 计算机 · 硕士");
        driver.clickDialogItem(0);
        driver.waitUntil(() -> driver.findText("清华大学 · 计算机 · 硕士") == null);
        assertTrue(entries(phone, "educationInfo").isEmpty());
    }

    @Test
    public void editingAJobAnotherPhoneDeletedShowsTheServerError() {
        String phone = loggedIn();
        // With endTime 0 and no position, the row shows only the company, so the test waits for
        // 星云科技 alone.
        AppDriver.call("POST", "/user/job", AppDriver.tokenOf(phone, "abc123"), "{\"company\":\"星云科技\",\"startTime\":0,\"endTime\":0}");
        driver.clickTab("我的");
        driver.waitForText("星云科技");
        // Deletes the job through the API, so the row on screen now refers to a uuid the server no
        // longer holds.
        AppDriver.call("DELETE", "/user/job?uuid=" + entries(phone, "careerInfo").get(0).get("uuid"), AppDriver.tokenOf(phone, "abc123"), null);
        tapRow("星云科技");
        driver.waitForText("工作经历");
        driver.clickText("确定");
        // The server's error text becomes the toast, and the form stays open as AddWorkFragment
        // instead of going back.
        driver.waitUntil(() -> "记录不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(driver.fragment() instanceof AddWorkFragment);
    }

    @Test
    public void phoneWithItsCheck() {
        String phone = loggedIn();
        driver.clickTab("我的");
        driver.waitForText(phone);
        driver.click(R.id.my_phone);
        driver.waitForText("手机号码");
        // Empty, five digits, then a full eleven-digit number: each step hits a different check,
        // and the first two messages come from string resources.
        driver.type(R.id.phone_edit, "");
        driver.clickText("确定");
        assertEquals(driver.top().getString(R.string.register_phone_no_null), ShadowToast.getTextOfLatestToast());
        driver.type(R.id.phone_edit, "12345");
        driver.clickText("确定");
        assertEquals(driver.top().getString(R.string.wrong_phone), ShadowToast.getTextOfLatestToast());
        driver.type(R.id.phone_edit, "13912345678");
        driver.clickText("确定");
        waitForShown(R.id.my_phone_number, "13912345678");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13912345678", stored(phone).get("phone"));
    }

    @Test
    public void weChat() {
        String phone = loggedIn();
        driver.clickTab("我的");
        // 无 marks the WeChat entry before any id is set.
        driver.waitForText("无");
        driver.click(R.id.my_wechat);
        driver.waitForText("微信号");
        driver.clickText("确定");
        assertEquals("请输入微信号", ShadowToast.getTextOfLatestToast());
        driver.type(R.id.wechat_edit, "xiaoming_88");
        driver.clickText("确定");
        waitForShown(R.id.my_wechat_number, "xiaoming_88");
        assertEquals("xiaoming_88", stored(phone).get("wechatId"));
    }

    @Test
    public void introduction() {
        String phone = loggedIn();
        driver.clickTab("我的");
        // 去完善 shows while no introduction is set.
        driver.waitForText("去完善");
        driver.click(R.id.my_intro);
        driver.waitForText("个人简介");
        driver.clickText("确定");
        assertEquals("请输入简介内容", ShadowToast.getTextOfLatestToast());
        driver.type(R.id.introduce_edit, "热爱创业");
        driver.clickText("确定");
        // After saving, the screen returns to the profile, where 编辑 shows.
        driver.waitForText("编辑");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("热爱创业", stored(phone).get("introduction"));
    }

    @Test
    public void changeCommunity() {
        String phone = loggedIn();
        driver.clickTab("我的");
        driver.waitForText("未知用户");
        driver.click(R.id.my_office);
        driver.waitForText("修改社区");
        driver.waitForText("望京SOHO");
        // The tap only picks the community; the change is sent after the confirmation dialog's OK.
        tapRow("望京SOHO");
        driver.clickDialogOk();
        waitForShown(R.id.my_office_name, "望京SOHO");
        assertEquals(2L, stored(phone).get("communityId"));
        // The |= keeps the flag true once any broadcast with the update_dynamic_action action is
        // found among all those sent.
        boolean broadcast = false;
        for (android.content.Intent intent : org.robolectric.Shadows.shadowOf(driver.top().getApplication()).getBroadcastIntents()) {
            broadcast |= "update_dynamic_action".equals(intent.getAction());
        }
        assertTrue(broadcast);
        // The community tab must then show the newly chosen community.
        driver.clickTab("社区");
        driver.waitForText("望京SOHO");
    }

    @Test
    public void anotherUsersPage() {
        // A second account fills its profile, joins community 1 and posts; adding its phone number
        // to the post text keeps that text unique among posts on the same server.
        String other = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        String token = AppDriver.tokenOf(other, "abc123");
        AppDriver.call("PUT", "/user/userInfo", token, "{\"realName\":\"韩梅梅\",\"company\":\"晨光设计\",\"position\":\"设计师\","
                + "\"introduction\":\"十年平面设计经验\"}");
        AppDriver.call("POST", "/community/join?communityId=1", token, "{}");
        AppDriver.call("POST", "/community/dynamic", token, "{\"community\":1,\"content\":\"寻找合租伙伴" + other + "\"}");
        // The returned phone is not needed: the viewer is just some other logged-in account.
        loggedIn();
        driver.clickTab("社区");
        driver.waitForText("寻找合租伙伴" + other);
        // Clicks the avatar inside the row of that post to open its author's page.
        driver.click(driver.rowWith("寻找合租伙伴" + other).findViewById(R.id.head));
        driver.waitForText("十年平面设计经验");
        assertTrue(driver.fragment() instanceof UserInfoFragment);
        // The author's name must be the first visible text.
        assertEquals("韩梅梅", driver.visibleTexts().get(0));
        assertNotNull(driver.findText("晨光设计 · 设计师"));
        // The author's community, id 1, shows as 中关村创业大街.
        assertNotNull(driver.findText("中关村创业大街"));
        assertNotNull(driver.findText(other));
        // Clicking the introduction opens IntroductionFragment with the full text.
        driver.clickText("十年平面设计经验");
        assertTrue(driver.fragment() instanceof IntroductionFragment);
        assertNotNull(driver.findText("十年平面设计经验"));
        driver.pressBack();
        // The header opens the info screen read-only for another user: title 他的信息, name field
        // disabled, no 确定 button.
        driver.click(R.id.header);
        driver.waitForText("他的信息");
        assertEquals("韩梅梅", ((TextView) driver.find(R.id.name)).getText().toString());
        assertTrue(!driver.find(R.id.name).isEnabled());
        assertEquals(null, driver.findText("确定"));
    }

    /** A small picture file made here, as the gallery would hand it over. */
    private static java.io.File picture() throws java.io.IOException {
        // A 64 by 64 RGB gradient: red is x*4 and green is y*4, at most 63*4 = 252 so each fits in
        // its 8 bits, and blue is fixed at 0x80.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, (x * 4) << 16 | (y * 4) << 8 | 0x80);
            }
        }
        // A temp file, so the app gets a real PNG on disk through a file Uri.
        java.io.File file = java.io.File.createTempFile("gallery", ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void headPhotoUploadStoresAPictureOnTheServer() throws Exception {
        String phone = loggedIn();
        driver.clickTab("我的");
        driver.waitForText(phone);
        driver.click(R.id.head);
        // The head click opens a menu dialog; item 1 is the gallery choice.
        android.widget.ListView menu = (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.teach_dialog_list_view);
        menu.performItemClick(null, 1, 1);
        android.app.Activity home = driver.top();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick;
        // Skips any other activity started for a result until the ACTION_PICK intent comes up.
        do {
            pick = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult();
        } while (!android.content.Intent.ACTION_PICK.equals(pick.intent.getAction()));
        // Answers the pick with the file's Uri, as a gallery would.
        org.robolectric.Shadows.shadowOf(home).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picture())));
        driver.settle();
        // The picked picture must open the crop screen.
        assertTrue(driver.top() instanceof com.dorvanor.android.activity.CropImageActivity);
        // The window gets the focus once shown, which is when the crop screen loads the picture.
        driver.top().onWindowFocusChanged(true);
        driver.click(R.id.crop_commit);
        driver.waitUntil(() -> "头像更新成功".equals(ShadowToast.getTextOfLatestToast()));
        String head = (String) stored(phone).get("headPicture");
        // The stored headPicture must be a URL under the server's /images/ path; the message shows
        // the value on failure.
        assertTrue(head, head.startsWith(AppDriver.serverUrl() + "/images/"));
        // Fetches the picture over HTTP and decodes it, proving the server holds a readable image.
        java.net.HttpURLConnection image = (java.net.HttpURLConnection) new java.net.URL(head).openConnection();
        assertEquals(200, image.getResponseCode());
        assertNotNull(javax.imageio.ImageIO.read(image.getInputStream()));
    }
}
