package com.dorvanor.android.json;

/**
 * A JSON number, kept as a long when it has no fraction or exponent and as a double otherwise.
 */
class JsonNum extends JsonValue {

	private final long longValue;

	private final double doubleValue;

	private final boolean isDouble;

	JsonNum(long value) {
		longValue = value;
		doubleValue = value;
		isDouble = false;
	}

	JsonNum(double value) {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		longValue = (long) value;
		doubleValue = value;
		isDouble = true;
	}

	long longValue() {
		return longValue;
	}

	double doubleValue() {
		return doubleValue;
	}

	@Override
	public String toJsonString() {
		// A double is written with its fraction, e.g. 2.0 rather than 2.
		return isDouble ? Double.toString(doubleValue) : Long.toString(longValue);
	}
}
