/*
 * Tests community posts against server data made through ServerUser. Another user's posts must
 * appear in the recommended and joined-community lists, likes and replies must reach the server,
 * paging must load older posts, and deletions must empty the lists. The tall screen and touch mode
 * keep rows laid out, so the text lookups can find them. The private helpers read the server's
 * posts by id and replies by content. rowOf climbs from a found text view to its list row, and
 * PublishTest uses it too.
 */
package com.dorvanor.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;

import java.util.List;
import java.util.Map;

/** A tall screen, so a post with its replies fits without scrolling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class PostsTest {

    /** A phone used by touch is in touch mode: lists keep no selection that would scroll them. */
    @Before
    public void touchMode() {
        // Runs before each test, so list selections made by the tests scroll the list without it
        // holding on to a selected row.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void serverPostsShowInRecommendedCommunityAndOneCommunityLists() {
        ServerUser other = new ServerUser("王五");
        other.join(4);
        // Post texts end with the poster's phone, so they are unique per run.
        String mine = "南山的帖子" + other.phone;
        // post returns the new post's id; the server lookups and the later deletions use it.
        long mineId = other.post(4, mine);
        String elsewhere = "中关村的帖子" + other.phone;
        // This post goes to a different community than the one both users joined, so it must show
        // in the recommended list but not in the community list.
        other.post(1, elsewhere);
        ServerUser me = new ServerUser("赵六");
        me.join(4);

        AppDriver driver = new AppDriver();
        FragmentActivity home = (FragmentActivity) driver.loginAs(me.phone, "abc123");
        // Pager pages are looked up by the FragmentPagerAdapter tag: position 0 is recommended and
        // position 1 is community.
        final Fragment recommend = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        final Fragment community = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        // Both posts must appear in the recommended page, searched only within that fragment's
        // view.
        driver.waitUntil(() -> AppDriver.findText(recommend.getView(), mine) != null && AppDriver.findText(recommend.getView(), elsewhere) != null);
        driver.waitForText("南山科技园");

        driver.click(R.id.community);
        driver.waitUntil(() -> AppDriver.findText(community.getView(), mine) != null);
        // The post from the unjoined community is absent from the community page.
        assertNull(AppDriver.findText(community.getView(), elsewhere));

        // Like from the row.
        driver.click(rowOf(AppDriver.findText(community.getView(), mine)).findViewById(R.id.praise_layout));
        driver.waitUntil(() -> "1".equals(((TextView) rowOf(AppDriver.findText(community.getView(), mine)).findViewById(R.id.praise)).getText().toString()));
        // The like is checked on the server as well as in the row.
        assertEquals(1, ((List<?>) post(mineId).get("praises")).size());

        // Ten newer posts: pulling the list down shows them (a page of ten), and scrolling to the
        // end loads the next page with the older post.
        List<Long> ids = new java.util.ArrayList<Long>(java.util.Arrays.asList(mineId));
        for (int i = 0; i < 10; i++) {
            ids.add(other.post(4, "新帖" + i + other.phone));
        }
        AppDriver.pull(((CommunityDynamicBaseFragment) community).mCommentListView);
        driver.waitUntil(() -> AppDriver.findText(community.getView(), "新帖9" + other.phone) != null);
        ListView list = ((CommunityDynamicBaseFragment) community).mCommentListView.getRefreshableView();
        // Exactly 10 means the first page holds only the ten newest posts, so the older post is
        // not loaded yet.
        assertEquals(10, ((CommunityDynamicBaseFragment) community).mDynamicAdapter.getCount());
        // The first try fails offline; the next one still loads that page.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) home.getApplicationContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline attempt.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app sees itself as offline.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // Scrolling to the last row asks for the next page, which fails while offline.
        list.setSelection(list.getCount() - 1);
        driver.settle();
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        // Scrolling back to the top and down again repeats the request, now online.
        list.setSelection(0);
        driver.settle();
        list.setSelection(list.getCount() - 1);
        driver.settle();
        // More than 10 rows means the second page was appended.
        driver.waitUntil(() -> ((CommunityDynamicBaseFragment) community).mDynamicAdapter.getCount() > 10);
        // Scrolling to the end again lays out the older post's row so findText can reach it.
        list.setSelection(list.getCount() - 1);
        driver.settle();
        assertNotNull(AppDriver.findText(community.getView(), mine));

        // The row's community label opens that community's own list.
        View row = rowOf(AppDriver.findText(community.getView(), mine));
        // The tap goes to the row's community label, not the row itself.
        driver.click(row.findViewById(R.id.community));
        assertTrue(driver.fragment() instanceof SpecialCommunityDynamicFragment);
        driver.waitForText("新帖9" + other.phone);
        // The post from the other community is absent from this community's own list.
        assertNull(driver.findText(elsewhere));

        // Their author deletes them all from another phone: a pull leaves no rows.
        for (long id : ids) {
            // Deletion uses the author's token, as another phone would.
            ServerUser.call("DELETE", "/community/dynamic?dynamic=" + id, other.token, null);
        }
        CommunityDynamicBaseFragment special = (CommunityDynamicBaseFragment) driver.fragment();
        AppDriver.pull(special.mCommentListView);
        // showedToast matches any toast shown so far, not only the latest one.
        driver.waitUntil(() -> ShadowToast.showedToast(driver.top().getString(R.string.no_dynamic_toast)));
        assertEquals(0, special.mDynamicAdapter.getCount());
        assertNull(driver.findText(mine));
    }

    @Test
    public void openPostReplyReplyToPersonDeleteReplyLikeUnlikeDelete() {
        ServerUser other = new ServerUser("王五");
        ServerUser me = new ServerUser("赵六");
        me.join(1);
        String text = "我的帖子" + me.phone;
        long id = me.post(1, text);
        // The other user replies through the API before the app opens, so the detail screen starts
        // with one reply.
        ServerUser.call("POST", "/community/dynamic/reply", other.token,
                "{\"dynamic\":" + id + ",\"to\":0,\"content\":\"王五的回复\"}");

        AppDriver driver = new AppDriver();
        driver.loginAs(me.phone, "abc123");
        // Tapping the post's text in the home list opens its detail screen.
        driver.clickText(text);
        assertTrue(driver.fragment() instanceof DynamicDetailFragment);
        driver.waitForText("王五的回复");

        // Reply to the post; an empty reply is stopped first.
        driver.click(R.id.reply_layout);
        driver.click(R.id.send_btn);
        // This is asserted without waiting, so the empty reply is refused before anything is sent.
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
        driver.type(R.id.reply_edit, "赵六的回复");
        driver.click(R.id.send_btn);
        driver.waitForText("赵六的回复");

        // Reply to a person: tap the other user's reply.
        driver.click(rowOf(driver.findText("王五的回复")));
        assertEquals("回复王五", ((TextView) driver.find(R.id.reply_edit)).getHint().toString());
        driver.type(R.id.reply_edit, "回复王五的话");
        driver.click(R.id.send_btn);
        driver.waitForText("回复王五的话");
        Map<String, Object> toPerson = reply(post(id), "回复王五的话");
        // Comparing as doubles accepts any numeric type the parsed toId has; the delta of 0
        // demands an exact match.
        assertEquals((double) other.id, ((Number) toPerson.get("toId")).doubleValue(), 0);
        assertNotNull(driver.findText("王五："));

        // Delete that reply with a long press.
        rowOf(driver.findText("回复王五的话")).performLongClick();
        // Settling lets the confirmation dialog show before confirm() looks for it.
        driver.settle();
        confirm();
        driver.waitUntil(() -> driver.findText("回复王五的话") == null);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // reply() returns null once no reply has that content, which proves the server deleted it.
        assertNull(reply(post(id), "回复王五的话"));

        // Like, then unlike.
        driver.click(R.id.praise_layout);
        driver.waitUntil(() -> "1".equals(((TextView) driver.find(R.id.praise)).getText().toString()));
        // Each like and unlike is checked by its toast and by the size of the server's "praises"
        // list.
        assertEquals("赞", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((List<?>) post(id).get("praises")).size());
        driver.click(R.id.praise_layout);
        driver.waitUntil(() -> "0".equals(((TextView) driver.find(R.id.praise)).getText().toString()));
        assertEquals("取消赞", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((List<?>) post(id).get("praises")).size());

        // Delete the post: the screen closes and the list drops it.
        driver.click(R.id.delete);
        confirm();
        // Deleting closes the detail screen, so the wait ends when another fragment is on top.
        driver.waitUntil(() -> !(driver.fragment() instanceof DynamicDetailFragment));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // post() returns null once no server post has this id.
        assertNull(post(id));
        driver.waitUntil(() -> driver.findText(text) == null);
    }

    /**
     * The latest dialog must be showing; its OK button is then clicked directly.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.teach_dialog_ok_btn).performClick();
    }

    /**
     * A linear scan over the server's posts. longValue accepts any numeric type the parsed id has,
     * and a missing id gives null.
     */
    private static Map<String, Object> post(long id) {
        for (Map<String, Object> p : AppDriver.server().posts()) {
            if (((Number) p.get("id")).longValue() == id) {
                return p;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> reply(Map<String, Object> post, String content) {
        for (Map<String, Object> r : (List<Map<String, Object>>) post.get("replies")) {
            if (content.equals(r.get("content"))) {
                return r;
            }
        }
        return null;
    }

    /** The list row (a direct child of a list) holding this view. */
    static View rowOf(View view) {
        // The view must sit inside an AbsListView; the walk stops at the ancestor whose parent is
        // the list, which is the row.
        while (!(view.getParent() instanceof android.widget.AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
