package com.dorvanor.android.json;

import java.util.ArrayList;

/**
 * A JSON array. A JSON null element reads as null from get.
 */
public class JsonArray extends JsonValue {

	/**
	 * Holds null for a JSON null element, and toJsonString writes it back as null.
	 */
	private final ArrayList<JsonValue> list = new ArrayList<JsonValue>();

	public JsonArray() {
	}

	/**
	 * Parses text holding a JSON array; null when the text is empty, unparsable or not an array.
	 */
	public static JsonArray parseArray(String text) {
		JsonValue value = JsonParser.parse(text);
		return value instanceof JsonArray ? (JsonArray) value : null;
	}

	public void add(JsonValue value) {
		list.add(value);
	}

	public JsonValue get(int index) {
		// Throws IndexOutOfBoundsException outside 0 to size() - 1.
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	@Override
	public String toJsonString() {
		StringBuilder buf = new StringBuilder();
		buf.append('[');
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				buf.append(',');
			}
			appendValue(buf, list.get(i));
		}
		buf.append(']');
		return buf.toString();
	}
}
