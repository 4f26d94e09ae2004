/*
 * Holds Speex header fields as plain Java fields, while init, fromPacket and toPacket are native
 * methods from the loaded library. The constructors either keep the defaults, delegate to init, or
 * delegate to fromPacket. The accessors only read and write fields. header_size has neither a
 * getter nor a setter, so in Java only toString exposes it.
 */
package net.valleto.jni.speex;

import net.valleto.jni.Loader;

@SuppressWarnings("all")
public class Header {

    static {
        Loader.init();
    }

    /**
     * Placeholder order must match the argument order in toString; vbr prints as its stored int,
     * not as a boolean.
     */
    private static final String TO_STRING_FORMAT = "SpeexHeader(" +
            "speex_version_id=%d" +
            ", header_size=%d" +
            ", rate=%d" +
            ", wideband=%b" +
            ", mode_bitstream_version=%d" +
            ", nb_channels=%d" +
            ", bitrate=%d" +
            ", frame_size=%d" +
            ", vbr=%d" +
            ", frames_per_packet=%d";

    private int speex_version_id;
    private int header_size;
    private int rate;
    private boolean wideband;
    private int mode_bitstream_version;
    private int nb_channels;
    private int bitrate;
    private int frame_size;
    /**
     * Stored as an int flag: getVbr reports true for any non-zero value, and setVbr writes only 0
     * or 1.
     */
    private int vbr = 0;
    /**
     * Defaults to one frame per packet until set.
     */
    private int frames_per_packet = 1;

    /**
     * Leaves every int field at zero, wideband false, and frames_per_packet at 1.
     */
    public Header() {
    }

    public Header(int rate, int channels, boolean wide_band) {
        init(rate, channels, wide_band);
    }

    public Header(byte[] packet) {
        fromPacket(packet);
    }

    public int getSpeexVersionId() {
        return speex_version_id;
    }

    public void setSpeexVersionId(int speex_version_id) {
        this.speex_version_id = speex_version_id;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public boolean isWideband() {
        return wideband;
    }

    public void setWideband(boolean wide_band) {
        this.wideband = wide_band;
    }

    public int getModeBitstreamVersion() {
        return mode_bitstream_version;
    }

    public void setModeVitstreamVersion(int mode_bitstream_version) {
        this.mode_bitstream_version = mode_bitstream_version;
    }

    public int getChannels() {
        return nb_channels;
    }

    public void setChannels(int channels) {
        this.nb_channels = channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameSize() {
        return frame_size;
    }

    public void setFrameSize(int frame_size) {
        this.frame_size = frame_size;
    }

    public boolean getVbr() {
        return vbr != 0;
    }

    public void setVbr(boolean vbr) {
        this.vbr = vbr ? 1 : 0;
    }

    public int getFramesPerPacket() {
        return frames_per_packet;
    }

    public void setFramesPerPacket(int frames_per_packet) {
        this.frames_per_packet = frames_per_packet;
    }

    @Override
    public String toString() {
        return String.format(TO_STRING_FORMAT,
                speex_version_id,
                header_size,
                rate,
                wideband,
                mode_bitstream_version,
                nb_channels,
                bitrate,
                frame_size,
                vbr,
                frames_per_packet
        );
    }

    /**
     * Native; the Java code here sets no fields before or after the call.
     */
    public native void init(int rate, int channels, boolean wideband);

    public native void fromPacket(byte[] packet);

    public native byte[] toPacket();
}
