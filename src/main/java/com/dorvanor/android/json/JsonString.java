/*
 * Wraps a Java string as a JSON string value; quote produces its escaped, double-quoted text,
 * which JsonObject also uses for keys.
 */
package com.dorvanor.android.json;

/**
 * A JSON string. toString and toStringWithNoQuotation give the raw text, toJsonString the quoted
 * and escaped form.
 */
public class JsonString extends JsonValue {

	private final String value;

	public JsonString(String value) {
		this.value = value;
	}

	public String toStringWithNoQuotation() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public String toJsonString() {
		return quote(value);
	}

	static String quote(String s) {
		StringBuilder buf = new StringBuilder(s.length() + 2);
		buf.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				buf.append("\\\"");
				break;
			case '\\':
				buf.append("\\\\");
				break;
			case '\n':
				buf.append("\\n");
				break;
			case '\r':
				buf.append("\\r");
				break;
			case '\t':
				buf.append("\\t");
				break;
			case '\b':
				buf.append("\\b");
				break;
			case '\f':
				buf.append("\\f");
				break;
			// Other control characters become a four-digit lower-case hex escape, so char 0x01 is
			// written as backslash u0001; the slash and every character from 0x20 up are copied
			// unchanged.
			default:
				if (c < 0x20) {
					buf.append(String.format("\\u%04x", (int) c));
				} else {
					buf.append(c);
				}
				break;
			}
		}
		buf.append('"');
		return buf.toString();
	}
}
