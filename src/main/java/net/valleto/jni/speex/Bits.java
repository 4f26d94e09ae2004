/*
 * Wraps a native bit buffer whose handle sits in native_ptr. The constructor allocates it through
 * native_init and finalize frees it through native_uninit, so every other method acts on the
 * buffer between those two calls.
 */
package net.valleto.jni.speex;

import net.valleto.jni.Loader;

@SuppressWarnings("all")
public class Bits {

    private long native_ptr = 0;

    static {
        Loader.init();
    }

    public Bits() {
        native_init();
    }

    public native void reset();

    public native void set(byte[] bytes, boolean insert_terminator);

    public native int size();

    public native byte[] get(int bits, boolean keep_bits);

    public native void insertTerminator();

    public native void rewind();

    private native void native_init();

    private native void native_uninit();

    @Override
    protected void finalize() throws Throwable {
        native_uninit();
        super.finalize();
    }
}
