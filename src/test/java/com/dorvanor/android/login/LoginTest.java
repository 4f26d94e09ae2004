package com.dorvanor.android.login;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.activity.NewHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInOpensHome() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        AppDriver driver = new AppDriver();
        assertTrue(driver.loginAs(phone, "abc123") instanceof NewHomeActivity);
    }
}
