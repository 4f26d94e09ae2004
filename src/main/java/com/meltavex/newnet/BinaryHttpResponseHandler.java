package com.meltavex.newnet;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Reads the whole response body into a byte array. Only the result callbacks are left to the
 * subclass; the others do nothing.
 */
public abstract class BinaryHttpResponseHandler extends HttpResponseHandler<byte[]> {

    /**
     * A gzip decode error is not caught here, so it reaches the retry loop.
     */
    @Override
    protected byte[] parseResponse(int statusCode, HttpEntity entity) {
        byte[] result = null;
        if (entity != null) {
            try {
                // A read IOException is printed and swallowed, so it gives null, the same as a
                // missing entity.
                result = EntityUtils.toByteArray(entity);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onProgress(int percent, int byteCount) {
    }

    @Override
    public void onFailure(Throwable error) {
    }
}
