/*
 * Logs in, posts a notification, then logs out from the "我的" tab via "退出登录" and the confirmation
 * dialog. It checks that UserInfo is logged out, every notification is cleared and the home
 * activity is no longer on top. A second AppDriver launched afterwards must open on FirstFragment,
 * so the logout outlives the first driver.
 */
package com.dorvanor.android.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.NewHomeActivity;
import com.dorvanor.android.userinfo.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void quitFromMineLogsOutAndNextStartShowsFirstScreen() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        AppDriver driver = new AppDriver();
        driver.loginAs(phone, "abc123");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification.Builder with a channel id posts to that channel, so the channel is created
        // first. The notification exists so that logout's clearing can be observed.
        notifications.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        notifications.notify(1, new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(R.drawable.default_head_img).build());

        driver.click((View) driver.findText("我的").getParent()); // the tab's indicator
        driver.waitForText(phone); // the profile has loaded
        driver.clickTextAfterPause("退出登录");
        // The confirmation is the latest dialog. Its "确定" button is searched in the dialog's own
        // decor view, since a dialog's window is not part of the activity's view tree.
        Dialog dialog = ShadowDialog.getLatestDialog();
        driver.click(AppDriver.findText(dialog.getWindow().getDecorView(), "确定"));

        assertFalse(UserInfo.getInstance().isLogin());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(driver.top() instanceof NewHomeActivity);

        // A second driver starts the app again with the state the logout left behind.
        AppDriver next = new AppDriver();
        next.launch();
        assertTrue(next.describe(), next.fragment() instanceof FirstFragment);
    }
}
