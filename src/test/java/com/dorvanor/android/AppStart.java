package com.dorvanor.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app under Robolectric as its host, launches
 * FirstActivity as the launcher does, and reports the screen that is up, with a PNG of it under
 * target/. With -Dstart.go=true it also presses the guide's go button and reports what follows.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        report(driver, "start");
        // True only when the system property start.go is "true".
        if (Boolean.getBoolean("start.go")) {
            ViewPager pager = (ViewPager) driver.top().findViewById(R.id.new_feature_gallery);
            if (pager != null) {
                // Jumps to the last guide page without animation.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                driver.settle();
                driver.click(R.id.new_feature_go);
            }
            report(driver, "go");
        }
    }

    private static void report(AppDriver driver, String name) throws Exception {
        Activity activity = driver.top();
        System.out.println("== screen after " + name + ": " + driver.describe());
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which an unlaid-out root has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist.
        File file = new File("target/screen-" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== picture: " + file.getAbsolutePath());
    }
}
