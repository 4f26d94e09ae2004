package net.valleto.jni.speex;

import net.valleto.jni.Loader;

/**
 * Java side of a native speex preprocessor state (denoise, AGC, VAD, dereverb). Ctl reads and
 * changes its settings through getNativePtr().
 */
@SuppressWarnings("all")
public class Preprocessor {

    /**
     * Handle to native state, set by native_init; 0 means none, which Ctl treats as not usable.
     */
    private long native_ptr = 0;

    static {
        // Loads the native library before any constructor can reach native_init.
        Loader.init();
    }

    /**
     * Native state for frames of frame_size samples at sampling_rate Hz is allocated here and
     * freed only in finalize.
     */
    public Preprocessor(int frame_size, int sampling_rate) {
        // Frames later handed to this state are expected to hold frame_size samples.
        native_init(frame_size, sampling_rate);
    }

    public long getNativePtr() {
        return native_ptr;
    }

    private native void native_init(int frame_size, int sampling_rate);

    private native void native_uninit();

    @Override
    protected void finalize() throws Throwable {
        // Runs only once the object is unreachable; a pointer taken from getNativePtr() must not
        // be used after that.
        native_uninit();
        super.finalize();
    }
}
