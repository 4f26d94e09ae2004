/*
 * Drives the "找办公" tab under Robolectric on a tall 360 by 1280 dp screen configuration: city
 * lists, search with filters and paging, building detail and map, applying for a unit, browsing
 * logged out, and delegating a search. Most tests start from officeTab or an inline login and
 * check both screen text and what the test server stores in offices, demands and user records.
 * phoneOfMe is set only by the tests that later call myId, which reads the user id from the server
 * through it.
 */
package com.dorvanor.android.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;

/** Finding an office: recommended buildings, search, building detail and map, applying, look around, delegate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class FindOfficeTest {

    /**
     * JUnit makes a new instance for every test method, so each test gets its own driver and a
     * null phoneOfMe.
     */
    private final AppDriver app = new AppDriver();

    /** Logs a new user in and opens the "找办公" tab, which lists the first city's buildings. */
    private void officeTab() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        app.loginAs(phone, "abc123");
        app.clickTab("找办公");
        // A Beijing building showing means the tab has loaded its first list.
        app.waitForText("中关村创业大街");
    }

    /**
     * phoneOfMe must be set first; applyToARoomThenCancel and delegateASearch do so before calling
     * this.
     */
    private long myId() {
        return ((Number) app.server().userByPhone(phoneOfMe).get("id")).longValue();
    }

    private String phoneOfMe;

    /**
     * Same polling condition as the lambdas elsewhere, written as an anonymous Callable, which is
     * why text is final.
     */
    private void waitForToast(final String text) {
        app.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * A linear scan of the server's offices; null when no office has this id.
     */
    private Map<String, Object> office(long id) {
        for (Map<String, Object> o : app.server().offices()) {
            if (((Number) o.get("id")).longValue() == id) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void recommendedBuildingsFollowTheCity() {
        // The phone stands in 望京: the nearest building of the city comes first.
        System.setProperty("location.latitude", "39.99");
        System.setProperty("location.longitude", "116.48");
        try {
            officeTab();
        } finally {
            System.clearProperty("location.latitude");
            System.clearProperty("location.longitude");
        }
        assertEquals("北京", ((android.widget.TextView) app.find(R.id.city)).getText().toString());
        List<String> texts = app.visibleTexts();
        // indexOf answers -1 for a missing text, so presence is checked before the order
        // comparison.
        assertTrue(texts.toString(), texts.indexOf("望京SOHO") >= 0 && texts.indexOf("望京SOHO") < texts.indexOf("中关村创业大街"));
        // A Shanghai building must not be listed while the city is Beijing.
        assertNull(app.findText("张江科学城"));

        app.click(R.id.city);
        // Switching the city replaces the whole list.
        app.clickInPopup("上海");
        app.waitForText("张江科学城");
        assertNull(app.findText("中关村创业大街"));
        assertEquals("上海", ((android.widget.TextView) app.find(R.id.city)).getText().toString());
    }

    @Test
    public void theEmptyRowBelowTheBuildingsOpensNothing() {
        officeTab();
        // Unwraps the ListView inside the pull-to-refresh view; the last position is the empty row
        // below the buildings.
        android.widget.ListView list = ((com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView) app.find(R.id.list_view)).getRefreshableView();
        // Comparing app.size before and after shows that the click opened nothing.
        int before = app.size();
        list.performItemClick(null, list.getCount() - 1, 0);
        app.settle();
        assertEquals(before, app.size());
        assertNotNull(app.findText("中关村创业大街"));
    }

    @Test
    public void aFilterAfterLoadingMoreStartsAtTheFirstPage() {
        officeTab();
        app.click(R.id.search_edit);
        app.type(R.id.left_view, "中关村");
        app.click(R.id.right_view);
        app.waitForText("5000");
        // The load-more footer; clicking its parent loads the next page, and the footer turning
        // GONE means no further page is left.
        final android.view.View more = app.find(R.id.pulldown_footer_content);
        app.click((android.view.View) more.getParent());
        app.waitUntil(() -> more.getVisibility() == android.view.View.GONE);
        app.click(R.id.price_type);
        app.clickInPopup("单个工位");
        // After a filter change 5000 is gone while 800 remains, so the results restart from the
        // first page with the filter applied.
        app.waitUntil(() -> app.findText("5000") == null);
        assertNotNull(app.findText("800"));
    }

    @Test
    public void searchWithTextAndPriceShowsOnlyMatchingUnits() {
        officeTab();
        app.click(R.id.search_edit);
        app.type(R.id.left_view, "中关村");
        app.click(R.id.shuffle_type);
        // The price range below 1000 keeps the 800 unit and drops the 5000 one.
        app.clickInPopup("1000元以下");
        app.waitForText("单个工位");
        assertNotNull(app.findText("中关村创业大街"));
        assertNotNull(app.findText("800"));
        assertNull(app.findText("5000"));
        assertEquals("1000元以下", ((android.widget.TextView) app.find(R.id.price_text)).getText().toString());

        // A search with no match raises the no-result toast and clears the earlier results.
        app.type(R.id.left_view, "没有这样的楼");
        app.click(R.id.right_view);
        waitForToast(app.top().getString(R.string.no_search_office_toast));
        assertNull(app.findText("单个工位"));
    }

    @Test
    public void buildingDetailShowsMembersUnitsAndMap() throws Exception {
        officeTab();
        app.clickRow("中关村创业大街");
        app.waitForText("北京市海淀区海淀西大街48号");
        // apply_btn reveals the members and the units on the same screen.
        app.click(R.id.apply_btn);
        assertNotNull(app.findText("入驻成员"));
        assertNotNull(app.findText("管理员"));
        assertNotNull(app.findText("5000"));
        assertNotNull(app.findText("800"));
        app.pressBack();

        app.clickRow("中关村创业大街");
        app.waitForText("北京市海淀区海淀西大街48号");
        app.click(R.id.location_layout);
        app.waitForText("写字楼位置");
        assertNotNull(app.findText("北京市海淀区海淀西大街48号"));
        BaiduMap map = ((MapView) app.find(R.id.map_view)).getMap();
        // The single marker must sit on the building's coordinates, within 1e-9.
        assertEquals(39.9839, markerPosition(map).latitude, 1e-9);
        assertEquals(116.3076, markerPosition(map).longitude, 1e-9);

        // A map click moves the marker and shows its coordinates with six decimals.
        map.performMapClick(new LatLng(39.99, 116.31));
        app.waitForText("纬度 39.990000, 经度 116.310000");
        assertEquals(39.99, markerPosition(map).latitude, 1e-9);

        // Two backs leave the map and the detail screen, returning to the tab.
        app.pressBack();
        app.pressBack();
        app.click(R.id.city);
        app.clickInPopup("深圳");
        app.waitForText("南山科技园");
        app.clickRow("南山科技园");
        app.waitForText("深圳市南山区科技园南区");
        app.click(R.id.location_layout);
        // A building without coordinates only raises a toast; the map screen never opens.
        assertEquals("该楼盘暂无地理位置信息", ShadowToast.getTextOfLatestToast());
        assertNull(app.findText("写字楼位置"));
    }

    /** The stand-in map keeps its overlays in memory: the one marker the screen placed. */
    private static LatLng markerPosition(BaiduMap map) throws Exception {
        // Reads the private mOverlays field by reflection and requires exactly one overlay.
        java.lang.reflect.Field field = BaiduMap.class.getDeclaredField("mOverlays");
        field.setAccessible(true);
        List<?> overlays = (List<?>) field.get(map);
        assertEquals(1, overlays.size());
        return ((Marker) overlays.get(0)).getPosition();
    }

    @Test
    public void applyToARoomThenCancel() {
        phoneOfMe = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        app.loginAs(phoneOfMe, "abc123");
        app.clickTab("找办公");
        app.waitForText("中关村创业大街");
        app.clickRow("中关村创业大街");
        app.waitForText("北京市海淀区海淀西大街48号");
        app.click(R.id.apply_btn);
        // The assertions below expect the 5000 unit to be office 1 on the server.
        app.clickRow("5000");
        app.waitForText("房间信息");
        assertNotNull(app.findText("朝南带窗的独立房间，可容纳6人。"));

        // submit_btn toggles: the first click applies and turns the button into 取消申请, the second
        // cancels.
        app.click(R.id.submit_btn);
        app.waitForText("取消申请");
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        // contains compares with equals on a Long, so the applicants list must hold user ids as
        // Long values.
        assertTrue(((List<?>) office(1).get("applicants")).contains(myId()));

        app.click(R.id.submit_btn);
        app.waitForText("申请入驻");
        assertEquals("取消申请成功", ShadowToast.getTextOfLatestToast());
        assertFalse(((List<?>) office(1).get("applicants")).contains(myId()));
    }

    @Test
    public void lookAroundWhileLoggedOut() {
        AppDriver.guideSeen();
        app.launch();
        // Logged out, the building list still loads, but opening a building asks for a login.
        app.clickText("随便看看");
        app.waitForText("中关村创业大街");
        assertNotNull(app.findText("望京SOHO"));
        app.clickRow("中关村创业大街");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(app.findText("入驻成员"));
    }

    @Test
    public void delegateASearch() {
        phoneOfMe = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        app.loginAs(phoneOfMe, "abc123");
        app.clickTab("找办公");
        app.clickText("委托找房");
        app.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.fragment() instanceof DelegateFindOfficeFragment;
            }
        });
        // The count taken here proves the rejected submissions below add no demand.
        int before = app.server().demands().size();

        // Picking a district before a city is refused with a toast.
        app.click(R.id.distinct);
        assertEquals("请先选择城市！", ShadowToast.getTextOfLatestToast());
        app.click(R.id.submit_btn);
        assertEquals("请填写您的详细需求", ShadowToast.getTextOfLatestToast());
        assertEquals(before, app.server().demands().size());

        app.click(R.id.city);
        app.clickInDialog("北京");
        app.click(R.id.distinct);
        app.clickInDialog("海淀区");
        app.click(R.id.city);
        app.clickInDialog("上海");
        // Changing the city clears the district already picked.
        assertEquals("", ((android.widget.TextView) app.find(R.id.distinct_text)).getText().toString());
        app.click(R.id.distinct);
        app.clickInDialog("浦东新区");
        app.type(R.id.more_info, "十人左右的团队，靠近地铁");
        app.click(R.id.submit_btn);
        waitForToast("委托找房成功");
        // The newest demand is the last in the list; city and zone hold the codes the server
        // stores for the picks made on screen.
        Map<String, Object> demand = app.server().demands().get(app.server().demands().size() - 1);
        assertEquals(myId(), ((Number) demand.get("userId")).longValue());
        assertEquals(2L, ((Number) demand.get("city")).longValue());
        assertEquals(201L, ((Number) demand.get("zone")).longValue());
        assertEquals("十人左右的团队，靠近地铁", demand.get("content"));
    }
}
