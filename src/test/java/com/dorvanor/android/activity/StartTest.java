/*
 * Checks where the app starts on a fresh install and on a later launch. A fresh install shows the
 * guide fragment with three pages, and its go button leads to the first fragment with its three
 * entry texts. A second launch, without clearing settings, goes straight to that first fragment.
 */
package com.dorvanor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.fragment.GuideFragment;
import com.dorvanor.android.login.FirstFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsGuideThenFirstPage_laterStartGoesStraightThere() {
        AppDriver.freshInstall();
        AppDriver driver = new AppDriver();
        driver.launch();
        assertTrue(driver.describe(), driver.fragment() instanceof GuideFragment);
        ViewPager pager = (ViewPager) driver.find(R.id.new_feature_gallery);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the last page (index 2) without animation. The main looper then runs before the
        // click, since find only returns views that are visible.
        pager.setCurrentItem(2, false);
        driver.settle();
        driver.click(R.id.new_feature_go);

        assertTrue(driver.describe(), driver.fragment() instanceof FirstFragment);
        assertNotNull(driver.findText("登录"));
        assertNotNull(driver.findText("注册"));
        assertNotNull(driver.findText("随便看看"));

        // A new driver with an empty stack and no freshInstall, so the settings left by the first
        // run decide where this launch lands.
        AppDriver later = new AppDriver();
        later.launch();
        assertTrue(later.describe(), later.fragment() instanceof FirstFragment);
    }
}
