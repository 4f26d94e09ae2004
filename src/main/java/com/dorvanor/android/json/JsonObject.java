package com.dorvanor.android.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object. Keys keep their insertion order, which callers use as the order of URL
 * parameters. A key holding JSON null is present but reads like a missing one.
 */
public class JsonObject extends JsonValue {

	private final LinkedHashMap<String, JsonValue> map = new LinkedHashMap<String, JsonValue>();

	public JsonObject() {
	}

	/**
	 * Parses text holding a JSON object; null when the text is empty, unparsable or not an object.
	 */
	public static JsonObject parseObject(String text) {
		JsonValue value = JsonParser.parse(text);
		return value instanceof JsonObject ? (JsonObject) value : null;
	}

	/**
	 * A null string is stored as JSON null.
	 */
	public void put(String key, String value) {
		// The key then counts for containsKey and size, but the getters treat it as missing.
		map.put(key, value == null ? null : new JsonString(value));
	}

	public void put(String key, long value) {
		map.put(key, new JsonNum(value));
	}

	public void put(String key, double value) {
		map.put(key, new JsonNum(value));
	}

	public void put(String key, boolean value) {
		map.put(key, new JsonBool(value));
	}

	/**
	 * Package-private so the parser can store a JSON null as a Java null.
	 */
	void putValue(String key, JsonValue value) {
		map.put(key, value);
	}

	public JsonValue getJsonValue(String key) {
		return map.get(key);
	}

	/**
	 * Null when the key is absent or holds something other than an object.
	 */
	public JsonObject getJsonObject(String key) {
		JsonValue value = map.get(key);
		return value instanceof JsonObject ? (JsonObject) value : null;
	}

	/**
	 * Null when the key is absent or holds something other than an array.
	 */
	public JsonArray getJsonArray(String key) {
		JsonValue value = map.get(key);
		return value instanceof JsonArray ? (JsonArray) value : null;
	}

	/**
	 * 0 when the key is absent or null. Any value that is not a number, a string of digits
	 * included, throws ClassCastException; ServiceError relies on that to read codes sent as text.
	 */
	public long getNum(String key) {
		JsonValue value = map.get(key);
		if (value == null) {
			return 0;
		}
		// A fractional number is truncated, so 2.9 reads as 2.
		return ((JsonNum) value).longValue();
	}

	/**
	 * As getNum, for fractional numbers.
	 */
	public double getNumDouble(String key) {
		JsonValue value = map.get(key);
		if (value == null) {
			return 0;
		}
		// A long-valued number is widened, so 3 reads as 3.0.
		return ((JsonNum) value).doubleValue();
	}

	/**
	 * False when the key is absent or does not hold a boolean.
	 */
	public boolean getBool(String key) {
		JsonValue value = map.get(key);
		return value instanceof JsonBool && ((JsonBool) value).booleanValue();
	}

	/**
	 * Null when the key is absent or null; a string gives its raw text and any other value its
	 * JSON text.
	 */
	public String getString(String key) {
		JsonValue value = map.get(key);
		return value == null ? null : value.toString();
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public int size() {
		return map.size();
	}

	public String[] getKeys() {
		// Keys come in insertion order, in a new array on each call.
		return map.keySet().toArray(new String[map.size()]);
	}

	@Override
	public String toJsonString() {
		StringBuilder buf = new StringBuilder();
		buf.append('{');
		boolean first = true;
		for (Map.Entry<String, JsonValue> entry : map.entrySet()) {
			if (!first) {
				buf.append(',');
			}
			first = false;
			// Keys are quoted and escaped the same way as string values.
			buf.append(JsonString.quote(entry.getKey()));
			buf.append(':');
			appendValue(buf, entry.getValue());
		}
		buf.append('}');
		return buf.toString();
	}
}
