/*
 * Contract for a request object handed to a provider. It carries type and priority constants, the
 * URL, JSON data, the response callback, and per-request extras such as session, secret key and
 * gzip flag. HttpProviderWrapper reads the type to decide whether data goes into the query string,
 * the path or only the body, and which HTTP method is used. It then stores the HTTP request it
 * built back through setRealHttpRequest.
 */
package com.dorvanor.android.net;

import com.meltavex.newnet.HttpRequestWrapper;
import com.dorvanor.android.json.JsonObject;

/**
 * 连网请求接口
 * **/
public interface INetRequest {
	/**
	 * HttpProviderWrapper maps any priority other than PRIORITY_HIGH_PRIORITY by request type
	 * instead of to foreground.
	 */
	public static final int PRIORITY_LOW_PRIORITY = 0;
	
	public static final int PRIORITY_HIGH_PRIORITY = 1;

	public static final int TYPE_HTTP_REST = 0;

	public static final int TYPE_HTTP_SYNC_CONTACT = 1;

	public static final String gzip_key = "gz";

	public static final String gzip_value = "compression";
	
	//POST 提交二进制文件
	public static final int TYPE_HTTP_POST_BIN_File = 2;
	
	//http提交
	//http get method
	public static final int TYPE_HTTP_GET_PARAMS = 3;
	
	//path get
	public static final int TYPE_HTTP_GET_PATH = 4;
	
	//path delete
	public static final int TYPE_HTTP_DELETE_PATH = 5;
	
	//http put method
	public static final int TYPE_HTTP_PUT = 6;
	
	//http delete method
	public static final int TYPE_HTTP_DELETE_PARAMS = 8;
	
	//http post method (from api side, the params are put in path of url)
	public static final int TYPE_HTTP_POST_PATH = 7;

	public static final int TYPE_HTTP_POST_PARAMS = 9;
	
	public long getCurrentSession();

	public int getType();
	
	public void setType( int type );
	
	public int getId();
	
	void setId(int id);

	public String getUrl();
	
	void setUrl(String url);
	
	public void setPriority(int priority);
	
	public int getPriority();

	public INetResponse getResponse();

	public void setResponse(INetResponse response);

	//获取请求内容(http url请求代表参数)
	public JsonObject getData();

	public void setData(JsonObject data);

	public String getParamsString();

	public String getMethod();
	
	public String getFileName();
	
	//设置上传的二进制文件名称
	public void setFileName(String str);

	public byte[] serialize();

	
	
	void cancel(boolean force);
	
	Object getExtraData();
	
	void setExtraData(Object extraData);
	
	String getSecretKey();
	
	void setSecretKey(String key);

	/**
	 * Passed to the HTTP wrapper's gzip switch for each request that is sent.
	 */
	public boolean useGzip();
	
	/**
	 * Set by the provider with the wrapper it built, just before that wrapper is executed.
	 */
	public void setRealHttpRequest(HttpRequestWrapper request);
	
	void setCurrentSession(long session);
	
}
