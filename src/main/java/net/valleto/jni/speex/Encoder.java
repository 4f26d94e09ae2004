package net.valleto.jni.speex;

import net.valleto.jni.Loader;

/**
 * Java side of a native speex encoder state; Ctl reads and changes its settings through
 * getNativePtr().
 */
@SuppressWarnings("all")
public class Encoder {

    /**
     * Handle to native state, set by native_init; 0 means none, which Ctl treats as not usable.
     */
    private long native_ptr = 0;

    static {
        // Loads the native library before any constructor can reach native_init.
        Loader.init();
    }

    /**
     * Native state for the narrowband or the wideband mode is allocated here and freed only in
     * finalize.
     */
    public Encoder(boolean wide_band) {
        native_init(wide_band);
    }

    public long getNativePtr() {
        return native_ptr;
    }

    private native void native_init(boolean wide_band);

    private native void native_uninit();

    @Override
    protected void finalize() throws Throwable {
        // Runs only once the object is unreachable; a pointer taken from getNativePtr() must not
        // be used after that.
        native_uninit();
        super.finalize();
    }
}
