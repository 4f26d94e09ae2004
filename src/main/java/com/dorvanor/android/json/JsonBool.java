package com.dorvanor.android.json;

/**
 * A JSON boolean; its text is the bare literal true or false.
 */
class JsonBool extends JsonValue {

	private final boolean value;

	JsonBool(boolean value) {
		this.value = value;
	}

	boolean booleanValue() {
		return value;
	}

	@Override
	public String toJsonString() {
		// Lowercase, the only spelling JSON accepts.
		return value ? "true" : "false";
	}
}
