package com.dorvanor.android.net.http;

import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;

import java.io.UnsupportedEncodingException;

/**
 * 一次接口请求：url, JSON data, type and the response callback. HttpProviderWrapper turns it
 * into a com.meltavex.newnet.HttpRequestWrapper and links that back through setRealHttpRequest.
 */
public class HttpRequestWrapper implements INetRequest {

	private long currentSession;
	// Stays TYPE_HTTP_REST (POST with a JSON body) unless setType is called.
	private int type = TYPE_HTTP_REST;
	private int id;
	private String url;
	private int priority;
	private INetResponse response;
	private JsonObject data;
	private String fileName;
	private Object extraData;
	private String secretKey;
	/**
	 * Null until HttpProviderWrapper builds the request and calls setRealHttpRequest; cancel
	 * checks for this.
	 */
	private com.meltavex.newnet.HttpRequestWrapper realHttpRequest;

	@Override
	public long getCurrentSession() {
		return currentSession;
	}

	@Override
	public void setCurrentSession(long session) {
		this.currentSession = session;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public INetResponse getResponse() {
		return response;
	}

	@Override
	public void setResponse(INetResponse response) {
		this.response = response;
	}

	@Override
	public JsonObject getData() {
		return data;
	}

	@Override
	public void setData(JsonObject data) {
		this.data = data;
	}

	/**
	 * The data as JSON text, null when there is none.
	 */
	@Override
	public String getParamsString() {
		return data == null ? null : data.toJsonString();
	}

	/**
	 * The HTTP method HttpProviderWrapper uses for this request's type.
	 */
	@Override
	public String getMethod() {
		// Every type not listed, TYPE_HTTP_REST included, is sent as POST.
		switch (type) {
		case TYPE_HTTP_GET_PARAMS:
		case TYPE_HTTP_GET_PATH:
			return "GET";
		case TYPE_HTTP_DELETE_PARAMS:
		case TYPE_HTTP_DELETE_PATH:
			return "DELETE";
		case TYPE_HTTP_PUT:
			return "PUT";
		default:
			return "POST";
		}
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String str) {
		this.fileName = str;
	}

	/**
	 * The body bytes: the data as UTF-8 JSON text, empty when there is no data.
	 */
	@Override
	public byte[] serialize() {
		if (data == null) {
			// An empty array rather than null, so the body can always be written without a null
			// check.
			return new byte[0];
		}
		try {
			return data.toJsonString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Cancels the HTTP request once it has been built; before that there is nothing to cancel.
	 */
	@Override
	public void cancel(boolean force) {
		if (realHttpRequest != null) {
			realHttpRequest.cancel(force);
		}
	}

	@Override
	public Object getExtraData() {
		return extraData;
	}

	@Override
	public void setExtraData(Object extraData) {
		this.extraData = extraData;
	}

	@Override
	public String getSecretKey() {
		return secretKey;
	}

	@Override
	public void setSecretKey(String key) {
		this.secretKey = key;
	}

	/**
	 * The server answers plain JSON, so the body is never decoded as gzip.
	 */
	@Override
	public boolean useGzip() {
		return false;
	}

	@Override
	public void setRealHttpRequest(com.meltavex.newnet.HttpRequestWrapper request) {
		this.realHttpRequest = request;
	}
}
