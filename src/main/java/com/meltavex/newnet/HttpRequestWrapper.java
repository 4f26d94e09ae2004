/*
 * Holds everything needed for one HTTP call (method, priority, URL, content type, parameters,
 * headers, response handler, request host, gzip flag and free user data) behind chainable setters
 * that return the same object. Setting parameters or a response handler also hands that object a
 * link back to this wrapper. Parameter helpers create the parameter object on first use, so
 * callers can add values or file paths without building one. execute passes the wrapper to the
 * HttpManager singleton, either on the calling thread or asynchronously. A Future supplied through
 * setRequestFuture is what cancel acts on.
 */
package com.meltavex.newnet;

import android.content.Context;

import com.meltavex.newnet.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * 网络请求参数对象封装
 *
 */
public class HttpRequestWrapper {
    /**
     * 请求方式：GET, POST, PUT, DELETE
     *
     */
    public enum HttpType {Get, Post, Put, Delete};
    /**
     * 请求优先级：前台，一般，后台
     * 
     */
    public enum HttpPriority {Foreground, Normal, Background};

    private static final String ENCODING_GZIP = "gzip";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    private Context context;
    /**
     * Defaults apply only to setter-built state; the constructor always overwrites type, and
     * priority stays Normal unless setPriority is called.
     */
    private HttpType type = HttpType.Get;
    private HttpPriority priority = HttpPriority.Normal;
    private String url;
    private String contentType;
    
    private RequestParams params;
    private HttpResponseHandler<?> responseHandler;
    /**
     * May stay null; AsyncHttpRequest then skips its activity check and always performs the call.
     */
    private IRequestHost requestHost = null;
    private List<Header> headerList;
    
    /**
     * Kept only so cancel can stop the task; it is cleared after one cancel.
     */
    private Future<?> request = null;
    private HttpEntity entity = null;
    private Object data = null;
    
    /**
     * When true, BaseHttpResponseHandler wraps the response entity in a gzip decoder, unless
     * HttpManager has urlConnectionEnable set. AsyncHttpRequest switches this back to false after
     * a decoding failure that it retries.
     */
    private boolean gzipEnable = false;

    public HttpRequestWrapper(HttpType type, String url) {
        super();
        this.type = type;
        this.url = url;
    }

    /**
     * Goes through _getRequestParams, so the parameter object is created and linked on first use.
     */
    public HttpRequestWrapper downloadFile(String saveFilePath) {
        this._getRequestParams().downloadFile(saveFilePath);
        return this;
    }

    public HttpRequestWrapper uploadFile(String uploadFilePath) {
        this._getRequestParams().uploadFile(uploadFilePath);
        return this;
    }
    /**
     * 设置请求执行环境
     * @param context
     * @return
     */
    public HttpRequestWrapper setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * 设置请求方式
     * @param type 请求方式，详见{@link HttpType HttpType}
     * @return
     */
    public HttpRequestWrapper setType(HttpType type) {
        this.type = type;
        return this;
    }

    public HttpType getType() {
        return this.type;
    }

    
    /**
     * 设置请求优先级
     * @param priority 请求优先级，详见{@link HttpPriority HttpPriority}
     * @return
     */
    public HttpRequestWrapper setPriority(HttpPriority priority) {
        this.priority = priority;
        return this;
    }

    public HttpPriority getPriority() {
        return this.priority;
    }

    /**
     * 设置请求URL
     * @param url
     * @return
     */
    public HttpRequestWrapper setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return this.url;
    }

    public HttpRequestWrapper setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * 设置该请求的请求参数
     * @param params 请求参数，详见{@link RequestParams RequestParams}
     * @return
     */
    public HttpRequestWrapper setRequestParams(RequestParams params) {
        // Null is accepted and clears the parameters; a later addRequestParams, uploadFile or
        // downloadFile then starts a fresh parameter object.
        this.params = params;
        if(this.params != null){
            this.params.setRequestWrapper(this);
        }
        return this;
    }
    
    /**
     * 增加该请求的请求参数
     * @param key 请求参数KEY
     * @param value 请求参数VALUE
     * @return
     */
    public HttpRequestWrapper addRequestParams(String key, String value){
    	// Lazily creates the parameter object, so this never fails because no parameters were set.
    	this._getRequestParams().put(key, value);
    	return this;
    }

    public RequestParams getRequestParams() {
        return this.params;
    }

    /**
     * 设置接收请求返回结果的Handler
     * @param responseHandler 接收请求返回结果的Handler 详见{@link HttpResponseHandler HttpResponseHandler}
     * @return
     */
    public HttpRequestWrapper setResponseHandler(HttpResponseHandler<?> responseHandler) {
        // Links the handler back to this wrapper before any request runs, so response handling can
        // reach the wrapper and its settings.
        this.responseHandler = responseHandler;
        if(this.responseHandler != null){
            this.responseHandler.setHttpRequestWrapper(this);
        }
        return this;
    }

    public HttpResponseHandler<?> getResponseHandler() {
        return this.responseHandler;
    }

    /**
     * 设置请求发送对象，如Activity
     * @param requestHost 请求发送对象，{@link IRequestHost IRequestHost}
     * @return
     */
    public HttpRequestWrapper setRequestHost(IRequestHost requestHost) {
        this.requestHost = requestHost;
        return this;
    }

    public IRequestHost getRequestHost() {
        return this.requestHost;
    }
    
    /**
     * 设置HTTP HEADER 参数
     * @param headers
     * @return
     */
    public HttpRequestWrapper setHeaders(List<Header> headers){
        // Stores the caller's list itself, so a later addHeader appends to that same list.
        this.headerList = headers;
        return this;
    }
    
    /**
     * 增加HTTP HEADER参数
     * @param key HTTP HEADER KEY
     * @param value HTTP HEADER VALUE
     * @return
     */
    public HttpRequestWrapper addHeader(String key, String value){
        // The list is created on the first addHeader; until then the getters return null.
        if (headerList == null) {
            headerList = new ArrayList<Header>();
        }
        headerList.add(new BasicHeader(key, value));
        return this;
    }
    
    /**
     * Returns null rather than an empty array when no header list exists; order follows insertion.
     */
    public Header[] getHeaders() {
        Header[] headers = null;
        if (this.headerList != null) {
            headers = new Header[this.headerList.size()];
            this.headerList.toArray(headers);
        }
        return headers;
    }
    
    /**
     * Header names with several values collapse to one entry, and the last one added wins. For
     * example, adding "A: 1" and then "A: 2" gives {A=2}.
     */
    public Map<String, String> getHeadersMap() {
        Map<String, String> headers = null;

        if (this.headerList != null) {
            headers = new HashMap<String, String>();

            for (Header header : this.headerList) {
                headers.put(header.getName(), header.getValue());
            }
        }
        return headers;
    }
    
    public HttpRequestWrapper setRequestFuture(Future<?> request) {
        this.request = request;
        return this;
    }
    
    public HttpRequestWrapper setHttpEntity(HttpEntity entity){
        this.entity = entity;
        return this;
    }
    
    public HttpEntity getHttpEntity(){
        return this.entity;
    }
    
    /**
     * 设置一个用户自定义数据对象
     * @param data
     * @return
     */
    public HttpRequestWrapper setData(Object data){
        this.data = data;
        return this;
    }
    
    public Object getData(){
        return this.data;
    }
    
    public HttpRequestWrapper setGzipEnable(boolean gzipEnable){
    	this.gzipEnable = gzipEnable;
    	return this;
    }
    
    public boolean getGzipEnable() {
		return this.gzipEnable;
	}
    
    /**
     * With no argument the request runs asynchronously.
     */
    public HttpRequestWrapper execute() {
        return execute(false);
    }

    /**
     * 执行当前封装的HTTP请求
     * @param syncEnable 是否在当前线程同步执行请求，否则异步执行
     * @return
     */
    public HttpRequestWrapper execute(boolean syncEnable) {
        // The synchronous branch returns whatever executeSync returns, which is this same wrapper.
        if(syncEnable){
            return executeSync();
        }else{
            HttpManager.getInstance().execute(this);
        }
        return this;
    }
    
    /**
     * Creates and back-links the parameter object once; every helper that adds parameters or files
     * goes through here, so they never see null.
     */
    private RequestParams _getRequestParams(){
        if(this.params == null){
            this.params = new RequestParams();
            this.params.setRequestWrapper(this);
        }
        return this.params;
    }
    
    public HttpRequestWrapper executeSync() {
        HttpManager.getInstance().executeSync(this);
        return this;
    }
    
    /**
     * Synchronized so two concurrent cancels cannot both use the Future. Clearing it makes a
     * second call do nothing: the first cancel(true) interrupts the task, and the next finds null
     * and returns.
     */
    public synchronized void cancel(boolean mayInterruptIfRunning){
        if(this.request != null){
            this.request.cancel(mayInterruptIfRunning);
            this.request = null;
        }
    }
}
