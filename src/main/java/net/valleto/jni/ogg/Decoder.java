/*
 * Abstract base for an Ogg decoder whose state lives in native code, with its handle in
 * native_ptr. beg and end bracket that state's lifetime, dec feeds input, and subclasses implement
 * packet to receive results.
 */
package net.valleto.jni.ogg;

import net.valleto.jni.Loader;

@SuppressWarnings("all")
public abstract class Decoder {

    private long native_ptr = 0;

    static {
        Loader.init();
    }

    /**
     * Copies the first size bytes so the native dec gets an array of exactly that length; a size
     * larger than buf.length throws.
     */
    public boolean dec(byte[] buf, int size) {
        byte[] packet = new byte[size];
        System.arraycopy(buf, 0, packet, 0, size);
        return dec(packet);
    }

    protected abstract void packet(
            boolean bos,
            boolean eos,
            byte[] packet,
            long begin_sample,
            long flush_sample,
            long end_sample);

    public native boolean beg();

    public native boolean end();

    public native boolean dec(byte[] packet);

    @Override
    protected void finalize() throws Throwable {
        end();
        super.finalize();
    }
}
