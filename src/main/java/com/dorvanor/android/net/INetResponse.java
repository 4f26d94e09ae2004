/*
 * Single callback that receives a request with its parsed JSON result, or with a JSON status
 * object describing a failure.
 */
package com.dorvanor.android.net;

import com.dorvanor.android.json.JsonValue;

/**
 * 连网后响应数据分析接口
 */
public interface INetResponse {
	public static final String HTML_DATA = "html";
	
	public static final String IMG_DATA = "img";
	
	public static final String VOICE_DATA = "voice";
	
	void response(INetRequest req, JsonValue obj);
}
