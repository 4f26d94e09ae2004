package com.meltavex.newnet.http;

import com.meltavex.newnet.HttpRequestWrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求参数：key/value pairs (query string for GET, form body otherwise), a file to upload as the
 * body, and the path a download is saved to.
 */
public class RequestParams {

	private static final String ENCODING = "UTF-8";

	/**
	 * Insertion order is kept, so keys go out in the order they were first put; a replaced value
	 * keeps its key's position.
	 */
	private Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private String uploadFilePath;
	private String downloadFilePath;
	private HttpRequestWrapper requestWrapper;

	/**
	 * A repeated key replaces the earlier value; a null key or value is ignored.
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void downloadFile(String saveFilePath) {
		this.downloadFilePath = saveFilePath;
	}

	public String getDownloadFilePath() {
		return this.downloadFilePath;
	}

	public void uploadFile(String uploadFilePath) {
		this.uploadFilePath = uploadFilePath;
	}

	/**
	 * Links the parameters to the wrapper that sends them.
	 */
	public void setRequestWrapper(HttpRequestWrapper requestWrapper) {
		this.requestWrapper = requestWrapper;
	}

	/**
	 * k1=v1&k2=v2, URL-encoded as UTF-8; empty when there are no pairs.
	 */
	public String getParamString() {
		// Example: put("q", "a b") then put("n", "1") gives "q=a+b&n=1".
		return URLEncodedUtils.format(getParamsList(), ENCODING);
	}

	/**
	 * The upload file when one is set, else the pairs form-encoded, else null.
	 */
	public HttpEntity getEntity() {
		HttpEntity entity = null;
		if (uploadFilePath != null) {
			// An upload file takes precedence; the pairs are then not sent in the body.
			entity = new FileEntity(new File(uploadFilePath), "application/octet-stream");
		} else if (!urlParams.isEmpty()) {
			try {
				entity = new UrlEncodedFormEntity(getParamsList(), ENCODING);
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported on Java, so this is not reached; if it were, the
				// entity would stay null.
				e.printStackTrace();
			}
		}
		return entity;
	}

	private List<NameValuePair> getParamsList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}
}
