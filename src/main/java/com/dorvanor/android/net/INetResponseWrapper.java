/*
 * Splits the raw response callback into success and failure. A null value, a non-object value, or
 * an object that ServiceError reports as an error goes to onFailed; anything else goes to
 * onSuccess.
 */
package com.dorvanor.android.net;

import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.utils.ServiceError;

public abstract class INetResponseWrapper implements INetResponse {

	/**
	 * Final so subclasses cannot skip these checks; onFailed receives null only when obj itself
	 * was null.
	 */
	@Override
	public final void response(INetRequest req, JsonValue obj) {
		if (obj == null) {
			onFailed(req, null);
		} else {
			if (!(obj instanceof JsonObject)) {
				onFailed(req, obj);
			} else {
				if (!ServiceError.noError((JsonObject) obj)) {
					onFailed(req, obj);
				} else {
					onSuccess(req, (JsonObject) obj);
				}
			}
		}
	}

	/**
	 * Does nothing by default; override it to react to failures.
	 */
	public void onFailed(INetRequest req, JsonValue jval) {

	}

	public abstract void onSuccess(INetRequest req, JsonObject obj);
}
