/*
 * Checks sign-in through the UI. A registered phone with its password reaches NewHomeActivity. A
 * wrong password and an unknown phone each show the server's refusal toast, keep SignInFragment on
 * screen and leave UserInfo logged out.
 */
package com.dorvanor.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.NewHomeActivity;
import com.dorvanor.android.userinfo.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInOpensHome() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        AppDriver driver = new AppDriver();
        // loginAs returns an activity, which must be the home screen here.
        assertTrue(driver.loginAs(phone, "abc123") instanceof NewHomeActivity);
    }

    @Test
    public void serverRefusalIsShownAndKeepsTheLoginScreen() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        AppDriver.guideSeen();
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.clickText("登录");
        // Each case holds a phone, a password and the expected toast: a wrong password for a
        // registered phone, then a phone never registered.
        String[][] cases = {{phone, "abc999", "密码错误"}, {AppDriver.newPhone(), "abc123", "用户不存在"}};
        for (String[] c : cases) {
            // Resetting means the wait below sees only this attempt's toast. Otherwise the first
            // case's toast would end the second case's wait at once.
            ShadowToast.reset();
            driver.type(R.id.login_phone_et, c[0]);
            driver.type(R.id.login_password_et, c[1]);
            driver.click(R.id.login_tv);
            driver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(driver.describe(), driver.fragment() instanceof SignInFragment);
            assertFalse(UserInfo.getInstance().isLogin());
        }
    }
}
