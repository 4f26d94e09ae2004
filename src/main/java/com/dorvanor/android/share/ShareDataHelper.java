/*
 * Loads share texts as JSON, preferring a cached file in the shareData dir and falling back to a
 * bundled asset, and can replace that cache. getShareData parses the top-level "data" object into
 * ShareInfoData through parseShareInfoData. updateShareData writes through a temp file and records
 * the new version only when the copy succeeds. The single instance is created lazily by the holder
 * class.
 */
package com.dorvanor.android.share;

import android.text.TextUtils;

import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.SettingManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShareDataHelper {
    public static final String SHARE_TYPE = "shareTemplet";
    private static final String FILE_NAME = "shareData";

    private ShareDataHelper() {
    }

    public static ShareDataHelper getInstance() {
        return ShareDataHelperHolder.INSTANCE;
    }

    private ShareInfoData parseShareInfoData(JsonObject object) {
        ShareInfoData shareInfoData = new ShareInfoData();
        // A missing "data" object yields an empty ShareInfoData rather than null.
        JsonObject data = object.getJsonObject("data");
        if (data != null) {
            shareInfoData.parseInfo(data);
        }
        return shareInfoData;
    }

    public ShareInfoData getShareData() {
        try {
            // loadFile returns an empty string for a missing or unreadable file; that case, a
            // parse returning null, and an IOException all drop through to the asset.
            String data = loadFile(FILE_NAME);
            if (!TextUtils.isEmpty(data)) {
                JsonObject object = JsonObject.parseObject(data);
                if (object != null) {
                    return parseShareInfoData(object);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            String data = loadAsset("defaultshareData");
            if (!TextUtils.isEmpty(data)) {
                JsonObject object = JsonObject.parseObject(data);
                if (object != null) {
                    return parseShareInfoData(object);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null only when neither source yields a parsable object.
        return null;
    }

    private static String loadAsset(String file) throws IOException {
        byte[] buffer = new byte[1024];
        InputStream input = TTApplication.getContext().getAssets().open(file);
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        int size;

        try {
            // Copies in 1024-byte chunks until read returns -1; all bytes are decoded as UTF-8 at
            // once, so multibyte characters split across chunks stay intact.
            while ((size = input.read(buffer)) >= 0) {
                output.write(buffer, 0, size);
            }
            return new String(output.toByteArray(), "UTF-8");
        } finally {
            Methods.closeQuietly(input);
        }
    }

    private static String loadFile(String name) throws IOException {
        String dir = Methods.getFileDirs("shareData");
        File file = new File(dir + "/" + name);
        if (!file.exists() || !file.canRead()) {
            return "";
        }

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        InputStream input = null;
        int size;
        try {
            input = new FileInputStream(file);
            while ((size = input.read(buffer)) >= 0) {
                output.write(buffer, 0, size);
            }
            return new String(output.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw e;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void updateShareData(String result, int newVersion) throws IOException {
        String dir = Methods.getFileDirs("shareData");
        String tempFileName = dir + "/" + FILE_NAME + ".tmp";
        String fileName = dir + "/" + FILE_NAME;

        Methods.deleteFile(tempFileName);

        // The content goes to a temp file first; the target is then deleted and replaced by
        // copying the temp file.
        OutputStream output = new FileOutputStream(tempFileName);
        output.write(result.getBytes("UTF-8"));
        output.close();

        Methods.deleteFile(fileName);

        // The stored version for SHARE_TYPE is updated only when the copy succeeds; a failed copy
        // leaves the earlier version recorded.
        if (Methods.copyFile(tempFileName, fileName, true)) {
            SettingManager.getInstance().setDataVersion(SHARE_TYPE, newVersion);
        }

        Methods.deleteFile(tempFileName);
    }

    /**
     * Class initialization creates INSTANCE on the first getInstance call, and class loading makes
     * that creation thread-safe.
     */
    private static class ShareDataHelperHolder {
        private static final ShareDataHelper INSTANCE = new ShareDataHelper();
    }
}
