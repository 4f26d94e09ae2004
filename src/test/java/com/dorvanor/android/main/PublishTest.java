/*
 * Covers publishing a post with photos and the image screens that path uses. The main test picks
 * two gallery pictures through the add cell's dialog, the pick intent and CropImageActivity. It
 * publishes, checks that the server stored 640×640 crops, then follows the post into the community
 * list, the PhotoActivity viewer and its deletion. Other tests cover publishing with no joined
 * community, the head picture viewer, the crop screen's saved width and circle frame, and the
 * image loader and dialog. The helpers write solid-colour JPEG files, drive the pick-and-crop
 * round trip and find the shown photo or pixel.
 */
package com.dorvanor.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.CropImageActivity;
import com.dorvanor.android.activity.PhotoActivity;
import com.dorvanor.android.titlebar.TitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class PublishTest {

    @Before
    public void touchMode() {
        // Touch mode is set as in PostsTest, so list selections do not keep rows selected.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void publishWithTwoGalleryPhotosShowsInListAndViewer() throws Exception {
        ServerUser me = new ServerUser("赵六");
        me.join(2);
        AppDriver driver = new AppDriver();
        FragmentActivity home = (FragmentActivity) driver.loginAs(me.phone, "abc123");
        // Waits for that text so home has loaded before the title bar's button is used.
        driver.waitForText("望京SOHO");
        // The first child of the title bar's right container opens PublishDynamicFragment.
        driver.click(((TitleBar) driver.find(R.id.fragment_tb)).getRightContainer().getChildAt(0));
        driver.waitUntil(() -> driver.fragment() instanceof PublishDynamicFragment);

        // Nothing to publish yet.
        driver.click(R.id.publish_btn);
        // An empty publish is refused at once, before any photo or text is added.
        assertEquals("请输入动态内容或者添加动态照片", ShadowToast.getTextOfLatestToast());

        pickFromGalleryAndCrop(driver, picture(Color.RED));
        pickFromGalleryAndCrop(driver, picture(Color.BLUE));
        // Three cells means the two photos plus the add cell, which pickFromGalleryAndCrop always
        // finds last.
        assertEquals(3, ((GridView) driver.find(R.id.photo_grid)).getAdapter().getCount());
        String text = "两张图" + me.phone;
        driver.type(R.id.content, text);
        driver.click(R.id.publish_btn);
        // Publishing returns to the home activity.
        driver.waitUntil(() -> driver.top() == home);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // The last post in the server list is taken as the one just published.
        Map<String, Object> post = AppDriver.server().posts().get(AppDriver.server().posts().size() - 1);
        assertEquals(text, post.get("content"));
        assertEquals(2, ((List<?>) post.get("images")).size());
        // What was uploaded is the square crop of each picked picture.
        Bitmap first = download(((List<?>) post.get("images")).get(0));
        Bitmap second = download(((List<?>) post.get("images")).get(1));
        // The 300×200 source comes back as 640×640, so it was cropped square and scaled.
        assertEquals(640, first.getWidth());
        assertEquals(640, first.getHeight());
        // The centre colours show both crops in the picked order: red first, blue second.
        assertTrue(Color.red(first.getPixel(320, 320)) > 200 && Color.blue(second.getPixel(320, 320)) > 200);

        // Home turns to the community page, which shows the post with two images; the viewer
        // opens on the tapped one.
        assertEquals(1, ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        final Fragment community = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        driver.waitUntil(() -> AppDriver.findText(community.getView(), text) != null);
        // shownPixel returns 0 until the second cell's bitmap loads, and the blue part of 0 is 0,
        // so the wait lasts until a blue picture shows.
        driver.waitUntil(() -> Color.blue(shownPixel(photos(community, text), 1)) > 200);
        GridView photos = photos(community, text);
        assertEquals(2, photos.getAdapter().getCount());
        // Position 1 with id 1 taps the second photo.
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        driver.settle();
        assertTrue(driver.top() instanceof PhotoActivity);
        // "2/2" confirms the viewer opened on the second of two photos.
        driver.waitForText("2/2");

        // A tap on the shown photo hides the title; a double tap closes the viewer.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) driver.find(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        View photo = shownPhoto(pager);
        // Taps are sent only once the photo's bitmap is in place.
        driver.waitUntil(() -> ((android.widget.ImageView) photo).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        tap(photo, 0);
        // Idling 400 ms runs any delayed single-tap handling before the title's visibility is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals(View.GONE, driver.top().findViewById(R.id.layout_photo_title).getVisibility());
        tap(photo, 0);
        // The second tap starts 100 ms after the first, close enough together to form a double
        // tap.
        tap(photo, 100);
        driver.settle();
        assertTrue(driver.top() == home);

        // The own post is deleted from its row.
        driver.click(PostsTest.rowOf(AppDriver.findText(community.getView(), text)).findViewById(R.id.delete_layout));
        // The delete confirmation is answered through its OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.teach_dialog_ok_btn).performClick();
        driver.waitUntil(() -> AppDriver.findText(community.getView(), text) == null);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // No server post keeps the text, so the deletion reached the server.
        assertTrue(AppDriver.server().posts().stream().noneMatch(p -> text.equals(p.get("content"))));
    }

    /** The page view the pager shows now (the one whose left edge is at the pager's scroll). */
    private static View shownPhoto(android.support.v4.view.ViewPager pager) {
        // A ViewPager lays its pages side by side and scrolls to the current one. For example,
        // with 360 px pages the second page has left 360 when scrollX is 360.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return findPhoto(page);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static View findPhoto(View view) {
        // A depth-first search that returns the first PhotoBaseView found, or null when the
        // subtree has none.
        if (view instanceof com.dorvanor.android.view.photo.PhotoBaseView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findPhoto(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up at the view's centre, at offset ms after now. */
    private static void tap(View view, long offset) {
        // The offset moves both events, so tap(view, 100) lands after an earlier tap's up event.
        long t = android.os.SystemClock.uptimeMillis() + offset;
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void publishNeedsAJoinedCommunity() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        AppDriver driver = new AppDriver();
        driver.loginAs(phone, "abc123");
        driver.waitForText("社区动态");
        driver.click(((TitleBar) driver.find(R.id.fragment_tb)).getRightContainer().getChildAt(0));
        // With no joined community the publish button only shows this toast, and home stays on
        // top.
        driver.waitUntil(() -> "你还没有加入社区，请先加入社区".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(driver.top() instanceof com.dorvanor.android.activity.NewHomeActivity);
    }

    @Test
    public void headPictureOpensInSingleViewerAndATapClosesIt() throws Exception {
        ServerUser me = new ServerUser("赵六");
        // The JPEG bytes are Base64 encoded with NO_WRAP, so no line breaks end up inside the JSON
        // string.
        String head = android.util.Base64.encodeToString(java.nio.file.Files.readAllBytes(picture(Color.GREEN).toPath()), android.util.Base64.NO_WRAP);
        ServerUser.call("PUT", "/user/userInfo", me.token, "{\"headPicture\":\"" + head + "\"}");
        AppDriver driver = new AppDriver();
        FragmentActivity home = (FragmentActivity) driver.loginAs(me.phone, "abc123");
        // Robolectric's TabHost gives the indicators no click handling: select as a tap does.
        ((android.widget.TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        driver.waitForText("赵六");
        driver.click(R.id.head);
        AdapterView<?> items = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.teach_dialog_list_view);
        // The head tap opens a list dialog; position 2, its third item, opens the viewer.
        items.performItemClick(items.getChildAt(2), 2, 2);
        driver.settle();
        assertTrue(driver.describe(), driver.top() instanceof SingleIMGViewer);
        android.widget.ImageView img = (android.widget.ImageView) driver.find(R.id.img);
        driver.waitUntil(() -> img.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && Color.green(((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap().getPixel(150, 100)) > 200);
        tap(img, 0);
        // Idling 400 ms lets the single tap's delayed close run before the top activity is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        driver.settle();
        assertTrue(driver.top() == home);
    }

    @Test
    public void cropSavesTheAskedWidthKeepsTheShownPictureAndFramesACircle() throws Exception {
        // A plain activity serves as the caller, so the crop screen's start can be read from its
        // shadow.
        Activity caller = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        File file = File.createTempFile("crop", ".jpg");
        // 320 is the width the saved file must have.
        CropImageActivity.show(caller, Uri.fromFile(file), 7, 320);
        Activity crop = cropScreen(caller);
        int w = crop.findViewById(R.id.crop_preview).getWidth();
        // A white picture as large as the 480:640 frame (less its pixel) is cropped whole at scale 1.
        Bitmap white = Bitmap.createBitmap(w - 1, w * 640 / 480 - 1, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        crop.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        crop.findViewById(R.id.crop_commit).performClick();
        // The saved file's URI comes back in the result intent.
        Uri saved = shadowOf(crop).getResultIntent().getParcelableExtra(CropImageActivity.EXTRA_IMAGE_URI);
        assertEquals(320, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        android.widget.ImageView preview = (android.widget.ImageView) crop.findViewById(R.id.crop_preview);
        // The preview's bitmap must still be usable after the commit.
        assertTrue(!((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled());

        // The circle screen draws its frame: the dimmed outside and the circle's line.
        CropImageActivity.show(caller, Uri.fromFile(file), false, true, 8);
        crop = cropScreen(caller);
        crop.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888));
        crop.findViewById(R.id.crop_preview).draw(canvas);
        // One path draw is the dimmed outside. The circle's radius is (w − 1) / 2, for example
        // 239.5 when w = 480.
        assertEquals(1, shadowOf(canvas).getPathPaintHistoryCount());
        assertEquals((w - 1) / 2f, shadowOf(canvas).getDrawnCircle(0).radius, 0.01f);
    }

    @Test
    public void largeStreamIsSampledResourceLoadsWithoutAViewAndAFixedDialogStays() throws Exception {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // An 800×800 JPEG decoded for "100*100" comes back 100 pixels wide.
        assertEquals(100, com.dorvanor.android.img.ImageLoaderUtils.decodeInputStreamToCache(
                new java.io.ByteArrayInputStream(jpeg.toByteArray()), "100*100").bitmap.getWidth());

        com.dorvanor.android.img.recycling.LoadOptions sync = new com.dorvanor.android.img.recycling.LoadOptions();
        // syncFlag makes loadImage complete before it returns, so the memory cache can be checked
        // straight after, with no view passed.
        sync.syncFlag = true;
        String uri = com.dorvanor.android.img.recycling.RecyclingUtils.Scheme.DRAWABLE.wrap(
                com.dorvanor.android.img.recycling.RecyclingUtils.wrapResIdString(R.drawable.default_head_img));
        com.dorvanor.android.img.recycling.RecyclingImageLoader.loadImage(null, uri, sync, null);
        assertTrue(com.dorvanor.android.img.recycling.RecyclingImageLoader.getMemoryCache(uri, sync) != null);

        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        com.dorvanor.android.view.TTDialog dialog = new com.dorvanor.android.view.TTDialog.Builder(activity)
                .setMessage("提示").setCancelable(false).create();
        // A dialog built with setCancelable(false) must keep that setting.
        assertTrue(!shadowOf(dialog).isCancelable());
    }

    private static Activity cropScreen(Activity caller) {
        // Builds CropImageActivity from the intent the caller last started for result; that entry
        // is consumed.
        return org.robolectric.Robolectric.buildActivity(CropImageActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps the add cell, chooses the gallery, answers the pick with the file, and commits the crop. */
    private static void pickFromGalleryAndCrop(AppDriver driver, File file) {
        // The publish activity is kept so the pick result can be delivered to it and the return to
        // it checked.
        Activity publish = driver.top();
        GridView grid = (GridView) driver.find(R.id.photo_grid);
        // The add cell is always the last cell of the grid.
        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(add), add, add);
        driver.settle();
        AdapterView<?> items = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.teach_dialog_list_view);
        items.performItemClick(items.getChildAt(1), 1, 1);
        driver.settle();
        ShadowActivity.IntentForResult pick;
        // Started activities before the pick intent are consumed and skipped until the ACTION_PICK
        // one is found.
        do {
            pick = shadowOf(publish).getNextStartedActivityForResult();
        } while (!Intent.ACTION_PICK.equals(pick.intent.getAction()));
        // The pick is answered with the file's URI, as a gallery would answer.
        shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        driver.settle();
        assertTrue(driver.describe(), driver.top() instanceof CropImageActivity);
        // The crop screen sets its frame when its window gets focus, which Robolectric does not report.
        driver.top().onWindowFocusChanged(true);
        driver.click(R.id.crop_commit);
        // Committing the crop must return to the publish screen.
        assertTrue(driver.describe(), driver.top() == publish);
    }

    /** The photo grid of the list row showing this text. */
    private static GridView photos(Fragment list, String text) {
        return (GridView) PostsTest.rowOf(AppDriver.findText(list.getView(), text)).findViewById(R.id.photo_grid);
    }

    /** A pixel of the picture the grid cell shows (0 while none is loaded). */
    private static int shownPixel(GridView grid, int cell) {
        // getChildAt gives null while the cell is not laid out, and that case also yields 0.
        View child = grid.getChildAt(cell);
        android.graphics.drawable.Drawable d = child == null ? null
                : ((android.widget.ImageView) child.findViewById(R.id.upload_photo_image_item_aiv)).getDrawable();
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        // The centre pixel avoids any edge effects of the scaling.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static Bitmap download(Object url) throws Exception {
        // The picture is fetched from the stored URL, so what is checked is what the server holds.
        try (java.io.InputStream in = new java.net.URL((String) url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static File picture(int color) throws Exception {
        // A 300×200, non-square picture makes the square crop observable in the upload.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("gallery", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
