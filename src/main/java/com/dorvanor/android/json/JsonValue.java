package com.dorvanor.android.json;

/**
 * Base of every JSON value. toJsonString gives the JSON text; toString gives the plain text of a
 * scalar (a string without quotes, a number as digits) and the JSON text of a container.
 */
public abstract class JsonValue {

	public abstract String toJsonString();

	@Override
	public String toString() {
		return toJsonString();
	}

	/**
	 * Writes a value that may be null (a JSON null).
	 */
	static void appendValue(StringBuilder buf, JsonValue value) {
		// A Java null is how the parser represents JSON null, so it is written back as the literal
		// null.
		if (value == null) {
			buf.append("null");
		} else {
			buf.append(value.toJsonString());
		}
	}
}
