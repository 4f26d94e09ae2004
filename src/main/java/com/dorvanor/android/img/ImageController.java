/*
 * Singleton for the whole process that works out the effective image display mode from a stored
 * mode and the current network type, and rewrites image URLs between size variants. Building the
 * instance reads the stored mode, samples the network and registers a connectivity receiver, whose
 * broadcasts sample the network again. In auto mode, Wi-Fi, 4G and 3G map to the big mode and 2G
 * maps to small. With no network, it falls back to the last effective mode. The URL helpers look
 * for a "p/<whitelist entry>_" segment, and the whitelist orders sizes from largest to smallest.
 */
package com.dorvanor.android.img;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.util.Log;

import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.SettingManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImageController {

    /**
     * 无图模式
     */
    public static final int IMAGE_MODE_NO = 1;

    /**
     * 小图模式
     */
    public static final int IMAGE_MODE_SMALL = 2;

    /**
     * 大图模式
     */
    public static final int IMAGE_MODE_BIG = 3;

    /**
     * 自动模式
     */
    public static final int IMAGE_MODE_AUTO = 4;

    /**
     * Wifi
     */
    public static final int NET_STATE_WIFI = 1;

    /**
     * 2G
     */
    public static final int NET_STATE_2G = 2;

    /**
     * 3G
     */
    public static final int NET_STATE_3G = 3;

    /**
     * 4G
     */
    public static final int NET_STATE_4G = 4;

    /**
     * 无网络
     */
    public static final int NET_STATE_UNAVAILABLE = 0;

    /**
     * 大图图片的最大宽度
     */
    public static final int BIG_IMAGE_MAX_WIDTH = 480;

    /**
     * 缩略图宽度
     */
    public static final int SMALL_IMAGE_MAX_WIDTH = BIG_IMAGE_MAX_WIDTH / 2;

    /**
     * These widths are in the same order as the w480, w240, w150 and w100 entries in WHITELIST.
     */
    private static final int[] SIZES = { 480, 240, 150, 100 };

    // 截图宽度参数
    private static final int CROP_WIDTH[] = { 506, 300, 480, 144, 300, 90, 240, 72 };

    // 截图高度参数
    private static final int CROP_HEIGHT[] = { 506, 300, 144, 480, 90, 300, 72, 240 };

    // 白名单的截图参数
    private static final String[] CROP_WHITELIST = { "m3w506h506q90lt", "m3w300h300q70lt", "m3w480h144q85lt",
            "m3w144h480q85lt", "m3w300h90q85lt", "m3w90h300q85lt", "m3w240h72q85lt", "m3w72h240q85lt", };

    /**
     * The order runs from largest to smallest. getUrlsOfBiggerImages treats every entry before a
     * URL's own entry as a bigger variant.
     */
    private static final String[] WHITELIST = { "m2w480hq85lt",
            "m2w240hq85lt",
            "m2w150hq85lt",
            "m2w100hq80lt",};

    private static ImageController sInstance;

    /**
     * 自动模式下图片模式变化的监听器
     */
    public interface ModeAutoChangeListener {
        public void onChange();
    }

    /**
     * 当前网络情况，初始值为-1
     */
    private int mCurrentNetworkState = -1;

    /**
     * 当前图片显示模式，上一次图片显示模式，初始值为-1
     */
    private int mCurrentImageMode = -1;
    /**
     * Holds the effective mode from the last synced getImageMode call, and is -1 until one is
     * computed. In auto mode it is the fallback when there is no network.
     */
    private int mLastImageMode = -1;

    private WeakReference<ModeAutoChangeListener> mModeChangeListener;

    private ConnectivityManager mConnectivityManager;

    /**
     * 无参数的构造函数
     */
    private ImageController() {
        // The stored mode is read before the network refresh, so the refresh works out the auto
        // mode against the real setting.
        mConnectivityManager = (ConnectivityManager) TTApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mCurrentImageMode = getImageModeFromSetting();
        refreshCurrentNetworkState();
        registerReceiver(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * 获得单例
     * 
     * @return 单例
     */
    public static synchronized ImageController getInstance() {
        // Being synchronized means concurrent first calls still create only one instance.
        if (sInstance == null) {
            sInstance = new ImageController();
        }
        return sInstance;
    }

    /**
     * 设置监听器（当前不保存监听器）
     * 
     * @param listener 监听器
     */
    public void setModeAutoChangeListener(ModeAutoChangeListener listener) {
    }

    /**
     * 移除监听器
     * 
     * @param listener
     */
    public void removeModeAutoChangeListener(ModeAutoChangeListener listener) {
        if (listener == mModeChangeListener) {
            mModeChangeListener = null;
        }
    }

    /**
     * 通知状态变化
     */
    void notifyModeAutoChanged() {
        // Both checks are needed: no listener may be held, or the weakly held one may already be
        // collected.
        if (mModeChangeListener != null) {
            if (mModeChangeListener.get() != null) {
                mModeChangeListener.get().onChange();
            }
        }
    }

    /**
     * 获得当前的图片显示模式
     * 
     * @return
     */
    public int getImageMode() {
        return getImageMode(true);
    }

    /**
     * 获得当前的图片显示模式
     * 
     * @param sync 是否将结果记为上一次的图片模式
     * @return
     */
    private int getImageMode(boolean sync) {
        int mode = -1;
        // For example, auto mode on 2G gives IMAGE_MODE_SMALL. Auto mode with no network, the
        // first time through, gives the stored last mode, or IMAGE_MODE_SMALL if the stored value
        // is -1.
        if (getCurrentImageMode() == IMAGE_MODE_AUTO) {
            if ((getCurrentNetworkState() == NET_STATE_WIFI) || (getCurrentNetworkState() == NET_STATE_4G) || (getCurrentNetworkState() == NET_STATE_3G)) {
                mode = IMAGE_MODE_BIG;
            } else if (getCurrentNetworkState() == NET_STATE_2G) {
                mode = IMAGE_MODE_SMALL;
            } else if (mLastImageMode == -1) {
                // getNetworkState <= 0
                mLastImageMode = SettingManager.getInstance().getLastImageMode();
                if (mLastImageMode == -1) {
                    mLastImageMode = IMAGE_MODE_SMALL;
                }
                mode = mLastImageMode;
            } else {
                mode = mLastImageMode;
            }
        } else {
            mode = getCurrentImageMode();
        }
        // refreshCurrentNetworkState passes false so that mLastImageMode still holds the previous
        // effective mode to compare against.
        if (sync) {
            mLastImageMode = mode;
        }
        return mode;
    }

    /**
     * 设置图片模式
     * 
     * @param mode 图片模式
     */
    public void setCurrentImageMode(int mode) {
        mCurrentImageMode = mode;
    }

    /**
     * 获取图片模式
     * 
     * @return 返回图片模式
     */
    public int getCurrentImageMode() {
        return mCurrentImageMode;
    }

    /**
     * 更新当前的网络连接状态
     */
    private void refreshCurrentNetworkState() {
        Log.d("rr", "refresh network...");

        // 获取当前的网络
        mCurrentNetworkState = getNetworkState();
        Log.d("rr", "mCurrentNetWorkState: " + mCurrentNetworkState);

        // Computed without syncing, so a mode change is seen as the difference from
        // mLastImageMode. That field is not updated here, only on the next getImageMode() call.
        int currentImageMode = getImageMode(false);
        Log.d("rr", "current imagemode: " + currentImageMode);
        Log.d("rr", "last imagemode: " + mLastImageMode);

        // Notifies only once an effective mode has been recorded, it differs from the new one, and
        // the stored mode is auto.
        if (mLastImageMode != -1 && mLastImageMode != currentImageMode) {
            if (getCurrentImageMode() == IMAGE_MODE_AUTO) {
                notifyModeAutoChanged();
            }
        }
    }

    /**
     * 获得当前网络的链接状态
     * 
     * @return 当前的网络
     */
    private int getCurrentNetworkState() {
        return mCurrentNetworkState;
    }

    /**
     * 从本地获得图片的显示模式
     * 
     * @return 图片的显示模式
     */
    private int getImageModeFromSetting() {
        return SettingManager.getInstance().getFeedImageMode();
    }

    /**
     * 获得当前网络状态
     * 
     * @return 网络状态码
     */
    public int getNetworkState() {
        // The checks run in priority order, Wi-Fi, then 4G, 3G and 2G, and the first match wins.
        // If none match, the state is NET_STATE_UNAVAILABLE (0).
        return Methods.checkIsWifi(TTApplication.getContext()) ? NET_STATE_WIFI : Methods.checkIs4G(TTApplication.getContext()) ? NET_STATE_4G : Methods.checkIs3G(TTApplication
                .getContext()) ? NET_STATE_3G : Methods.checkIs2G(TTApplication.getContext()) ? NET_STATE_2G : NET_STATE_UNAVAILABLE;
    }

    /**
     * For example, a URL containing "p/m2w150hq85lt_" has index 2 and yields two URLs, with
     * m2w480hq85lt and m2w240hq85lt swapped in. The largest variant (index 0) yields an empty
     * list, and a URL with no recognised entry yields null.
     */
    public List<String> getUrlsOfBiggerImages(String url) {
        List<String> urls = new ArrayList<String>();
        int index = getIndexFromUrl(url);
        if (index == -1) {
            urls = null;
        } else {
            for (int i = 0; i < index; i++) {
                urls.add(url.replace(WHITELIST[index], WHITELIST[i]));
            }
        }
        return urls;
    }

    public String getOriginUrl(String url) {
        String result = null;
        int index = getIndexFromUrl(url);
        if (index == -1) {
            result = url;
        } else {
            // The whole segment, including "p/" and the trailing underscore, is removed. For
            // example, ".../p/m2w240hq85lt_abc.gif.jpg" becomes ".../abc.gif.jpg" and then
            // ".../abc.gif".
            result = url.replace("p/" + WHITELIST[index] + "_", "");
            if (result.endsWith(".gif.jpg")) {
                // 处理gif的情况
                result = result.replace(".gif.jpg", ".gif");
            }
        }
        return result;
    }

    /**
     * The match needs the exact "p/<entry>_" form, and the first entry found in whitelist order
     * wins.
     */
    private int getIndexFromUrl(String url) {
        int index = -1;
        int count = WHITELIST.length;
        for (int i = 0; i < count; i++) {
            if (url.contains("p/" + WHITELIST[i] + "_")) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void registerReceiver(String action) {
        Context context = TTApplication.getContext();
        IntentFilter intentFilter = new IntentFilter(action);
        context.registerReceiver(new NetworkStateReceiver(), intentFilter);
    }

    class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through getInstance, which returns the same singleton that registered this
            // receiver.
            getInstance().refreshCurrentNetworkState();
        }
    }

    /**
     * Scales uniformly by the longer side of the image, then centres horizontally when the height
     * limits the fit. For example, an image of 100x200 in a 400x400 bitmap scales by 2 to a width
     * of 200, and widthRatio 4 > heightRatio 2, so it shifts right by (400 - 200) / 2 = 100. An
     * image of 200x100 scales by 2 to 400x200, and since widthRatio 2 < heightRatio 4 it is not
     * shifted.
     */
    public Matrix getScaleMatrix(float imgWidth, float imgHeight, float bmpWidth, float bmpHeight) {
        Matrix matrix = null;
        float scaleWidth = 0;
        float scaleHeight = 0;
        int displayWidth = 0;
        if (imgWidth > imgHeight) {
            scaleWidth = bmpWidth / imgWidth;
            scaleHeight = scaleWidth;
        } else {
            scaleHeight = bmpHeight / imgHeight;
            scaleWidth = scaleHeight;
        }
        displayWidth = (int) (scaleWidth * imgWidth);
        matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight, 0, 0);
        float widthRatio = bmpWidth / imgWidth;
        float heightRatio = bmpHeight / imgHeight;
        // 按高度缩放时水平居中
        if (widthRatio > heightRatio) {
            matrix.postTranslate((bmpWidth - displayWidth) / 2, 0);
        }
        return matrix;
    }

    /**
     * Goes through getImageMode(), so as a side effect it also records the result as the last
     * effective mode.
     */
    public boolean isNoImage() {
        return getImageMode() == IMAGE_MODE_NO;
    }
}
