/*
 * Downloads a URL either to a file or into memory, reporting through handler callbacks. The file
 * download picks its transport by platform level: HttpUrlConnectionUtils on Gingerbread and later,
 * or a freshly built Apache HttpClient before it. Both transports hand the response to
 * dealDownloadResponse, which streams the body to disk while reporting progress and checking for
 * cancellation. When resuming is asked for and a file already exists, a Range header for the bytes
 * past its current length is sent; otherwise the existing file is deleted first. downloadAsyn runs
 * the same blocking download on an AsyncTask, and both file transports send onFinish from a
 * finally block.
 */
package com.meltavex.newnet.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meltavex.newnet.BinaryHttpResponseHandler;
import com.meltavex.newnet.FileHttpResponseHandler;
import com.meltavex.newnet.HttpManager;
import com.meltavex.newnet.HttpRequestWrapper;
import com.meltavex.newnet.IRequestHost;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class FileDownloader {
	
	/**
	 * 异步执行下载
	 * @param url
	 * @param savePath
	 * @param responseHandler
	 */
	public static void downloadAsyn(String url, String savePath, FileHttpResponseHandler responseHandler, IRequestHost requestHost) {
		// DownloadTask calls the four-argument download, which passes isContinue as false, so the
		// async path never resumes a partial file.
		DownloadTask downloaderTask = new DownloadTask(url, savePath, responseHandler, requestHost);
		downloaderTask.execute();
	}
	
	public static void download(String url, String savePath, FileHttpResponseHandler responseHandler) {
		download(url, savePath, responseHandler, null);
	}

	/**
	 * Same as the full form with isContinue false, so an existing file at savePath is deleted
	 * before the request.
	 */
	public static void download(String url, String savePath, FileHttpResponseHandler responseHandler, IRequestHost requestHost) {
		download(url, savePath, responseHandler, requestHost, false);
	}
	
	/**
	 * isContinue: 是否为续传下载 
	 */
	public static void download(String url, String savePath, FileHttpResponseHandler responseHandler, IRequestHost requestHost, boolean isContinue) {
		// Only the transport depends on the SDK level; cancellation, resume headers and response
		// handling are the same on both branches.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			downloadWithUrlConnection(url, savePath, responseHandler, requestHost, isContinue);
		} else {
			downloadWithHttpClient(url, savePath, responseHandler, requestHost, isContinue);
		}
	}
	
	private static void downloadWithHttpClient(String url, String savePath, FileHttpResponseHandler responseHandler, IRequestHost requestHost, boolean isContinue) {

		Log.v("IMAGE_LOADER", "FileDownloader(), url:" + url);
		try {
			File downloadFile = new File(savePath);
			HttpClient client = getDownloadHttpclient();
			// Checked before the request is sent. Returning here still runs the finally block, so
			// the handler gets onCancel followed by onFinish.
			if (requestHost != null && !requestHost.isActive()) {
				responseHandler.onCancel();
				return;
			}
			HttpGet get = new HttpGet(url);
			if (downloadFile.exists()) {
				if (isContinue) {
					long localFileLength = downloadFile.length();
					// Asks for everything from the current length on; a 400-byte file sends
					// "bytes=400-". Whether the file is then extended or replaced depends on the
					// reply status in dealDownloadResponse.
					get.addHeader("RANGE", "bytes=" + localFileLength + "-");
				} else {	
					downloadFile.delete(); //delete old file
				}
			}
			
			HttpResponse response = client.execute(get);
			dealDownloadResponse(response, savePath, responseHandler, requestHost);
		} catch (Exception e) {
			e.printStackTrace();
			responseHandler.onFailure(e, null);
		} finally {
			responseHandler.onFinish();
		}
	}
	
	private static void downloadWithUrlConnection(String url, String savePath, FileHttpResponseHandler responseHandler, IRequestHost requestHost, boolean isContinue) {

		Log.v("IMAGE_LOADER", "FileDownloader(), url:" + url);
		try {
			File downloadFile = new File(savePath);
			if (requestHost != null && !requestHost.isActive()) {
				responseHandler.onCancel();
				return;
			}
		
			// Stays null unless resuming, so HttpUrlConnectionUtils gets no extra headers for a
			// fresh download.
			Map<String, String> additionalHeaders = null;
			if (downloadFile.exists()) {
				if (isContinue) {
					long localFileLength = downloadFile.length();
					additionalHeaders = new HashMap<String, String>();
					additionalHeaders.put("RANGE", "bytes=" + localFileLength + "-");
				} else {
					downloadFile.delete(); //delete old file
				}
			}
			
			HttpResponse response = HttpUrlConnectionUtils.execute(url, HttpRequestWrapper.HttpType.Get, additionalHeaders);
			dealDownloadResponse(response, savePath, responseHandler, requestHost);
		} catch (Exception e) {
			e.printStackTrace();
			responseHandler.onFailure(e, null);
		} finally {
			responseHandler.onFinish();
		}
	}
	
	/**
	 * Shared by both transports. The handler may veto the response in onAccept. Status 300 and
	 * above is reported as a failure with no file written. Otherwise the body is appended at the
	 * end of the file at savePath for a 206 reply, and replaces the file for any other.
	 */
	private static void dealDownloadResponse(HttpResponse response, String savePath, FileHttpResponseHandler responseHandler, IRequestHost requestHost) {
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity httpEntity = response.getEntity();
		// Stays 0 when there is no entity. A server that omits the length can give a negative
		// value from getContentLength, which is passed to onAccept unchanged.
		long contentLength = 0;
		if (httpEntity != null) {
			contentLength = httpEntity.getContentLength();
		}

		// onAccept sees the status before the error check below, so the handler can cancel even an
		// error reply.
		if (!responseHandler.onAccept(statusCode, contentLength)) {
			responseHandler.onCancel();
			return;
		}

		if (responseHandler != null && statusCode >= 300) {
			// Only a File for the path is passed with the failure; nothing has been opened or
			// written at this point.
			responseHandler.sendFailureMessage(new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase()),
					new File(savePath));
			return;
		}

		File downloadFile = new File(savePath);

		long localFileLength = 0;
		// Only a 206 reply continues the file; a full reply (200) replaces it.
		if (downloadFile.exists() && statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			localFileLength = downloadFile.length();
		}

		// With no entity nothing is written and neither onSuccess nor onFailure is called, though
		// the calling transport's finally still sends onFinish.
		if (httpEntity != null) {
			RandomAccessFile outputStream = null;
			try {
				if (!downloadFile.exists()) {
					downloadFile.createNewFile();
				}
				// Mode "rw" opens the file without truncating it; cutting it to the kept length is
				// done by setLength below.
				outputStream = new RandomAccessFile(savePath, "rw");
				
				InputStream in = httpEntity.getContent();
				long totalLength = httpEntity.getContentLength();
				// ContentLength 可能为0，置为1以免计算进度时出错
				Log.d("dl_debug","totalLength=" + totalLength);
				if (totalLength == 0) {
					totalLength = 1;
				}
				int len;
				// Counts only the bytes of this reply; the resumed part is added back in the
				// progress formula.
				int totalReadLength = 0;
				// The write position starts at the kept length, and anything after it is cut off, so
				// a full reply overwrites an earlier partial file from offset 0.
				outputStream.setLength(localFileLength);
				outputStream.seek(localFileLength);
				byte[] buffer = new byte[1024];
				// Reads in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buffer, 0, buffer.length)) > 0) {
					// Cancellation is checked before each chunk is written. Returning leaves the
					// bytes already written in the file, where a later resumed download can pick
					// them up, and the finally block closes it.
					if (requestHost != null && !requestHost.isActive()) {
						responseHandler.onCancel();
						return;
					}
					if (responseHandler.isCancelled()) {
						responseHandler.onCancel();
						return;
					}
					outputStream.write(buffer, 0, len);
					totalReadLength += len;
					// Progress is a percentage of the whole file: with 400 bytes kept and a
					// 600-byte reply, after 300 bytes read it is (300+400)*100/(600+400) = 70. The
					// second argument is this reply's count only.
					responseHandler.onProgress(
							(int) ((totalReadLength + localFileLength) * 100f / (totalLength + localFileLength)),
									totalReadLength);
				}
				outputStream.close();
				// onSuccess comes only after the whole body has been read and the file closed.
				responseHandler.onSuccess(statusCode, downloadFile);
			} catch (Exception e) {
				e.printStackTrace();
				responseHandler.onFailure(e, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				responseHandler.onFailure(e, null);
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 用HttpClient从网络下载到内存
	 */
	public static void downloadToMemoryOld(String url, BinaryHttpResponseHandler responseHandler) {

		// An empty URL or null handler returns silently, with no start, failure or finish message.
		if (TextUtils.isEmpty(url) || responseHandler == null) {
			return;
		}
		try {
			responseHandler.sendStartMessage();
			HttpClient client = getDownloadHttpclient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			// If the calling thread was interrupted while the request ran, the response is dropped
			// but the finish message is still sent.
			if (!Thread.currentThread().isInterrupted()) {
				responseHandler.sendResponseMessage(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseHandler.sendFailureMessage(e, null);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			responseHandler.sendFailureMessage(e, null);
		} finally {
			responseHandler.sendFinishMessage();
		}

	}

	/*
	 * 从网络下载到内存
	 */
	public static void downloadToMemory(String url, BinaryHttpResponseHandler responseHandler) {

		if (TextUtils.isEmpty(url) || responseHandler == null) {
			return;
		}
		try {
			responseHandler.sendStartMessage();
			// Same flow as downloadToMemoryOld, but through HttpUrlConnectionUtils instead of a
			// new HttpClient.
			HttpResponse response = HttpUrlConnectionUtils.execute(url, HttpRequestWrapper.HttpType.Get);
			if (!Thread.currentThread().isInterrupted()) {
				responseHandler.sendResponseMessage(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseHandler.sendFailureMessage(e, null);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			responseHandler.sendFailureMessage(e, null);
		} finally {
			responseHandler.sendFinishMessage();
		}
	}

	/**
	 * Each call builds a new client with 30-second pool, connect and read timeouts. A proxy is
	 * applied only on non-Wi-Fi networks when the system reports a host and a
	 * positive port.
	 */
	private static HttpClient getDownloadHttpclient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParams, 30 * 1000);
		// Caps connections at 10 per route and 10 in total. Each call builds its own client, so
		// these caps do not span calls.
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(10));
		ConnManagerParams.setMaxTotalConnections(httpParams, 10);
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		
		// Without a context from HttpManager the proxy step is skipped and the client connects
		// directly.
		Context context = HttpManager.getContext();
		if (context != null) {
			ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
				String proxyHost = Proxy.getDefaultHost();
				int proxyPort = Proxy.getDefaultPort();
				if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
					HttpHost proxy = new HttpHost(proxyHost, proxyPort);
					client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
		}
		
		return client;
	}

	/**
	 * Carries the download arguments onto the AsyncTask background thread. It takes no execute
	 * parameters and returns nothing, so results reach the caller only through the handler.
	 */
	private static class DownloadTask extends AsyncTask<Object, Object, Object> {
		private String url;
		private String savePath;
		private FileHttpResponseHandler responseHandler;
		private IRequestHost requestHost;

		public DownloadTask(String _url, String _savePath, FileHttpResponseHandler _fileHttpResponseHandler, IRequestHost _requestHost) {
			this.url = _url;
			this.savePath = _savePath;
			this.responseHandler = _fileHttpResponseHandler;
			this.requestHost = _requestHost;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			download(url, savePath, responseHandler, requestHost);
			return null;
		}
	}
}
