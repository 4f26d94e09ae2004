/*
 * Lets the user frame part of an image given as a file Uri and returns a new JPEG's Uri as the
 * activity result. Callers start it through the static show methods. These put the image Uri and
 * the square or circle mode flags into the intent, and getArgs reads them back in onCreate. On the
 * first window-focus event the activity decodes the bitmap, picks the output ratio from the
 * bitmap's orientation, sizes the ScaleImageView frame and shows the image. Commit asks the
 * preview to save into a new cache file.
 */
package com.dorvanor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.base.BaseActivity;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.ImageUtil;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.view.ScaleImageView;

import java.io.File;

public class CropImageActivity extends BaseActivity {

  /**
   * The same key carries the source Uri in and the saved crop's Uri back out in the result intent.
   */
  public static final String EXTRA_IMAGE_URI = "extra_image_uri";
  public static final String EXTRA_EXPECTED_CROP_IMAGE_WIDTH =
      "extra_expected_crop_image_width";
  /**
   * A landscape image is exported at 640x480; genBitmap swaps the two for a portrait or square
   * image, giving 480x640.
   */
  public static final int DEFAULT_EXPECTED_CROP_IMAGE_WIDTH = 640;
  public static final int DEFAULT_EXPECTED_CROP_IMAGE_HEIGHT = 480;
  private ScaleImageView preview;
  private Uri imgUri;
  private int exportedWidth = DEFAULT_EXPECTED_CROP_IMAGE_WIDTH;
  private int exportedHeight = DEFAULT_EXPECTED_CROP_IMAGE_WIDTH;
  private View cancel;
  private View commit;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crop_image);
    getArgs(getIntent());
    initWidget();
  }

  private boolean isSquareRect;
  private boolean isCircle;
  private ImageView circleView;
  private void initWidget() {
    preview = (ScaleImageView) findViewById(R.id.crop_preview);
    circleView = (ImageView) findViewById(R.id.crop_circle);
    // The circle overlay is made as tall as AppInfo.screenWidthForPortrait, and square mode hides
    // it.
    circleView.getLayoutParams().height = AppInfo.screenWidthForPortrait;
    circleView.requestLayout();
    if (isSquareRect) {
      circleView.setVisibility(View.GONE);
    }
    cancel = findViewById(R.id.crop_cancel);
    cancel.setOnClickListener(onClickListener);
    commit = findViewById(R.id.crop_commit);
    commit.setOnClickListener(onClickListener);
  }

  private Bitmap bitmap;
  private boolean hasSetPreviewRect = false;

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Sizing runs once, on the first focus gain, because the preview's width and height are known
    // only after layout. genBitmap must run before it so that exportedWidth and exportedHeight
    // match the image's orientation.
    if (!hasSetPreviewRect) {
      genBitmap(imgUri);

      hasSetPreviewRect = true;

      if (isSquareRect) {
        // Square mode takes the smaller preview side minus one, so a 1080x1500 preview gets a
        // 1079x1079 frame.
        int width = Math.min(preview.getWidth() - 1, preview.getHeight() - 1);
        preview.setRect(width, width);
      } else if (isCircle) {
        preview.setCircle(Math.min(preview.getWidth() - 1,
            preview.getHeight() - 1));
      } else {
        int w = 0;
        int h = 0;

        // Fits the largest frame with the exported ratio into the preview by cross-multiplying
        // instead of dividing. Example: a 640x480 ratio in a 1080x1500 preview gives 640*1500 >
        // 480*1080, so w = 1080 and h = 1080*480/640 = 810, and setRect gets 1079x809.
        if (exportedWidth * preview.getHeight() > exportedHeight
            * preview.getWidth()) {
          w = preview.getWidth();
          h = preview.getWidth() * exportedHeight / exportedWidth;
        } else {
          h = preview.getHeight();
          w = preview.getHeight() * exportedWidth / exportedHeight;
        }

        preview.setRect(w - 1, h - 1);
      }

      preview.setImageBitmap(bitmap);

      hasSetPreviewRect = true;
    }
  }

  /**
   * Makes at most two decode attempts: a null decode or an OutOfMemoryError leads to a second try.
   * Any non-null decode ends the loop, even if processExifTransform then returns null and leaves
   * bitmap null.
   */
  private void genBitmap(Uri uri) {
    System.gc();
    for (int i = 0; i < 2; ++i) {
      try {
        bitmap = ImageUtil.DecodeFileDescriptor(uri.getPath(), 100,
            false);

        if (bitmap != null) {
          bitmap = ImageUtil.processExifTransform(uri.getPath(), bitmap);

          if (bitmap != null) {
            // In square mode the exported size stays as initialised. Otherwise a wider-than-tall
            // bitmap gets 640x480, and any other bitmap, a square one included, gets 480x640.
            if (isSquareRect == false) {
              if (bitmap.getWidth() > bitmap.getHeight()) {
                exportedWidth = DEFAULT_EXPECTED_CROP_IMAGE_WIDTH;
                exportedHeight = DEFAULT_EXPECTED_CROP_IMAGE_HEIGHT;
              } else {
                exportedWidth = DEFAULT_EXPECTED_CROP_IMAGE_HEIGHT;
                exportedHeight = DEFAULT_EXPECTED_CROP_IMAGE_WIDTH;
              }
            }
          } else {
            Methods.showToast("CropImageActivity:: processExifTransform failed, bitmap is null", false, true);
            Log.i("CropImageActivity", "processExifTransform failed, bitmap is null");
          }

          break;
        } else {
          Methods.showToast("CropImageActivity:: decode from file failed, bitmap is null", false, true);
          Log.i("CropImageActivity", "decode from file failed, bitmap is null");
        }
      } catch (OutOfMemoryError err) {
        // 内存不足时再尝试解码
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void getArgs(Intent intent) {
    imgUri = intent.getParcelableExtra(EXTRA_IMAGE_URI);
    isSquareRect = intent.getBooleanExtra("is_square_rect", false);
    isCircle = intent.getBooleanExtra("is_circle", false);

    // finish() only schedules closing, so onCreate still goes on to initWidget after this.
    if (imgUri == null) {
      finish();
    }
  }

  /**
   * Sets no mode flags, so the frame follows the image's orientation ratio, and the result comes
   * back under REQUEST_CROP_IMAGE.
   */
  public static void show(Activity act, Uri imgPath) {
    Intent intent = new Intent(act, CropImageActivity.class);
    intent.putExtra(EXTRA_IMAGE_URI, imgPath);
    act.startActivityForResult(intent, REQUEST_CROP_IMAGE);
  }

  /**
   * Opens in square mode from a support fragment, so the result reaches that fragment's
   * onActivityResult under REQUEST_CROP_IMAGE.
   */
  public static void showForPublish(Fragment fragment, Uri imgPath) {
    Intent intent = new Intent(fragment.getActivity(), CropImageActivity.class);
    intent.putExtra(EXTRA_IMAGE_URI, imgPath);
    intent.putExtra("is_square_rect", true);
    intent.putExtra("is_circle", false);
    fragment.startActivityForResult(intent, REQUEST_CROP_IMAGE);
  }

  public static void show(Activity act, Uri imgPath, boolean isSquareRect,
                          boolean isCircle, int request) {
    Intent intent = new Intent(act, CropImageActivity.class);
    intent.putExtra(EXTRA_IMAGE_URI, imgPath);
    intent.putExtra("is_square_rect", isSquareRect);
    intent.putExtra("is_circle", isCircle);
    act.startActivityForResult(intent, request);
  }

  public static void show(Fragment fragment, Uri imgPath, boolean isSquareRect,
                          boolean isCircle, int request) {
    Intent intent = new Intent(fragment.getActivity(), CropImageActivity.class);
    intent.putExtra(EXTRA_IMAGE_URI, imgPath);
    intent.putExtra("is_square_rect", isSquareRect);
    intent.putExtra("is_circle", isCircle);
    fragment.startActivityForResult(intent, request);
  }

  public static final int REQUEST_CROP_IMAGE = 1201;

  public static void show(Activity act, Uri imgPath, int request,
                          int expectedWidth) {
    Intent intent = new Intent(act, CropImageActivity.class);
    intent.putExtra(EXTRA_IMAGE_URI, imgPath);
    // Widths under 100 fall back to 640, so a requested 50 becomes 640; cropImage uses this extra
    // as the saved width.
    if (expectedWidth < 100) {
      expectedWidth = DEFAULT_EXPECTED_CROP_IMAGE_WIDTH;
    }

    intent.putExtra(EXTRA_EXPECTED_CROP_IMAGE_WIDTH, expectedWidth);
    act.startActivityForResult(intent, request);
  }

  /**
   * Cancel closes without setting a result; commit runs cropImage, which closes the activity only
   * after a successful save.
   */
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.crop_cancel:
          finish();
          break;
        case R.id.crop_commit:
          cropImage();
          break;
        default:
          break;
      }
    }
  };

  private void cropImage() {
    String file = Methods.getCacheDirs("UploadImage") + "/" + "crop_" + System.currentTimeMillis()+".jpg";
    // The activity closes with RESULT_OK only when the save succeeds; otherwise it stays open. A
    // width the caller asked for is the saved width; the frame keeps the ratio set in genBitmap.
    if (preview.saveImage(file, getIntent().getIntExtra(EXTRA_EXPECTED_CROP_IMAGE_WIDTH, exportedWidth))) {
      final Intent intent = new Intent();
      // Uri.fromFile gives a file Uri for the cache path, the same form this activity reads back
      // through getPath.
      intent.putExtra(EXTRA_IMAGE_URI, Uri.fromFile(new File(file)));
      setResult(Activity.RESULT_OK, intent);

      finish();
    }
  }
}
