/*
 * Tests the share popup opened from a post in the home list: copying the link, closing the popup
 * with cancel or by tapping the background, and handing the post's texts to an installed client;
 * one further test calls the download helper directly. Posts are written by another account
 * through ServerUser, and each test builds its own driver with newUserLoggedIn, which switches the
 * instrumentation to touch mode first. The shared link is serverUrl + "/share/dynamic/" + post id,
 * and the tests compare the link with what the server answers at that path.
 */
package com.dorvanor.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.main.ServerUser;

/**
 * The Config puts NoWallpaperManager in place for every test of the class, including the download
 * test, which never opens the popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoWallpaperManager.class)
public class ShareTest {

    /** Another phone registers, names itself, joins community 1 and posts; returns the post's id. */
    private static long postFromAnotherPhone(String realName, String content) {
        ServerUser other = new ServerUser(realName);
        other.join(1);
        // The returned id is what the tests expect at the end of the share link.
        return other.post(1, content);
    }

    /**
     * Logs in a new user on this phone, in touch mode as after a first tap (out of touch mode the
     * home list keeps its "load more" footer selected and scrolls past the newest post).
     */
    private static AppDriver newUserLoggedIn() {
        // Touch mode is set before the driver is created and logs in, so the home list is first
        // laid out in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        AppDriver driver = new AppDriver();
        driver.loginAs(AppDriver.registerOnServer(AppDriver.newPhone(), "abc123"), "abc123");
        return driver;
    }

    /** Presses the share button of the home list's row that shows this text. */
    private static void pressShare(AppDriver driver, String content) {
        View row = driver.waitForText(content);
        // Climbs from the matched text view through its parents until one contains share_layout;
        // this relies on the text sitting inside a row that has a share button.
        while (row.findViewById(R.id.share_layout) == null) {
            row = (View) row.getParent();
        }
        driver.click(row.findViewById(R.id.share_layout));
    }

    @Test
    public void copyLinkOfAPost() throws Exception {
        long id = postFromAnotherPhone("李分享", "今天的咖啡不错");
        AppDriver driver = newUserLoggedIn();

        pressShare(driver, "今天的咖啡不错");
        assertTrue(driver.top() instanceof ShareActivity);
        // The three share entries checked here must be disabled in this test, where no client
        // package is installed.
        assertFalse(driver.find(R.id.wx_layout).isEnabled());
        assertFalse(driver.find(R.id.wf_layout).isEnabled());
        assertFalse(driver.find(R.id.sina_layout).isEnabled());

        driver.click(R.id.copy_layout);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the bare link, and the server must answer that link with a page
        // that contains the post's text.
        assertEquals(AppDriver.serverUrl() + "/share/dynamic/" + id, clipboard.getText().toString());
        assertTrue(AppDriver.call("GET", "/share/dynamic/" + id, null, null).contains("今天的咖啡不错"));
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // Copying also closes the popup.
        assertFalse(driver.top() instanceof ShareActivity);
    }

    /** A resumed download of a share page that the server answers in full (200) replaces the partial file. */
    @Test
    public void fullReplyToAResumedDownloadReplacesThePartialFile() throws Exception {
        java.io.File file = java.io.File.createTempFile("share", ".html");
        // The file is seeded with bytes that a full answer must overwrite rather than add to.
        java.nio.file.Files.write(file.toPath(), "partial".getBytes("UTF-8"));
        // onSuccess does nothing; the check reads the file after download returns, so the download
        // is expected to be complete by then.
        com.meltavex.newnet.http.FileDownloader.download(AppDriver.serverUrl() + "/share/dynamic/0", file.getPath(),
                new com.meltavex.newnet.FileHttpResponseHandler() {
                    @Override
                    public void onSuccess(java.io.File content) {
                    }
                }, null, true);
        // The file must equal the server's full answer exactly, with no "partial" prefix left in
        // front.
        assertEquals(AppDriver.call("GET", "/share/dynamic/0", null, null),
                new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** With the Renren client installed, its button hands it the post's texts; cancel and the background close. */
    @Test
    public void renrenGetsThePostsTextsAndThePopupCloses() throws Exception {
        long id = postFromAnotherPhone("王分享", "周五下午有路演");
        PackageInfo renren = new PackageInfo();
        renren.packageName = "com.meltavex.mobile.android";
        renren.applicationInfo = new android.content.pm.ApplicationInfo();
        renren.applicationInfo.packageName = renren.packageName;
        // The package, with its ApplicationInfo, is registered with the package manager before the
        // driver starts, so the app can find it when the popup opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(renren);
        AppDriver driver = newUserLoggedIn();

        pressShare(driver, "周五下午有路演");
        driver.click(R.id.cancel_button);
        assertFalse(driver.top() instanceof ShareActivity);
        pressShare(driver, "周五下午有路演");
        driver.click(R.id.background_layout);
        assertFalse(driver.top() instanceof ShareActivity);

        pressShare(driver, "周五下午有路演");
        driver.find(R.id.renren_layout).performClick();
        // The started intent is taken right after the click, before settle lets the popup close.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        driver.settle();
        assertFalse(driver.top() instanceof ShareActivity);
        assertEquals("com.meltavex.mobile.android", sent.getPackage());
        assertEquals("王分享的动态", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_TEXT is the post's content, a space, then the share link; the subject is the
        // poster's real name followed by "的动态".
        assertEquals("周五下午有路演 " + AppDriver.serverUrl() + "/share/dynamic/" + id, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
