/*
 * Sets a user's real name and company through the REST API with that user's token. It then opens
 * CommunitySearchFragment directly inside TerminalActivity and searches for the digits ending the
 * phone number. It checks that the person appears with the company, that a word matching no one
 * empties the list, and that the community search finds a result for a place word.
 */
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
        // Appending the phone from its eighth character on keeps the name unique per run.
        String name = "赵搜索" + phone.substring(7);
        String token = AppDriver.tokenOf(phone, "abc123");
        // The user is changed on the server before the app starts, so the search sees the new name
        // and company.
        AppDriver.call("PUT", "/user/userInfo", token, "{\"realName\":\"" + name + "\",\"company\":\"多维诺科技\"}");

        AppDriver driver = new AppDriver();
        AppDriver.guideSeen();
        driver.launch();
        TerminalActivity.showFragment(driver.top(), CommunitySearchFragment.class, null);
        // Lets the shown fragment come up before its views are used.
        driver.settle();

        // left_view is the search box and right_view starts the search.
        driver.type(R.id.left_view, phone.substring(7));
        driver.click(R.id.right_view);
        driver.waitForText(name);
        driver.waitForText("多维诺科技");
        // A word that finds no one leaves the list empty.
        driver.type(R.id.left_view, "无此人" + phone);
        driver.click(R.id.right_view);
        driver.waitUntil(() -> driver.findText(name) == null);

        // The same box is reused once search_community switches the search to communities.
        driver.click(R.id.search_community);
        driver.type(R.id.left_view, "望京");
        driver.click(R.id.right_view);
        driver.waitForText("望京SOHO");
    }
}
