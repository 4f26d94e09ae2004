/*
 * Routes Speex control requests to native code. The object-taking methods use reflect to map an
 * object to a numeric type tag and its native handle, then call the matching native overload with
 * that pair. A zero tag or a zero handle makes the getters return zero and the setters do nothing,
 * so unsupported objects and objects without a live handle never reach native code. Control code
 * numbers are passed through unchanged.
 */
package net.valleto.jni.speex;

import net.valleto.jni.Loader;

@SuppressWarnings("all")
public class Ctl {

    /**
     * Type tags sent as obj_type; zero means no supported object and is the value every guard
     * checks for.
     */
    public static final int CTL_TYPE_UNKNOWN = 0;
    public static final int CTL_TYPE_ENCODER = 1;
    public static final int CTL_TYPE_DECODER = 2;
    public static final int CTL_TYPE_PREPROCESSOR = 3;

    static {
        Loader.init();
    }

    /**
     * Coder codes and preprocessor codes share numbers: SPEEX_SET_ENH and
     * SPEEX_PREPROCESS_SET_DENOISE are both 0. The meaning of a code therefore depends on which
     * object type it is sent with.
     */
    public static final int
            /* Common controls */
            SPEEX_SET_ENH = 0,
            SPEEX_GET_ENH = 1,

            SPEEX_GET_FRAME_SIZE = 3,

            SPEEX_SET_QUALITY = 4,
            SPEEX_SET_MODE = 6,
            SPEEX_GET_MODE = 7,

            SPEEX_SET_VBR = 12,
            SPEEX_GET_VBR = 13,
            SPEEX_SET_VBR_QUALITY = 14,
            SPEEX_GET_VBR_QUALITY = 15,
            SPEEX_SET_COMPLEXITY = 16,
            SPEEX_GET_COMPLEXITY = 17,
            SPEEX_SET_BITRATE = 18,
            SPEEX_GET_BITRATE = 19,
            SPEEX_SET_SAMPLING_RATE = 24,
            SPEEX_GET_SAMPLING_RATE = 25,
            SPEEX_RESET_STATE = 26,

            SPEEX_SET_ABR = 32,
            SPEEX_GET_ABR = 33,

            SPEEX_SET_DTX = 34,
            SPEEX_GET_DTX = 35,

            SPEEX_SET_VAD = 30,
            SPEEX_GET_VAD = 31,

            SPEEX_SET_PLC_TUNING = 40, // Tuning for Packet-Loss Concealment
            SPEEX_GET_PLC_TUNING = 41,

            SPEEX_SET_VBR_MAX_BITRATE = 42, // Maximum bit-rate used in VBR
            SPEEX_GET_VBR_MAX_BITRATE = 43,

            SPEEX_SET_HIGHPASS = 44,
            SPEEX_GET_HIGHPASS = 45,

            SPEEX_GET_LOOK_AHEAD = 39,

            /* Preprocessor controls */
            SPEEX_PREPROCESS_SET_DENOISE = 0,
            SPEEX_PREPROCESS_GET_DENOISE = 1,
            SPEEX_PREPROCESS_SET_AGC = 2,
            SPEEX_PREPROCESS_GET_AGC = 3,
            SPEEX_PREPROCESS_SET_VAD = 4,
            SPEEX_PREPROCESS_GET_VAD = 5,
            SPEEX_PREPROCESS_SET_AGC_LEVEL = 6,
            SPEEX_PREPROCESS_GET_AGC_LEVEL = 7,
            SPEEX_PREPROCESS_SET_DEREVERB = 8,
            SPEEX_PREPROCESS_GET_DEREVERB = 9,
            SPEEX_PREPROCESS_SET_AGC_INCREMENT = 26,
            SPEEX_PREPROCESS_GET_AGC_INCREMENT = 27,
            SPEEX_PREPROCESS_SET_AGC_DECREMENT = 28,
            SPEEX_PREPROCESS_GET_AGC_DECREMENT = 29,
            SPEEX_PREPROCESS_SET_AGC_MAX_GAIN = 30,
            SPEEX_PREPROCESS_GET_AGC_MAX_GAIN = 31,
            /* Can't set loudness */
            SPEEX_PREPROCESS_GET_AGC_LOUDNESS = 33,
            /* Can't set gain */
            SPEEX_PREPROCESS_GET_AGC_GAIN = 35,
            SPEEX_PREPROCESS_SET_NOISE_SUPPRESS = 18,
            SPEEX_PREPROCESS_GET_NOISE_SUPPRESS = 19
            ;

    /**
     * Returns {type tag, native handle}. Null, or any class other than the three handled, yields
     * {0, 0}, which each caller treats as "do nothing".
     */
    private static long[] reflect(Object object) {
        if (object == null) {
            return new long[2];
        }
        if (object instanceof Encoder) {
            return new long[]{
                    CTL_TYPE_ENCODER,
                    ((Encoder) object).getNativePtr(),
            };
        } else if (object instanceof Decoder) {
            return new long[]{
                    CTL_TYPE_DECODER,
                    ((Decoder) object).getNativePtr(),
            };
        } else if (object instanceof Preprocessor) {
            return new long[]{
                    CTL_TYPE_PREPROCESSOR,
                    ((Preprocessor) object).getNativePtr(),
            };
        }
        return new long[2];
    }

    /**
     * For example, an object whose handle is zero returns 0 without reaching native code, so a
     * result of 0 looks the same as a real zero value.
     */
    public static int getInt(Object object, int ctl_code) {
        long[] data = reflect(object);
        if (data[0] == 0 || data[1] == 0) {
            return 0;
        }
        return getInt((int) data[0], data[1], ctl_code);
    }

    /**
     * Same guard as getInt, with 0.0f as the fallback value.
     */
    public static float getFloat(Object object, int ctl_code) {
        long[] data = reflect(object);
        if (data[0] == 0 || data[1] == 0) {
            return 0.0f;
        }
        return getFloat((int) data[0], data[1], ctl_code);
    }

    /**
     * Skips the call without any signal when reflect finds no tag or no handle, so the caller
     * cannot tell the value was not applied.
     */
    public static void setInt(Object object, int ctl_code, int value) {
        long[] data = reflect(object);
        if (data[0] == 0 || data[1] == 0) {
            return;
        }
        setInt((int) data[0], data[1], ctl_code, value);
    }

    public static void setFloat(Object object, int ctl_code, float value) {
        long[] data = reflect(object);
        if (data[0] == 0 || data[1] == 0) {
            return;
        }
        setFloat((int) data[0], data[1], ctl_code, value);
    }

    /**
     * Sends a code with no value argument, under the same guard.
     */
    public static void ctl(Object object, int ctl_code) {
        long[] data = reflect(object);
        if (data[0] == 0 || data[1] == 0) {
            return;
        }
        ctl((int) data[0], data[1], ctl_code);
    }

    /**
     * Raw overloads that take the tag and handle directly; they skip the zero checks done by the
     * object-taking methods above.
     */
    public static native int getInt(int obj_type, long obj_ptr, int ctl_code);

    public static native float getFloat(int obj_type, long obj_ptr, int ctl_code);

    public static native void setInt(int obj_type, long obj_ptr, int ctl_code, int value);

    public static native void setFloat(int obj_type, long obj_ptr, int ctl_code, float value);

    public static native void ctl(int object_type, long object_ptr, int ctl_code);

}
