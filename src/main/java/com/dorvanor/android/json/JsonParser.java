/*
 * Recursive-descent parser over a single string with one cursor, pos, that every read method
 * advances past what it consumed. parse skips whitespace, reads one value and requires only
 * whitespace after it. readValue dispatches on the first character to the object, array, string,
 * literal or number readers, which call back into readValue for nested values. Every syntax error
 * surfaces as an exception that parse turns into a null result, so callers cannot tell malformed
 * text from a bare null document.
 */
package com.dorvanor.android.json;

/**
 * Parses JSON text (RFC 8259) into JsonValue objects. Integers that fit in a long become longs,
 * other numbers doubles.
 */
public class JsonParser {

	private final String text;

	private int pos;

	private JsonParser(String text) {
		this.text = text;
	}

	/**
	 * Returns the parsed value, or null when the text is null, empty, malformed or has anything but
	 * whitespace after the value. A document that is just "null" also gives null.
	 */
	public static JsonValue parse(String text) {
		if (text == null) {
			return null;
		}
		JsonParser parser = new JsonParser(text);
		try {
			parser.skipWhitespace();
			// An empty or all-whitespace text makes charAt throw here, and that is caught below as
			// an index error.
			JsonValue value = parser.readValue();
			parser.skipWhitespace();
			// Trailing content, such as the x in truex or a second value, makes the whole parse
			// fail.
			if (parser.pos != text.length()) {
				return null;
			}
			return value;
		} catch (IllegalArgumentException e) {
			// Malformed text, NumberFormatException included.
			return null;
		} catch (IndexOutOfBoundsException e) {
			// Text ended in the middle of a value.
			return null;
		}
	}

	private JsonValue readValue() {
		char c = text.charAt(pos);
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return new JsonString(readString());
		case 't':
			expectWord("true");
			return new JsonBool(true);
		case 'f':
			expectWord("false");
			return new JsonBool(false);
		case 'n':
			expectWord("null");
			// JSON null is represented by a Java null, which the containers store as is.
			return null;
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return readNumber();
			}
			throw new IllegalArgumentException("unexpected character at " + pos);
		}
	}

	private JsonObject readObject() {
		JsonObject obj = new JsonObject();
		pos++;
		skipWhitespace();
		// Only an empty object may close right after the brace; a trailing comma, as in {"a":1,},
		// reaches the key check and throws.
		if (text.charAt(pos) == '}') {
			pos++;
			return obj;
		}
		while (true) {
			skipWhitespace();
			if (text.charAt(pos) != '"') {
				throw new IllegalArgumentException("expected a key at " + pos);
			}
			String key = readString();
			skipWhitespace();
			expectChar(':');
			skipWhitespace();
			// A repeated key overwrites the earlier value but keeps the key's first position in
			// the insertion order.
			obj.putValue(key, readValue());
			skipWhitespace();
			char c = text.charAt(pos++);
			if (c == '}') {
				return obj;
			}
			if (c != ',') {
				throw new IllegalArgumentException("expected , or } at " + (pos - 1));
			}
		}
	}

	private JsonArray readArray() {
		JsonArray array = new JsonArray();
		pos++;
		skipWhitespace();
		if (text.charAt(pos) == ']') {
			pos++;
			return array;
		}
		while (true) {
			skipWhitespace();
			array.add(readValue());
			skipWhitespace();
			char c = text.charAt(pos++);
			if (c == ']') {
				return array;
			}
			if (c != ',') {
				throw new IllegalArgumentException("expected , or ] at " + (pos - 1));
			}
		}
	}

	private String readString() {
		pos++;
		StringBuilder buf = new StringBuilder();
		while (true) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return buf.toString();
			}
			// Raw control characters must be escaped in JSON text, so any character below 0x20 is
			// rejected.
			if (c < 0x20) {
				throw new IllegalArgumentException("control character in string at " + (pos - 1));
			}
			if (c != '\\') {
				buf.append(c);
				continue;
			}
			char e = text.charAt(pos++);
			switch (e) {
			case '"':
			case '\\':
			case '/':
				buf.append(e);
				break;
			case 'b':
				buf.append('\b');
				break;
			case 'f':
				buf.append('\f');
				break;
			case 'n':
				buf.append('\n');
				break;
			case 'r':
				buf.append('\r');
				break;
			case 't':
				buf.append('\t');
				break;
			case 'u':
				// Each backslash-u escape gives one UTF-16 unit, so a surrogate pair written as
				// two escapes rebuilds the original character.
				buf.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default:
				throw new IllegalArgumentException("bad escape at " + (pos - 1));
			}
		}
	}

	private JsonNum readNumber() {
		int start = pos;
		boolean isDouble = false;
		if (text.charAt(pos) == '-') {
			pos++;
		}
		// A lone minus, or a dot with no digits after it, fails in skipDigits.
		pos = skipDigits(pos);
		if (pos < text.length() && text.charAt(pos) == '.') {
			isDouble = true;
			pos = skipDigits(pos + 1);
		}
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			isDouble = true;
			pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
				pos++;
			}
			pos = skipDigits(pos);
		}
		String s = text.substring(start, pos);
		// Example: 12.5e3 is read as the double 12500.0, while 9223372036854775808 overflows
		// Long.parseLong and falls through to the double 9.223372036854776E18.
		if (!isDouble) {
			try {
				return new JsonNum(Long.parseLong(s));
			} catch (NumberFormatException e) {
				// Too big for a long: kept as a double below.
			}
		}
		return new JsonNum(Double.parseDouble(s));
	}

	/**
	 * Returns the index after a run of at least one digit starting at from.
	 */
	private int skipDigits(int from) {
		int i = from;
		while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
			i++;
		}
		if (i == from) {
			throw new IllegalArgumentException("expected a digit at " + from);
		}
		return i;
	}

	private void expectWord(String word) {
		if (!text.startsWith(word, pos)) {
			throw new IllegalArgumentException("expected " + word + " at " + pos);
		}
		pos += word.length();
	}

	private void expectChar(char c) {
		if (text.charAt(pos) != c) {
			throw new IllegalArgumentException("expected " + c + " at " + pos);
		}
		pos++;
	}

	private void skipWhitespace() {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// Only the four JSON whitespace characters are skipped; others, such as a form feed,
			// end the run and then fail as unexpected.
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
				break;
			}
			pos++;
		}
	}
}
