package com.dorvanor.android.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    private final AppDriver driver = new AppDriver();

    /** A new account on the server, logged in on the phone; returns its phone. */
    private String loggedIn() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        driver.loginAs(phone, "abc123");
        return phone;
    }

    private Map<String, Object> stored(String phone) {
        return AppDriver.server().userByPhone(phone);
    }

    @Test
    public void profileShowsWhatTheServerStored() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        String token = AppDriver.tokenOf(phone, "abc123");
        AppDriver.call("PUT", "/user/userInfo", token, "{\"realName\":\"王小明\",\"company\":\"星云科技\",\"position\":\"工程师\","
                + "\"introduction\":\"喜欢写代码\"}");
        AppDriver.call("POST", "/user/job", token, "{\"company\":\"星云科技\",\"position\":\"工程师\",\"startTime\":0,\"endTime\":-1}");
        AppDriver.call("POST", "/user/education", token, "{\"college\":\"清华大学\",\"major\":\"计算机\",\"degree\":\"本科\",\"startTime\":0,\"endTime\":0}");
        AppDriver.call("POST", "/community/join?communityId=2", token, "{}");
        driver.loginAs(phone, "abc123");

        driver.clickTab("我的");
        driver.waitForText("王小明");
        assertNotNull(driver.findText("星云科技 · 工程师"));
        assertNotNull(driver.findText("望京SOHO"));
        assertNotNull(driver.findText("编辑"));
        assertNotNull(driver.findText(phone));
        assertNotNull(driver.findText("无"));
        assertNotNull(driver.findText("星云科技 · 工程师"));
        assertNotNull(driver.findText("至今"));
        assertNotNull(driver.findText("清华大学 · 计算机 · 本科"));
    }

    @Test
    public void editNameAndCompany() {
        String phone = loggedIn();
        driver.clickTab("我的");
        driver.waitForText("未知用户");
        driver.click(R.id.header);
        driver.waitForText("我的信息");
        driver.type(R.id.name, "李雷");
        driver.type(R.id.company, "远航公司");
        driver.clickText("确定");
        driver.waitForText("远航公司");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("李雷", stored(phone).get("realName"));
        assertEquals("远航公司", stored(phone).get("company"));
        assertNotNull(driver.findText("李雷"));
    }
}
