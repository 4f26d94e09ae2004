/*
 * Drives the app end to end through one AppDriver: each test registers a new account on the
 * server, logs in, works the publish screens by tapping, typing and choosing in dialogs, then
 * checks both the toast text and the office records the server holds for that user. myOffices
 * filters the server's offices by the id of the account registered with phone, so phone must be
 * set (by publishScreen or by the test itself) before it is called. waitFor and waitForToast poll
 * through app.waitUntil until the expected fragment or latest toast is present; the tests use them
 * wherever a screen change or a server answer can come after the click returns.
 */
package com.dorvanor.android.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.CropImageActivity;
import com.dorvanor.android.mine.MyPublishFragment;

/** Publishing rooms and seats, editing and deleting them, and the list of my published units. */
@RunWith(RobolectricTestRunner.class)
public class PublishOfficeTest {

    /**
     * JUnit 4 creates a new instance of the class for each test method, so each test gets its own
     * driver.
     */
    private final AppDriver app = new AppDriver();
    /**
     * Login name of the account the running test registered; myOffices looks up that account's id
     * with it.
     */
    private String phone;

    /** Logs a new user in and opens "发布房源" from the "找办公" tab. */
    private void publishScreen() {
        phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        app.loginAs(phone, "abc123");
        app.clickTab("找办公");
        app.clickText("发布房源");
        // Later steps act on NewPublishOfficeFragment's views, so the test must not go on before
        // the fragment switch has happened.
        waitFor(NewPublishOfficeFragment.class);
    }

    /**
     * Passes once the driver's current fragment is an instance of the given class; because
     * isInstance is used, a subclass also passes.
     */
    private void waitFor(final Class<?> fragment) {
        app.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.isInstance(app.fragment());
            }
        });
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text still passes if no
     * newer toast came after it.
     */
    private void waitForToast(final String text) {
        app.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Types part of the building name and picks the building from the suggestions. */
    private void chooseBuilding() {
        // A partial name is typed, and the full name is clicked only once waitForText finds it in
        // the suggestions; the tests then expect this building to be stored as communityId 1.
        app.type(R.id.search_edit, "中关村");
        app.waitForText("中关村创业大街");
        app.clickRow("中关村创业大街");
    }

    /** Adds a photo as a user does: the grid's add cell, "从相册选择", a picture picked in the gallery, then the crop. */
    private void addPhoto() throws Exception {
        android.widget.GridView grid = (android.widget.GridView) app.find(R.id.photo_grid);
        // The test treats the adapter's last item as the add cell, so its position is count - 1;
        // with two photos already in the grid, count is 3 and the add cell is position 2.
        int add = grid.getAdapter().getCount() - 1;
        // getChildAt takes an index among the visible children, so the adapter position is shifted
        // by the first visible position; the same value is passed as both position and id.
        grid.performItemClick(grid.getChildAt(add - grid.getFirstVisiblePosition()), add, add);
        app.settle();
        app.clickInDialog("从相册选择");
        // System.nanoTime makes each picture's name distinct, so two photos added in one test (the
        // room and the seat in checksStopARoomAndASeat) get separate files.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "room_" + System.nanoTime() + ".png");
        // A blank 64x48 RGB image is written as PNG; the tests never check its pixels.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", picture);
        // The gallery answers the pick the app asked for.
        shadowOf(app.top()).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        app.settle();
        // describe() is the failure message, so a failed check reports the driver's state.
        assertTrue(app.describe(), app.top() instanceof CropImageActivity);
        app.focusTop();
        app.click(R.id.crop_commit);
        // Once the crop is committed, the crop screen must no longer be on top.
        assertTrue(app.describe(), !(app.top() instanceof CropImageActivity));
    }

    /**
     * The server list is read again on every call, so the result reflects edits and deletes made
     * since the last call.
     */
    private List<Map<String, Object>> myOffices() {
        // Ids are read as Number and compared as long, so the numeric type stored in the map does
        // not matter.
        long me = ((Number) app.server().userByPhone(phone).get("id")).longValue();
        List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> o : app.server().offices()) {
            if (((Number) o.get("ownerId")).longValue() == me) {
                mine.add(o);
            }
        }
        return mine;
    }

    /**
     * Reads any numeric field as long; a missing key gives a NullPointerException.
     */
    private static long num(Map<String, Object> o, String key) {
        return ((Number) o.get(key)).longValue();
    }

    @Test
    public void publishARoomWithAPhotoEditItsPriceAndDeleteIt() throws Exception {
        publishScreen();
        chooseBuilding();
        // The form needs a chosen building, so chooseBuilding must come first;
        // checksStopARoomAndASeat shows the toasts that appear when none is chosen.
        app.click(R.id.publish_room);
        waitFor(PublishRoomFragment.class);
        addPhoto();
        app.type(R.id.room_area, "25");
        app.type(R.id.room_price, "3000");
        app.type(R.id.room_detail, "安静的小房间");
        // Switches the price unit to "元/年"; the stored record must then hold priceUnit 3.
        app.click(R.id.price_unit);
        app.clickInDialog("元/年");
        app.click(R.id.submit_btn);
        waitFor(NewPublishOfficeFragment.class);
        assertEquals("发布房间成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, myOffices().size());
        Map<String, Object> room = myOffices().get(0);
        // The test expects type 0 for a room, against 2 for the seat in
        // publishASeatInTheRememberedBuilding.
        assertEquals(1, num(room, "communityId"));
        assertEquals(0, num(room, "type"));
        assertEquals(25, num(room, "area"));
        assertEquals(3000, num(room, "price"));
        assertEquals(3, num(room, "priceUnit"));
        assertEquals("安静的小房间", room.get("introduction"));
        // The stored picture must be a URL and not the uploaded image data.
        assertTrue(room.get("picture").toString().startsWith("http"));

        // The unit's row is found by its price text, which also shows that the list was refreshed
        // after publishing.
        app.waitForText("3000");
        app.clickRow("3000");
        waitFor(PublishRoomFragment.class);
        app.type(R.id.room_price, "3500");
        app.click(R.id.submit_btn);
        waitFor(NewPublishOfficeFragment.class);
        assertEquals("更新房间成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3500, num(myOffices().get(0), "price"));
        // Editing only the price must leave the stored picture URL unchanged.
        assertEquals(room.get("picture"), myOffices().get(0).get("picture"));

        app.waitForText("3500");
        app.clickRow("3500");
        waitFor(PublishRoomFragment.class);
        app.click(R.id.delete_btn);
        app.clickInDialog("确定");
        // The toast is waited for instead of read at once, because it may show only after the
        // confirmation dialog has closed.
        waitForToast("删除房间成功");
        assertEquals(0, myOffices().size());
        waitFor(NewPublishOfficeFragment.class);
        // The deleted unit's row must also leave the list; the test polls until no view shows
        // "3500".
        app.waitUntil(() -> app.findText("3500") == null);
    }

    @Test
    public void publishASeatInTheRememberedBuilding() throws Exception {
        publishScreen();
        chooseBuilding();
        // Leaves the publish screen and opens it again; the search field must still show the
        // building chosen before.
        app.pressBack();
        app.clickText("发布房源");
        waitFor(NewPublishOfficeFragment.class);
        assertEquals("中关村创业大街", ((TextView) app.find(R.id.search_edit)).getText().toString());

        app.click(R.id.publish_seat);
        waitFor(PublishSeatFragment.class);
        addPhoto();
        // Choosing "4人办公室" and "元/月" must store number 4 and priceUnit 2, as checked below.
        app.click(R.id.seat_count);
        app.clickInDialog("4人办公室");
        app.click(R.id.price_right_arrow);
        app.clickInDialog("元/月");
        app.type(R.id.seat_price, "2000");
        app.click(R.id.submit_btn);
        waitFor(NewPublishOfficeFragment.class);
        assertEquals("发布工位成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> seat = myOffices().get(0);
        assertEquals(1, num(seat, "communityId"));
        assertEquals(2, num(seat, "type"));
        assertEquals(4, num(seat, "number"));
        assertEquals(2, num(seat, "priceUnit"));
        assertEquals(2000, num(seat, "price"));
        // The list must show the seat by its kind text.
        app.waitForText("人办公室");
    }

    @Test
    public void checksStopARoomAndASeat() throws Exception {
        publishScreen();
        app.click(R.id.publish_room);
        // Toasts in this test are read right after the click, without waitForToast, so each check
        // is expected to toast while the click is handled.
        assertEquals("请先输入写字楼名称", ShadowToast.getTextOfLatestToast());
        // A partial name that is typed but not picked from the suggestions counts as no building.
        app.type(R.id.search_edit, "中关");
        app.click(R.id.publish_room);
        assertEquals("该写字楼不存在", ShadowToast.getTextOfLatestToast());

        chooseBuilding();
        app.click(R.id.publish_room);
        waitFor(PublishRoomFragment.class);
        app.type(R.id.room_area, "25");
        app.type(R.id.room_price, "3000");
        app.click(R.id.submit_btn);
        // Area and price are filled in but no photo has been added, so the photo check is the one
        // that fails.
        assertEquals("请上传图片", ShadowToast.getTextOfLatestToast());
        addPhoto();
        app.type(R.id.room_area, "");
        app.click(R.id.submit_btn);
        assertEquals("请输入房间面积", ShadowToast.getTextOfLatestToast());
        app.type(R.id.room_area, "25");
        app.type(R.id.room_price, "");
        app.click(R.id.submit_btn);
        assertEquals("请输入房间价格", ShadowToast.getTextOfLatestToast());
        // 30000000000 is above Integer.MAX_VALUE (2147483647); the form is expected to reject it
        // with the combined area-and-price message.
        app.type(R.id.room_price, "30000000000");
        app.click(R.id.submit_btn);
        assertEquals("请输入正确的面积和价格", ShadowToast.getTextOfLatestToast());
        // Back on the publish screen the building is still chosen, so publish_seat opens the seat
        // form directly.
        app.pressBack();

        app.click(R.id.publish_seat);
        waitFor(PublishSeatFragment.class);
        addPhoto();
        app.type(R.id.seat_price, "900");
        app.click(R.id.submit_btn);
        // A price is given but no seat kind has been chosen yet.
        assertEquals("请选择工位类型", ShadowToast.getTextOfLatestToast());
        app.click(R.id.seat_count);
        app.clickInDialog("单个工位");
        app.type(R.id.seat_price, "");
        app.click(R.id.submit_btn);
        assertEquals("请填写租金价格", ShadowToast.getTextOfLatestToast());
        // 9000000000 is also above Integer.MAX_VALUE.
        app.type(R.id.seat_price, "9000000000");
        app.click(R.id.submit_btn);
        assertEquals("请填写正确的租金价格", ShadowToast.getTextOfLatestToast());
        // None of the rejected submits may have created a record on the server.
        assertEquals(0, myOffices().size());
    }

    @Test
    public void myPublishedUnits() throws Exception {
        // Logs in without publishScreen because this test starts from the "我的" tab; phone is still
        // set so that myOffices works.
        phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        app.loginAs(phone, "abc123");
        app.clickTab("我的");
        app.click(R.id.my_publish);
        waitFor(MyPublishFragment.class);
        // The expected text comes from the string resource, through the top activity.
        waitForToast(app.top().getString(R.string.no_publish_office_toast));
        app.pressBack();

        // Puts a seat with price 900 into community 2 through HTTP, outside the app, so the list
        // must show it once it is opened again.
        publishOnServer(phone, "abc123", 2, "{\"type\":1,\"price\":900,\"priceUnit\":2,\"number\":1,\"area\":0,\"introduce\":\"靠窗工位\"}");
        app.click(R.id.my_publish);
        waitFor(MyPublishFragment.class);
        app.waitForText("望京SOHO");
        assertNotNull(app.findText("900"));
        assertNotNull(app.findText("单个工位"));
        // Only buildings that hold this user's units are listed, so the building used by the other
        // tests must be absent.
        assertNull(app.findText("中关村创业大街"));
        app.clickRow("900");
        waitFor(PublishSeatFragment.class);
        // The seat form opens filled in with the stored price.
        assertEquals("900", ((TextView) app.find(R.id.seat_price)).getText().toString());

        app.click(R.id.delete_btn);
        app.clickInDialog("确定");
        waitForToast("删除工位成功");
        waitFor(MyPublishFragment.class);
        assertNull(app.findText("900"));
        // After the delete the server must hold no unit for this user.
        assertEquals(0, myOffices().size());
    }

    /** Publishes a unit over the server's HTTP API, as the user's other phone would. */
    private static void publishOnServer(String phone, String password, int communityId, String unit) {
        String token = AppDriver.tokenOf(phone, password);
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        // id names the community that receives the units.
        body.addProperty("id", communityId);
        // offices is sent as a string holding a JSON array, not as a nested array, and the single
        // unit is wrapped in brackets here.
        body.addProperty("offices", "[" + unit + "]");
        AppDriver.call("POST", "/community/offices", token, body.toString());
    }
}
