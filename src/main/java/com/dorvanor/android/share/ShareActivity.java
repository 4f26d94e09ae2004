/*
 * Shows the share popup and turns a ShareModel supplied through static setters into Share objects,
 * which ShareManager sends to the chosen client. Callers must set sShareModel, mActivity and
 * mShareHandler through the static setters before the popup opens, because every click handler
 * reads them. Each button builds its Share, forwards it with the result handler, then blocks
 * further clicks for 500 ms; every path except the Sina one closes the popup at once. The Sina
 * path keeps the activity alive so it can receive the client's result as a ShareSinaEvent over
 * EventBus. It retries after a delay when the error text reports failed authorization, and
 * finishes on a not-installed broadcast or on the final response.
 */
package com.dorvanor.android.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.base.BaseActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.net.http.HttpProviderWrapper;
import com.dorvanor.android.utils.Md5;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.Variables;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ShareActivity extends BaseActivity {

    /**
     * Activity passed to ShareManager and used for resources and the clipboard; it comes from
     * setActivity, not from this instance.
     */
    private static Activity mActivity = null;

    @InjectView(R.id.wx_layout)
    ImageView wxLayout;

    @InjectView(R.id.wf_layout)
    ImageView wfLayout;

    @InjectView(R.id.renren_layout)
    ImageView renrenLayout;

    @InjectView(R.id.copy_layout)
    ImageView copyLayout;

    @InjectView(R.id.sina_layout)
    ImageView sinaLayout;

    @InjectView(R.id.share_layout)
    LinearLayout mShareLayout;

    /**
     * Set by the Sina button; while it is true and no retry is pending, returning to this activity
     * finishes it, and back() skips the hide animation.
     */
    private boolean isShareToSina;
    /**
     * Set when the Sina response reports an authorization failure, so that onResume keeps the
     * popup open for the delayed retry.
     */
    private boolean retryShareToSina;

    public static final String needToBeReplacedStr = "$RRQX$";

    /**
     * Share texts for each target, read by every build method; it stays null until setShareModel
     * is called.
     */
    private static ShareModel sShareModel;
    /**
     * Receives ShareManager result codes; it holds either a handler supplied by the caller or
     * defaultShareHandler.
     */
    public static Handler mShareHandler;

    /**
     * Broadcast action this popup listens for during a Sina share; receiving it closes the popup.
     */
    public static final String WEIBO_NOT_INSTALL_ACTION = "com.meltavex.teach.android.WEIBONOTINSTALLED";

    /**
     * Bitmap shared by all three Share objects; each build either overwrites it or reuses it, and
     * recycleBitmap frees it on destroy.
     */
    private Bitmap icon = null;

    private Share mSinaShare = null;
    private Share mOtherShare = null;
    private Share mWxFriendShare = null;

    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_popup);

        ButterKnife.inject(this);
        // Attaches the hidden loading overlay to the window's root view; registering with EventBus
        // lets onEventMainThread receive Sina results.
        this.initProgressBar((ViewGroup) this.getWindow().getDecorView()
                .getRootView());
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back here after a Sina share means the client has returned, so the popup closes
        // unless an authorization retry is under way.
        if (isShareToSina && !retryShareToSina) {
            finish();
        }

        // 根据sdk来判断是否安装相关不同的应用
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        // Buttons for clients that are not installed are disabled; nothing in this activity
        // enables them again.
        if (!api.isWXAppInstalled()) {
            wxLayout.setEnabled(false);
            wfLayout.setEnabled(false);
        }

        IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");

        if(!weiboShareAPI.isWeiboAppInstalled()){
            sinaLayout.setEnabled(false);
        }

        // Whether the renrenLayout button stays enabled depends on the package checked here being
        // present.
        if (!Methods.checkApkExist(this, "com.meltavex.mobile.android")) {
            renrenLayout.setEnabled(false);
        }
    }

    @OnClick({R.id.cancel_button, R.id.background_layout})
    void cancelShare() {
        back();
    }

    private void back() {
        // Plain dismissals play the hide animation; after a Sina share the activity finishes
        // without it.
        if (!this.isShareToSina && !retryShareToSina) {
            finishSelf();
        } else {
            finish();
        }
    }

    private void finishSelf() {
        finish();
        overridePendingTransition(0, R.anim.share_pop_window_hide);
    }

    @OnClick(R.id.sina_layout)
    void shareToSina() {
        // mIsBtnEnable debounces clicks: setNoEnable clears it for 500 ms, so a double tap shares
        // only once.
        if(mIsBtnEnable)
        {
            isShareToSina = true;
            //增加先创建在使用
            createSinaShare();
            // A null image means neither the cached file nor the launcher resource decoded; the
            // popup then closes with an error instead of sharing.
            if (mSinaShare.imageData != null) {
                // Registered before sharing so that a not-installed broadcast sent during the
                // share can close the popup; onDestroy unregisters it.
                mReceiver = new weiboNotInstalledReceiver();
                registerReceiver(mReceiver, new IntentFilter(WEIBO_NOT_INSTALL_ACTION));
                ShareManager.getInstance().shareMessageToClient(mActivity, mSinaShare, mShareHandler);
            } else {
                Methods.showErrorMessage("保存图片失败，请检查SD卡是否已满");
                this.finish();
            }
            // The Sina path does not finish after a successful hand-off: the activity waits for
            // the client's result, which arrives through onEventMainThread.
            overridePendingTransition(0, R.anim.share_pop_window_hide);
            setNoEnable();
        }
    }

    @OnClick(R.id.wf_layout)
    void shareToWf() {
        if(mIsBtnEnable)
        {
            isShareToSina = false;
            // Builds from the mWxFriendShareInfo texts, kept in their own Share object, rather
            // than from mNormalShareInfo.
            createWFShare(Variables.AccessTokenType.WEIXIN, ShareManager.ShareType.TO_ALL_FRIENDS);
            if (mWxFriendShare.imageData != null) {
                ShareManager.getInstance().shareMessageToClient(mActivity, mWxFriendShare, mShareHandler);
            } else {
                Methods.showErrorMessage("保存图片失败，请检查SD卡是否已满");
            }
            this.finishSelf();
            setNoEnable();
        }
    }

    @OnClick(R.id.copy_layout)
    void copyLink() {
        if(mIsBtnEnable)
        {
            // An empty gotoUrl copies nothing and shows no toast, but the popup still closes.
            if (!TextUtils.isEmpty(sShareModel.mNormalShareInfo.gotoUrl)) {
                ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(sShareModel.mNormalShareInfo.gotoUrl);
                Methods.showToast("复制成功");
            }

            this.finishSelf();
            setNoEnable();
        }
    }

    @OnClick(R.id.renren_layout)
    void shareToRenren() {
        if(mIsBtnEnable)
        {
            isShareToSina = false;
            // renrenLayout and wxLayout share mOtherShare and differ only in token and ShareType;
            // wxLayout uses TO_CONTACT.
            createShare(Variables.AccessTokenType.RENREN, ShareManager.ShareType.TO_ALL_FRIENDS);
            if (mOtherShare.imageData != null) {
                ShareManager.getInstance().shareMessageToClient(mActivity, mOtherShare, mShareHandler);
            } else {
                Methods.showErrorMessage("保存图片失败，请检查SD卡是否已满");
            }
            this.finishSelf();
            setNoEnable();
        }
    }

    @OnClick(R.id.wx_layout)
    void shareToWx() {
        if(mIsBtnEnable)
        {
            isShareToSina = false;
            createShare(Variables.AccessTokenType.WEIXIN, ShareManager.ShareType.TO_CONTACT);
            if (mOtherShare.imageData != null) {
                ShareManager.getInstance().shareMessageToClient(mActivity, mOtherShare, mShareHandler);
            } else {
                Methods.showErrorMessage("保存图片失败，请检查SD卡是否已满");
            }
            this.finishSelf();
            setNoEnable();
        }
    }

    private boolean mIsBtnEnable = true;

    /**
     * Clicks are enabled again 500 ms later by a callback posted to the application handler, so it
     * still runs after finish().
     */
    private void setNoEnable() {
        mIsBtnEnable = false;
        TTApplication.getApplicationHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsBtnEnable = true;
            }
        }, 500);
    }

    /**
     * These static setters must run before the activity starts; their values persist across popup
     * instances until they are replaced.
     */
    public static void setShareModel(ShareModel shareModel) {
        sShareModel = shareModel;
    }

    public static void setShareHandler(Handler shareHandler) {
        mShareHandler = shareHandler;
    }

    /**
     * Switches back to the built-in handler that shows a message for each result.
     */
    public static void setDefaultShareHandler() {
        mShareHandler = defaultShareHandler;
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    @SuppressLint("HandlerLeak")
    private static Handler defaultShareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Context context = TTApplication.getContext();
                switch (msg.what) {
                    case ShareManager.RESULT_SUCCESS:
                        Methods.showErrorMessage(context.getResources()
                                .getString(R.string.share_success));
                        break;

                    case ShareManager.RESULT_FAIL:
                        Methods.showErrorMessage(context.getResources()
                                .getString(R.string.share_fail));
                        break;

                    case ShareManager.RESULT_CANCEL:
                        Methods.showErrorMessage(context.getResources()
                                .getString(R.string.share_cancel));
                        break;

                    case ShareManager.RESULT_RENREN_NOT_INSTALLED:
                        Methods.showErrorMessage(context.getResources()
                                .getString(R.string.renn_need_download));
                        break;

                    case ShareManager.RESULT_WEIBO_NOT_INSTALLED:
                        Methods.showErrorMessage(context.getResources()
                                .getString(R.string.weibo_need_download));
                        break;

                    case ShareManager.RESULT_WEIXIN_NOT_INSTALLED:
                        Methods.showErrorMessage(context.getResources()
                                .getString(R.string.weixin_need_download));
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Recycles the shared icon if it is live; a null or recycled icon is left alone, and the next
     * build decodes a fresh one.
     */
    public void recycleBitmap() {
        if (icon != null && !icon.isRecycled()) {
            icon.recycle();
            icon = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after a Sina click that had an image, hence the null check.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        recycleBitmap();
    }

    @Override
    public void onBackPressed() {
        back();
    }



    /**
     * Fills mOtherShare from mNormalShareInfo; the object is created once and overwritten on every
     * call.
     */
    private void createShare(Variables.AccessTokenType token, ShareManager.ShareType shareType) {
        if (mOtherShare == null) {
            mOtherShare = new Share();
        }
        mOtherShare.title = sShareModel.mNormalShareInfo.title;
        mOtherShare.description = sShareModel.mNormalShareInfo.content;
        mOtherShare.linkUrl = sShareModel.mNormalShareInfo.gotoUrl;
        // An image URL selects the cached file for that URL; with no URL the default icon path is
        // taken.
        if (!TextUtils.isEmpty(sShareModel.mNormalShareInfo.imageUrl)) {
            setShareIcon(sShareModel.mNormalShareInfo.imageUrl);
        } else {
            setDefaultShareIcon();
        }
        // imageData refers to the same bitmap as icon, so recycleBitmap also invalidates this
        // Share's image.
        mOtherShare.imageData = icon;
        mOtherShare.targetType = token;
        mOtherShare.shareType = shareType;

    }

    private void createWFShare(Variables.AccessTokenType token, ShareManager.ShareType shareType) {
        if (mWxFriendShare == null) {
            mWxFriendShare = new Share();
        }
        mWxFriendShare.title = sShareModel.mWxFriendShareInfo.title;
        mWxFriendShare.description = sShareModel.mWxFriendShareInfo.content;
        mWxFriendShare.linkUrl = sShareModel.mWxFriendShareInfo.gotoUrl;
        if (!TextUtils.isEmpty(sShareModel.mWxFriendShareInfo.imageUrl)) {
            setShareIcon(sShareModel.mWxFriendShareInfo.imageUrl);
        } else {
            setDefaultShareIcon();
        }
        mWxFriendShare.imageData = icon;
        mWxFriendShare.targetType = token;
        mWxFriendShare.shareType = shareType;
    }

    private void createSinaShare() {
        if (mSinaShare == null) {
            mSinaShare = new Share();
        }
        // The title is always blank for this target; only content, link and image come from
        // mWeiboShareInfo, and the target and audience are fixed.
        mSinaShare.title = "";
        mSinaShare.description = sShareModel.mWeiboShareInfo.content;
        mSinaShare.linkUrl = sShareModel.mWeiboShareInfo.gotoUrl;
        if (!TextUtils.isEmpty(sShareModel.mWeiboShareInfo.imageUrl)) {
            setShareIcon(sShareModel.mWeiboShareInfo.imageUrl);
        } else {
            setDefaultShareIcon();
        }
        mSinaShare.imageData = icon;
        mSinaShare.targetType = Variables.AccessTokenType.SINA;
        mSinaShare.shareType = ShareManager.ShareType.TO_ALL_FRIENDS;
    }

    private void setDefaultShareIcon() {
        // Decodes the launcher icon only when icon is null or recycled; otherwise whatever bitmap
        // icon already holds, possibly a cached image from an earlier build, is kept.
        if (icon == null || icon.isRecycled()) {
            icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.app_launcher);
        }
    }

    private void setShareIcon(String url) {
        // The cache file is named by the Md5 of the URL inside the shareImage dir, so the same URL
        // always maps to the same file.
        String iconFileName = Methods.getFileDirs("shareImage")
                + "/" + Md5.toMD5(url) + ".jpg";
        // A file of 1024 bytes or less counts as absent and falls back to the default icon.
        if (ShareActivity.fileExists(iconFileName)) {
            icon = BitmapFactory.decodeFile(iconFileName);
        } else {
            setDefaultShareIcon();
        }
    }

    public static boolean fileExists(String fileName) {
        File file = new File(fileName);
        // For example, a 1024-byte file returns false and a 1025-byte file returns true;
        // directories and missing paths return false.
        if (file.exists() && file.isFile() && file.length() > 1024) {
            return true;
        }
        return false;
    }

    private weiboNotInstalledReceiver mReceiver = null;

    /**
     * Creates the dialog lazily once and then reuses it; exceptions from show are printed, not
     * thrown.
     */
    protected void showProgressDialog()
    {
        try
        {
            if (mProgressDialog == null)
            {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setTitle(getResources().getString(R.string.login_waiting));
                mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
                mProgressDialog.setMessage(getResources().getString(R.string.share_waitting));
            }
            mProgressDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows the waiting dialog and resends the same mSinaShare 2000 ms later on the application
     * handler; onResponse dismisses the dialog when the next result arrives.
     */
    private void retryShare()
    {
        showProgressDialog();
        TTApplication.getApplicationHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShareManager.getInstance().shareMessageToClient(mActivity, mSinaShare, mShareHandler);
            }
        }, 2000);
    }

    /*-------------------------------------- 内部类 --------------------------------------*/

    private class weiboNotInstalledReceiver extends BroadcastReceiver
    {
        /**
         * Finishing is skipped if the activity is already closing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ShareActivity.this.isFinishing() == false) {
                ShareActivity.this.finish();
            }
        }
    }


    /**
     * EventBus calls this on the main thread for each posted ShareSinaEvent; only mOperate 1 is
     * handled as a share response.
     */
    public void onEventMainThread(ShareSinaEvent event)
    {
        if (event.mOperate == 1)
        {
            onResponse(event.baseResp);
        }
    }

    /**
     * onResponse
     *
     * 分享返回后处理回调
     */
    public void onResponse(BaseResponse baseResp)
    {
        dismissProgressDialog();

        // An errMsg containing both "auth" and "faild" triggers a retry instead of a report;
        // retryShareToSina keeps onResume from closing the popup in the meantime.
        if (baseResp.errMsg.contains("auth") && baseResp.errMsg.contains("faild"))
        {
            // 授权失败时重新分享到微博
            retryShareToSina = true;
            retryShare();
        }
        else
        {
            if (mShareHandler != null)
            {
                // errCode 0, 1 and 2 become success, cancel and fail; any other code sends
                // nothing, but the popup still finishes.
                switch (baseResp.errCode)
                {
                    case 0:
                        mShareHandler.obtainMessage(ShareManager.RESULT_SUCCESS).sendToTarget();
                        break;
                    case 1:
                        mShareHandler.obtainMessage(ShareManager.RESULT_CANCEL).sendToTarget();
                        break;
                    case 2:
                        mShareHandler.obtainMessage(ShareManager.RESULT_FAIL).sendToTarget();
                        break;
                }
            }
            finish();
        }
    }


    protected ViewGroup container;
    protected View progressBarLayout;

    /**
     * Overload used by onCreate, in which the overlay takes focus and swallows touches.
     */
    public void initProgressBar(ViewGroup rootContainer) {
        initProgressBar(rootContainer, true);
    }

    public void initProgressBar(ViewGroup container, boolean focus) {
        progressBarLayout = LayoutInflater.from(this).inflate(R.layout.load_progressbar, null);
        // With focus, the overlay consumes every touch and holds key focus, so the views beneath
        // it cannot be pressed.
        if (focus) {
            progressBarLayout.setFocusable(true);
            progressBarLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            progressBarLayout.requestFocus();
        }

        // Back while the overlay is visible stops HttpProviderWrapper and hides the overlay;
        // otherwise the key is left unhandled.
        progressBarLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (isProgressBarShow()) {
                            HttpProviderWrapper.getInstance().stop();
                            dismissProgressBar();
                            handled = true;
                        }
                        break;

                    default:
                        break;
                }
                return handled;
            }
        });

        // The overlay starts hidden; showProgressBar makes it visible.
        progressBarLayout.setVisibility(View.GONE);

        this.container = container;

        // Sized from the wallpaper's desired minimum dimensions, with a rule to center it in a
        // RelativeLayout parent.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getWallpaperDesiredMinimumWidth(), getWallpaperDesiredMinimumHeight());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBarLayout.setLayoutParams(lp);

        container.addView(progressBarLayout);
    }

    public void showProgressBar() {
        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void dismissProgressBar() {
        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(View.GONE);
        }
    }

    public boolean isProgressBarShow() {
        if (isInitProgressBar()) {
            if (progressBarLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the overlay exists and a view with id load_progressbar is found in container,
     * so a removed overlay reports false even before progressBarLayout is cleared.
     */
    public boolean isInitProgressBar() {
        if (progressBarLayout != null && container.findViewById(R.id.load_progressbar) != null) {
            return true;
        } else {
            return false;
        }
    }


    /** 删除ProgressBar */
    public void deleteProgressBar() {
        // After deletion progressBarLayout is null, so show and dismiss do nothing until
        // initProgressBar runs again.
        if (isInitProgressBar()) {
            dismissProgressBar();
            container.removeView(progressBarLayout);
        }
        progressBarLayout = null;
    }
}
