/*
 * After login, checks that home opens on the "main" tab and that the community page stays empty
 * for a user who joined no community. It then checks that each tab shows its fragment and that
 * pressing back twice exits. Tab fragments are found by their tab tags. Pager pages are found by
 * the "android:switcher:<pager id>:<position>" tag a FragmentPagerAdapter gives its pages.
 * assertShown waits for any loading dialog to close before each lookup.
 */
package com.dorvanor.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.mine.MineFragment;
import com.dorvanor.android.office.OfficeFragment;
import com.dorvanor.android.session.MessageCenterFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeOpensOnPostsTabEachTabOpensAndBackTwiceExits() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        AppDriver driver = new AppDriver();
        FragmentActivity home = (FragmentActivity) driver.loginAs(phone, "abc123");
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        assertShown(driver, home, "main", MainFragment.class);
        driver.waitForText("社区动态");
        // No community joined: its page is empty, silently on the first load, with a toast on refresh.
        driver.click(R.id.community);
        // The reset comes after the tap, so the toast awaited below must come from the
        // pull-to-refresh and not from the first load.
        ShadowToast.reset();
        CommunityDynamicBaseFragment community = (CommunityDynamicBaseFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        assertEquals(0, community.mDynamicAdapter.getCount());
        // The pull starts a refresh, which must report the empty result with a toast.
        AppDriver.pull(community.mCommentListView);
        driver.waitUntil(() -> home.getString(R.string.no_dynamic_toast).equals(ShadowToast.getTextOfLatestToast()));

        Class<?>[] screens = {OfficeFragment.class, MessageCenterFragment.class, MineFragment.class, MainFragment.class};
        String[] tags = {"office", "message", "mine", "main"};
        for (int i = 0; i < screens.length; i++) {
            // Robolectric's TabHost gives the indicators no click handling: select as a tap does.
            tabs.setCurrentTab((i + 1) % 4);
            assertShown(driver, home, tags[i], screens[i]);
        }

        // A user's pause: the profile scrolls itself to the top 100 ms after it loads.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        driver.pressBack();
        // The first back press only warns with a toast.
        assertEquals(home.getString(R.string.press_twice_exit), ShadowToast.getTextOfLatestToast());
        driver.pressBack();
        // Either state counts, depending on how far Robolectric has taken the finish.
        assertTrue(home.isFinishing() || home.isDestroyed());
    }

    private static void assertShown(AppDriver driver, FragmentActivity home, String tag, Class<?> screen) {
        // The screen has loaded once its loading dialog is gone.
        driver.waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // isInstance is false for null, and && stops before isVisible, so a missing fragment fails
        // the assertion instead of throwing.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + ": " + driver.describe(), screen.isInstance(f) && f.isVisible());
    }
}
