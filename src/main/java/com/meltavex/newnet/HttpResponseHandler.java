package com.meltavex.newnet;

import com.meltavex.newnet.http.BaseHttpResponseHandler;

/**
 * Base of the handlers given to {@link HttpRequestWrapper#setResponseHandler}; the wrapper links
 * itself in, so the handler can read the request's data and gzip flag.
 */
public abstract class HttpResponseHandler<T> extends BaseHttpResponseHandler<T> {

    public HttpResponseHandler() {
        super();
    }

    public void setHttpRequestWrapper(HttpRequestWrapper requestWrapper) {
        // FileHttpResponseHandler reads its save path through this link, so a handler that is
        // never linked saves nothing.
        this.requestWrapper = requestWrapper;
    }
}
