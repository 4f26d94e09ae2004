/*
 * Abstract base for an Ogg encoder whose state lives in native code, with its handle in
 * native_ptr. beg and end bracket that state, enc submits packets with sample positions, and
 * subclasses implement page to receive output.
 */
package net.valleto.jni.ogg;

import net.valleto.jni.Loader;

@SuppressWarnings("all")
public abstract class Encoder {

    private long native_ptr = 0;

    static {
        Loader.init();
    }

    protected abstract void page(byte[] page_buf, byte[] page_header);

    public native boolean beg();

    public native boolean end();

    public native void flush(long stream_id);

    public native boolean enc(byte[] packet, long start_sample, long samples, boolean flush);

    @Override
    protected void finalize() throws Throwable {
        end();
        super.finalize();
    }
}
