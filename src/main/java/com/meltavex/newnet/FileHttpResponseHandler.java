package com.meltavex.newnet;

import com.meltavex.newnet.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Saves the response body to the file named by the request's downloadFile path and hands that
 * file to onSuccess. The other callbacks do nothing unless overridden.
 */
public abstract class FileHttpResponseHandler extends HttpResponseHandler<File> {

    /**
     * Only a 2xx body is written, replacing any old file; progress is reported per 1 KB chunk.
     * Gives null, and removes the partial file, when writing fails.
     */
    @Override
    protected File parseResponse(int statusCode, HttpEntity entity) {
        if (entity == null) {
            return null;
        }
        String savePath = null;
        if (this.requestWrapper != null) {
            RequestParams params = this.requestWrapper.getRequestParams();
            if (params != null) {
                savePath = params.getDownloadFilePath();
            }
        }
        // Without a save path, or with a status of 300 or above, the body is drained so the
        // connection can be reused, and nothing is written.
        if (savePath == null || statusCode >= 300) {
            try {
                EntityUtils.consume(entity);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        File file = new File(savePath);
        File result = null;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            out = new FileOutputStream(file);
            in = entity.getContent();
            // ContentLength 可能为0或未知(-1)，此时进度百分比报0
            long totalLength = entity.getContentLength();
            byte[] buffer = new byte[1024];
            int len;
            int totalReadLength = 0;
            while ((len = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, len);
                totalReadLength += len;
                // Float math avoids int overflow of totalReadLength * 100 past about 21 MB.
                // Example: totalLength 2048, after the first 1024-byte chunk, percent is 50.
                int percent = totalLength > 0 ? (int) (totalReadLength * 100f / totalLength) : 0;
                sendProgressMessage(percent, totalReadLength);
            }
            result = file;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close counts as a failed write, so the file is removed below.
                result = null;
            }
        }
        if (result == null) {
            // Also reached after a read error partway through, so no partial file is left behind.
            file.delete();
        }
        return result;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(int percent, int byteCount) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onFailure(Throwable error) {
    }
}
