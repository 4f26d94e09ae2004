/*
 * Base for response callbacks. Each lifecycle event becomes a Message code that is handled either
 * through an Android Handler bound to the constructing thread's Looper or directly on the thread
 * that sends it. sendResponseMessage can add gzip decoding, lets onAccept veto the response,
 * parses the body through the subclass and reports status codes of 300 or more as failures. The
 * state field ensures onFinish is always preceded by a success, failure or cancel callback.
 */
package com.meltavex.newnet.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltavex.newnet.HttpManager;
import com.meltavex.newnet.HttpRequestWrapper;
import com.meltavex.newnet.IRequestHost;
import com.meltavex.newnet.exception.GzipException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.HttpEntityWrapper;

public abstract class BaseHttpResponseHandler<T> {

    /**
     * Codes travel in Message.what; handleMessage must have a matching case, or a new code is
     * silently ignored.
     */
    protected static final int SUCCESS_MESSAGE = 0;
    protected static final int FAILURE_MESSAGE = 1;
    protected static final int START_MESSAGE = 2;
    protected static final int FINISH_MESSAGE = 3;
    protected static final int PROGRESS_MESSAGE = 4;
    protected static final int CANCEL_MESSAGE = 5;

    public enum ResponseState {
        INIT, START, END, FINISHED
    }

    /**
     * Non-null only when syncCallback was true and the constructing thread had a Looper. When it
     * is null, messages are handled inline on the sending thread.
     */
    private Handler handler;
    private boolean syncCallback;
    private Object extraData;
    private ResponseState state = ResponseState.INIT;

    protected HttpRequestWrapper requestWrapper;

    public BaseHttpResponseHandler() {
        this(false);
    }

    /**
     * Must run on the thread that should receive callbacks. Built on the main thread with true,
     * callbacks post there; built on a thread without a Looper, they run on the worker thread.
     */
    public BaseHttpResponseHandler(boolean syncCallback) {
        this.syncCallback = syncCallback;

        if (this.syncCallback && Looper.myLooper() != null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    BaseHttpResponseHandler.this.handleMessage(msg);
                }
            };
        }
    }

    public void setData(Object data) {
        this.extraData = data;
    }

    public Object getData() {
        return this.extraData;
    }

    /**
     * Returning false turns the response into a cancel before the body is parsed.
     */
    public boolean onAccept(int statusCode, long contentLength) {
        return true;
    }

    public abstract void onStart();

    public abstract void onFinish();

    public abstract void onCancel();

	public abstract void onProgress(int percent, int byteCount);

	/**
	 * Success overloads chain down to onSuccess(content), so subclasses override only the level
	 * whose arguments they need; failure works the same way.
	 */
	public void onSuccess(int statusCode, Header[] headers, T content) {
		onSuccess(statusCode, content);
	}

    
    public void onSuccess(int statusCode, T content) {
        onSuccess(content);
    }

    public abstract void onSuccess(T content);

	@Deprecated
    public abstract void onFailure(Throwable error);
    
    public void onFailure(Throwable error, T content ){
    	onFailure(error);
    }
    
    public HttpRequestWrapper getRequestWrapper() {
        return requestWrapper;
    }

    protected void sendSuccessMessage(int statusCode, Header[] headers,
            T responseBody) {
        // Array positions must match the unpacking in handleMessage.
        sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] {
                new Integer(statusCode), headers, responseBody }));
    }

    protected void sendFailureMessage(Throwable e, T responseBody) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e,
                responseBody }));
    }

    protected void sendStartMessage() {
        sendMessage(obtainMessage(START_MESSAGE, null));
    }

    protected void sendFinishMessage() {
        sendMessage(obtainMessage(FINISH_MESSAGE, null));
    }

    protected void sendCancelMessage() {
        sendMessage(obtainMessage(CANCEL_MESSAGE, null));
    }

    protected void sendProgressMessage(int percent, int byteCount) {
        sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[] { percent,
                byteCount }));
    }

    protected abstract T parseResponse(int statusCode, HttpEntity entity);

    protected void handleStartMessage() {
        onStart();
    }

    protected void handleProgressMessage(int percent, int byteCount) {
        onProgress(percent, byteCount);
    }

    protected void handleSuccessMessage(int statusCode, Header[] headers,
            T responseBody) {
        // END records that an outcome was delivered, which handleFinishMessage checks.
        this.state = ResponseState.END;
		onSuccess(statusCode, headers, responseBody);
    }

    protected void handleFailureMessage(Throwable e, T responseBody) {
        this.state = ResponseState.END;
        onFailure(e, responseBody);
    }

    protected void handleCancelMessage() {
        this.state = ResponseState.END;
        onCancel();
    }

    /**
     * A finish with no outcome, for example after an interrupted thread dropped its response,
     * produces onFailure(null, null) before onFinish.
     */
    protected void handleFinishMessage() {
        if (this.state != ResponseState.END) {
            handleFailureMessage(null, null);
        }
        this.state = ResponseState.FINISHED;
        onFinish();
    }

    /**
     * An interrupted thread always counts as cancelled. Otherwise the request is cancelled only
     * when a wrapper with a request host exists and that host is inactive; a missing wrapper or
     * host means not cancelled.
     */
    protected boolean isCancelled() {
        boolean result = false;

        if (!Thread.currentThread().isInterrupted()) {
            if (this.requestWrapper != null) {
                IRequestHost host = this.requestWrapper.getRequestHost();
                if (host != null) {
                    result = !host.isActive();
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The casts to T are unchecked; any code without a case falls through with no callback.
     */
    protected void handleMessage(Message msg) {
        Object[] response;
        switch (msg.what) {
        case SUCCESS_MESSAGE:
            response = (Object[]) msg.obj;
            handleSuccessMessage(((Integer) response[0]).intValue(),
                    (Header[]) response[1], (T) response[2]);
            break;
        case FAILURE_MESSAGE:
            response = (Object[]) msg.obj;
            handleFailureMessage((Throwable) response[0], (T) response[1]);
            break;
        case START_MESSAGE:
            handleStartMessage();
            break;
        case FINISH_MESSAGE:
            handleFinishMessage();
            break;
        case PROGRESS_MESSAGE:
            response = (Object[]) msg.obj;
            handleProgressMessage(((Integer) response[0]).intValue(),
                    ((Integer) response[1]).intValue());
            break;
        case CANCEL_MESSAGE:
            handleCancelMessage();
            break;
        }
    }

    protected void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            handleMessage(msg);
        }
    }

    /**
     * Without a Handler the pooled Message has no target, which is enough because it is only
     * handed to handleMessage directly.
     */
    protected Message obtainMessage(int responseMessage, Object response) {
        Message msg = null;
        if (handler != null) {
            msg = this.handler.obtainMessage(responseMessage, response);
        } else {
            msg = Message.obtain();
            msg.what = responseMessage;
            msg.obj = response;
        }
        return msg;
    }

    protected void sendResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();

        if (response != null && this.requestWrapper != null) {
        	boolean gzipEnable = this.requestWrapper.getGzipEnable();
        	if (gzipEnable
        			&& !HttpManager.getInstance().urlConnectionEnable) {
        		// The gzip wrapper is added only when a wrapper is linked, its gzip flag is on and
        		// HttpManager's urlConnectionEnable is off.
        		response.setEntity(new InflatingEntity(response.getEntity()));
        	}
        }

        int statusCode = status.getStatusCode();
        // Stays 0 without an entity. A gzip-wrapped entity reports -1, so onAccept then sees -1.
        long contentLength = 0;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
        	contentLength = entity.getContentLength();
        }
        if (!onAccept(statusCode, contentLength)) {
            sendCancelMessage();
            return;
        }
        // The body is parsed even for error statuses so failure callbacks receive it. For example,
        // 404 gives an HttpResponseException(404, reason) together with the parsed body.
        T responseBody = parseResponse(statusCode, entity);
        if (statusCode >= 300) {
            sendFailureMessage(new HttpResponseException(
                    status.getStatusCode(), status.getReasonPhrase()),
                    responseBody);
        } else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(),
					responseBody);
        }
    }
    
    /**
     * Decodes lazily when the content is read. An IOException from opening the gzip stream, for
     * example when the data has no gzip header, is rethrown as the unchecked GzipException, which
     * the retry loop in AsyncHttpRequest catches.
     */
    private static class InflatingEntity extends HttpEntityWrapper {
    	public InflatingEntity(HttpEntity wrapped) {
    		super(wrapped);
    	}
    	
    	@Override
    	public InputStream getContent() throws IOException {
    		try {
    			return new GZIPInputStream(wrappedEntity.getContent());
    		} catch (IOException e) {
    			e.printStackTrace();
    			throw new GzipException(e);
    		}
    	}
    	
    	@Override
    	public long getContentLength() {
    		// The decompressed length is not known in advance, so -1 (unknown) is reported instead
    		// of the compressed length.
    		return -1;
    	}
    }
}
