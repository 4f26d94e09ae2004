/*
 * Singleton INetProvider that turns an INetRequest into an HTTP call through HttpManager and
 * HttpRequestWrapper. addRequest builds the URL from the request type and its JSON data. If no
 * network is available, it answers at once with a NETWORK_UNAVAIABLE status. Otherwise it sends
 * the data as a UTF-8 JSON body, adding headers, gzip, priority and the login token. The wrapper
 * carries the request as its data, so the shared callback can find the request and its response
 * when the reply arrives. Results reach the request's response as JSON, and failures become a
 * status object holding a code and a message.
 */
package com.dorvanor.android.net.http;

import android.text.TextUtils;
import android.util.Log;

import com.meltavex.newnet.BinaryHttpResponseHandler;
import com.meltavex.newnet.HttpManager;
import com.meltavex.newnet.HttpRequestWrapper;
import com.meltavex.newnet.HttpRequestWrapper.HttpPriority;
import com.dorvanor.android.R;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonParser;
import com.dorvanor.android.json.JsonString;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetProvider;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.net.INetUploadProgressResponse;
import com.dorvanor.android.userinfo.UserInfo;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * http提交的具体控制方式
 *
 */
public class HttpProviderWrapper implements INetProvider {
	
	private static final String TAG = "HttpProviderWrapper";
	
	/**
	 * Created eagerly at class load, so the keep-alive property is set once, when the class is
	 * first used.
	 */
	private static HttpProviderWrapper INSTANCE = new HttpProviderWrapper();

	public static HttpProviderWrapper getInstance() {
		return INSTANCE;
	}

	//设置为长连接
	private HttpProviderWrapper() {
		// This is a JVM-wide system property, so it applies to every HttpURLConnection in the
		// process, not just these requests.
		System.setProperty("http.keepAlive", "true");
	}

	@Override
	public void addRequest(INetRequest req) {
		// The one-argument form defaults to high priority and asynchronous execution, through the
		// overloads below.
		this.addRequest(req, INetRequest.PRIORITY_HIGH_PRIORITY);
	}

	@Override
	public void addRequest(INetRequest req, boolean syncEnable) {
		this.addRequest(req, INetRequest.PRIORITY_HIGH_PRIORITY, syncEnable);
	}

	@Override
	public void addRequest(INetRequest req, int priority) {
		// syncEnable defaults to false here and is finally passed to wrapper.execute.
		this.addRequest(req, priority, false);
	}
	
	
	//通过json对象生成参数字符串，并组成url路径 http://xxxx/xxx?xx=x&  (针对get,delete模式)
	private String json2UrlPramsString( JsonObject obj ) {
		// Builds key=value pairs joined by '&'. String values are URL-encoded without quotes;
		// other values use their JSON text unencoded, and keys are never encoded. For example,
		// {"id":5,"q":"a b"} gives id=5&q=a+b, in getKeys order. The trailing '&' is removed. An
		// empty object gives an empty string, so the caller's URL ends with '?'.
		StringBuffer buf = new StringBuffer();
		if ( obj.size() > 0 ) {
			String[] keys = obj.getKeys();
			for ( int i = 0; i < keys.length; ++i ) {
				JsonValue val = obj.getJsonValue(keys[i]);
				buf.append(keys[i]);
				buf.append('=');
				if ( val instanceof JsonString ) {
					buf.append(URLEncoder.encode(((JsonString)val).toStringWithNoQuotation()));
				} else {
					buf.append(val.toJsonString());
				}
				buf.append('&');
			}
			buf.deleteCharAt(buf.length() - 1);
		}
		return buf.toString();
	}
	
	//通过json对象生成参数路径 http://xxxx/xxxx/....../...  (针对get-path,delete-path 模式)
	private String json2UrlPathString( JsonObject obj ) {
		// Joins only the values, in getKeys order, separated by '/'. Keys are dropped, and strings
		// are unquoted and not encoded. For example, {"uid":7,"name":"x"} gives 7/x. An empty
		// object gives an empty string, which leaves the URL with a trailing '/'.
		StringBuffer buf = new StringBuffer();
		if ( obj.size() > 0 ) {
			String[] keys = obj.getKeys();
			for ( int i = 0; i < keys.length; ++i ) {
				JsonValue val = obj.getJsonValue(keys[i]);
				if ( val instanceof JsonString ) {
					buf.append(((JsonString)val).toStringWithNoQuotation());
				} else {
					buf.append(val.toJsonString());
				}
				buf.append('/');
			}
			buf.deleteCharAt(buf.length() - 1);
		}
		return buf.toString();
	}
	
	//根据请求类型拼接url并发起请求
	@Override
	public void addRequest(INetRequest req, int priority, boolean syncEnable) {
		// A null request is ignored, with no callback.
		if (req != null) {
			int type = req.getType();
			String url = "";
			//http method
			if ( type == INetRequest.TYPE_HTTP_GET_PARAMS ||
					type == INetRequest.TYPE_HTTP_DELETE_PARAMS ||
					type == INetRequest.TYPE_HTTP_POST_PARAMS ) {
				// These are the query-string types. The POST variant still sends the same data as
				// a JSON body too, since the body below is built for every POST.
				if ( req.getData() != null ) {
					url = req.getUrl() + "?" + json2UrlPramsString(req.getData());
				} else {
					url = req.getUrl();
				}
			}
			//http method (from api side, the params are puts in path of url)
			else if ( type == INetRequest.TYPE_HTTP_GET_PATH ||
					type == INetRequest.TYPE_HTTP_POST_PATH ||
					type == INetRequest.TYPE_HTTP_DELETE_PATH ) {
				// Path types put the values in as path segments; POST and DELETE path requests
				// still carry the JSON body as well.
				if ( req.getData() != null ) {
					url = req.getUrl() + "/" + json2UrlPathString(req.getData());
				} else {
					url = req.getUrl();
				}
			} else {
				// REST, SYNC_CONTACT, POST_BIN_File, PUT and any unknown type use the URL
				// unchanged, so their data travels only in the body.
				url = req.getUrl();
			}
			// Captured up front so the no-network and setup-failure paths can report through it.
			// The async callbacks instead read the request back from the wrapper.
			final INetResponse currentResponse = req.getResponse();
			Log.v(TAG, "addRequest(), type:" + type + ", url:" + url
					+ ", data:" + req.getData());
			// Without a network nothing is sent. The response gets a NETWORK_UNAVAIABLE status at
			// once on the calling thread, or nothing at all if the request has no response.
			if (!Methods.isNetworkAvaiable()) {
				if (currentResponse != null) {
					final JsonObject statusObj = new JsonObject();
					statusObj.put(ServiceError.CODE_NAME, ErrorCode.NETWORK_UNAVAIABLE);
					String errorMsg = AppInfo.getAppContext().getResources()
			    			.getString(R.string.network_unavaiable);
				    statusObj.put(ServiceError.MSG_NAME, errorMsg);
					currentResponse.response(req, statusObj);
				} 
			} else {
				// Any exception while building or starting the request is caught below and
				// reported as NETWORK_ERROR.
				try {
					req.serialize();
					StringEntity entity = null;
					// The body is the request data as a UTF-8 JSON string, or an empty entity when
					// there is no data.
					if (req.getData() != null) {
						entity = new StringEntity(req.getData().toJsonString(),
								"utf-8");
					} else {
						entity = new StringEntity("");
					}

					// A final copy, so the anonymous handler can log the URL.
					final String requestUrl = url;
					// One handler is made per call. It finds the request through
					// getRequestWrapper().getData(), which works because of setData(req) further
					// down.
					BinaryHttpResponseHandler handleCallBack = new BinaryHttpResponseHandler() {

						@Override
						public void onSuccess(byte[] obj) {
							try {
								// A null body is routed into onFailure, which reports
								// NETWORK_ERROR.
								if (obj == null) {
									onFailure(new Throwable(
											"http return content is null"), obj);
								} else {
									Log.v(TAG, "Request.onSuccess(), url:" + requestUrl);
									INetRequest req = (INetRequest) this.getRequestWrapper()
											.getData();
									try {
										// Decoded only for logging; deserialize works from the raw
										// bytes again.
										String s = new String(obj, "UTF-8").replace("\\r", "");
										Log.v(TAG, "url: " + requestUrl + ", content: " + s);
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									// A null parse result is replaced by a NETWORK_ERROR status
									// object, so the response never receives null from this path.
									JsonValue value = deserialize(obj, req);
									if (value == null) {
										JsonObject statusObj = new JsonObject();
										statusObj.put(ServiceError.CODE_NAME,
												ErrorCode.NETWORK_ERROR);
										String errorMsg = AppInfo.getAppContext().getResources()
									    			.getString(R.string.network_normal_failed);
										statusObj.put(ServiceError.MSG_NAME,
												errorMsg);
										value = statusObj;
									}
									// Exceptions thrown while parsing or inside the response
									// callback are only printed by the catch below, not reported
									// as failures.
									if (req != null && req.getResponse() != null) {
										req.getResponse().response(req, value);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, byte[] body) {
							// Logs to file and lets the base handler run. It then reports
							// NETWORK_ERROR with the default message, plus the error text in debug
							// builds.
							Methods.logOnFile("Request.onFailure(), url:"
									+ requestUrl + ", error:" + error);
							super.onFailure(error, body);
							try {
								JsonObject statusObj = new JsonObject();
								statusObj.put(ServiceError.CODE_NAME, ErrorCode.NETWORK_ERROR);
								String errorMsg = getErrorMsg(
										AppInfo.getAppContext().getResources()
												.getString(
														R.string.network_normal_failed),
										error);
								statusObj.put(ServiceError.MSG_NAME,
										errorMsg);
								INetRequest req = (INetRequest) this.getRequestWrapper()
										.getData();
								if (req != null && req.getResponse() != null) {
									req.getResponse().response(req, statusObj);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					HttpRequestWrapper wrapper = null;
					// GET types use HttpManager.get with no body. DELETE and PUT are built by hand
					// with the JSON entity. POST_BIN_File, the POST types and every remaining type
					// are sent as POST with the JSON entity.
					if ( type == INetRequest.TYPE_HTTP_GET_PARAMS ||
						type == INetRequest.TYPE_HTTP_GET_PATH) {
						wrapper = HttpManager.get(url, handleCallBack);
					} else if ( type == INetRequest.TYPE_HTTP_DELETE_PARAMS ||
								type == INetRequest.TYPE_HTTP_DELETE_PATH ) {
						wrapper = new HttpRequestWrapper(
								HttpRequestWrapper.HttpType.Delete, url);
						// The Normal priority set here is overwritten by the setPriority call in
						// the shared chain below.
						wrapper.setContext(null).setResponseHandler(handleCallBack)
								.setRequestParams(null).setHeaders(null)
								.setHttpEntity(entity).setRequestHost(null)
								.setPriority(HttpPriority.Normal);
					} else if ( type == INetRequest.TYPE_HTTP_POST_BIN_File) {
						//二进制不支持的传输格式
						wrapper = HttpManager.post(url, handleCallBack);
						wrapper.setHttpEntity(entity);
					} else if ( type == INetRequest.TYPE_HTTP_PUT ) {
						wrapper = new HttpRequestWrapper(
								HttpRequestWrapper.HttpType.Put, url);
						wrapper.setContext(null).setResponseHandler(handleCallBack)
								.setRequestParams(null).setHeaders(null)
								.setHttpEntity(entity).setRequestHost(null)
								.setPriority(HttpPriority.Normal);
					} else if ( type == INetRequest.TYPE_HTTP_POST_PATH ||
							type == INetRequest.TYPE_HTTP_POST_PARAMS ) {
						
						wrapper = HttpManager.post(url, handleCallBack);
						wrapper.setHttpEntity(entity);
					} else {
						wrapper = HttpManager.post(url, handleCallBack);
						wrapper.setHttpEntity(entity);
					}
					// Headers, gzip flag and final priority apply to every method. setData(req) is
					// what the handler reads to recover the request.
					wrapper.addHeader("Accept", "*/*")
							.addHeader("Connection", "keep-alive")
							.setGzipEnable(req.useGzip())
							.setPriority(getHttpPriority(type, priority))
							.setData(req);

					// The token header is added only when the current ticket is non-empty.
					if (!TextUtils.isEmpty(UserInfo.getInstance().getCurrentTicket())) {
						wrapper.addHeader("token", UserInfo.getInstance().getCurrentTicket());
					}

					// Stored on the request before execute, so the request already holds the live
					// wrapper by the time any callback runs.
					req.setRealHttpRequest(wrapper);
					// Binary uploads send the same JSON string entity, so they are labelled JSON too.
					if ( type == INetRequest.TYPE_HTTP_POST_BIN_File) {
						
						wrapper
							.addHeader("Content-Type",
								"application/json; charset=UTF-8");
					} else {
						wrapper
						.addHeader("Content-Type",
								"application/json; charset=UTF-8");
					}
					// With the shorter overloads syncEnable is false, so execution is asynchronous
					// unless a caller asks otherwise.
					wrapper.execute(syncEnable);

				} catch (Exception e) {
					// Setup failures are reported at once through the captured response as
					// NETWORK_ERROR, unless the request has no response.
					Methods.logOnFile("addRequest   http call failed    " + e.getMessage());
					e.printStackTrace();
					if (currentResponse != null) {
						JsonObject statusObj = new JsonObject();
						statusObj.put(ServiceError.CODE_NAME,
								ErrorCode.NETWORK_ERROR);
						String errorMsg = getErrorMsg(
								AppInfo.getAppContext().getResources()
										.getString(
												R.string.network_normal_failed),
								e);
						statusObj.put(ServiceError.MSG_NAME, errorMsg);
						currentResponse.response(req, statusObj);
					}
				}
			}
		}
	}

	@Override
	public void cancel() {
		// Delegates to HttpManager.stopAll with false, while stop below passes true.
		HttpManager.stopAll(false);
	}

	@Override
	public void stop() {
		HttpManager.stopAll(true);
	}

	/**
	 * Appends the exception message only in debug builds, and only when that message is non-empty.
	 * For example, a default of "failed" and an error whose message is "timeout" gives "failed,
	 * detail: timeout" while debugging, and just "failed" otherwise.
	 */
	private static String getErrorMsg(String defaultErrorMsg, Throwable error) {
		if (error != null && AppInfo.isDebuging()) {
			String exceptionMsg = error.getMessage();
			if (!TextUtils.isEmpty(exceptionMsg)) {
				defaultErrorMsg += ", detail: " + exceptionMsg;
			}
		}

		return defaultErrorMsg;
	}

	/**
	 * High priority always maps to Foreground, whatever the type. Otherwise SYNC_CONTACT and
	 * POST_BIN_File run in Background and every other type, REST included, runs at Normal. For
	 * example, type 2 with priority 0 gives Background.
	 */
	private static HttpPriority getHttpPriority(int reqType, int inputPriority) {
		HttpPriority result;
		if (inputPriority == INetRequest.PRIORITY_HIGH_PRIORITY) {
			result = HttpPriority.Foreground;
		} else {
			switch (reqType) {
			case INetRequest.TYPE_HTTP_REST:
				result = HttpPriority.Normal;
				break;
			case INetRequest.TYPE_HTTP_SYNC_CONTACT:
			case INetRequest.TYPE_HTTP_POST_BIN_File:
				result = HttpPriority.Background;
				break;
			default:
				result = HttpPriority.Normal;
				break;
			}
		}
		return result;
	}
	
	
	
	/**
	 * ByteArrayEntity that writes its bytes in 1024-byte chunks and reports progress to an
	 * optional upload callback. Without a callback it writes the whole array at once.
	 */
	private class ProgressByteArrayEntity extends ByteArrayEntity{

		public ProgressByteArrayEntity(byte[] b) {
			super(b);
		}
		
		private static final int CHUNK_SIZE = 1024;
		
		private INetUploadProgressResponse uploadResponse;
		
		public void setUploadProgressResponse(INetUploadProgressResponse uploadResponse){
			this.uploadResponse = uploadResponse;
		}
		@Override
	    public void writeTo(OutputStream outstream) throws IOException {
	        if (outstream == null) {
	            throw new IllegalArgumentException("Output stream may not be null");
	        }
	        // Thread.interrupted clears the interrupt flag, so an interrupt seen here is consumed
	        // and nothing is written.
	        boolean interrupted = Thread.interrupted();
	        if (!interrupted) {
	        	if(uploadResponse != null){
	        		uploadResponse.onStartUpload(content.length);
	        		// start counts the bytes written, and progress reports that cumulative count
	        		// rather than a percentage. For example, 2500 bytes are written as 1024, 1024
	        		// and 452, reporting 1024 and 2048 before onUploadFinish. An empty array goes
	        		// straight to onUploadFinish.
	        		int start = 0;
	        		while(true){
	        			if(content.length > start + CHUNK_SIZE){
	        				 outstream.write(content, start, CHUNK_SIZE);
	        				 outstream.flush();
	        				 start += CHUNK_SIZE;
	        				 uploadResponse.onUploadProgress(start);
	        			}else{
	        				 outstream.write(content, start, content.length - start);
	        				 uploadResponse.onUploadFinish();
	        				break;
	        			}
	        			// An interrupt between chunks stops writing without onUploadFinish.
	        			// Because interrupted() cleared the flag, the flush below still runs
	        			// unless another interrupt arrives.
	        			interrupted = Thread.interrupted();
	        			if(interrupted){
	        				break;
	        			}
	        		}
	        	}else{
	        		outstream.write(content);
	        	}
	            
	            interrupted = Thread.interrupted();
	            if (!interrupted) {
	                outstream.flush();
	            }
	        }
	    }
	}
	
	/**
	 * Decodes the bytes as UTF-8 and parses them as JSON. It returns null for null data or if
	 * UTF-8 decoding is unsupported. Any other exception from parsing is not caught here and
	 * reaches the caller.
	 */
	protected static JsonValue deserialize(byte[] data, INetRequest currentRequest) {
		JsonValue value = null;
		if (data != null) {
			try {
				String s = new String(data, "UTF-8");
				value = JsonParser.parse(s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

}
