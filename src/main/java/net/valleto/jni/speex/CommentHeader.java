/*
 * Builds and parses a comment header as a little-endian, length-prefixed byte layout: a vendor
 * string, then a comment count, then one "name=value" string per comment. Names and values sit in
 * two parallel lists that addComment grows together and that reset or fromPacket empties. toPacket
 * serializes the current state. fromPacket replaces that state, stopping quietly at the first
 * truncated or out-of-range field.
 */
package net.valleto.jni.speex;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * parsing and generating the speex comment header
 */
@SuppressWarnings("all")
public class CommentHeader {

    private static final String ENCODING = "UTF-8";

    /**
     * Falls back to an empty array if UTF-8 is unsupported, so appendString then writes a length
     * of zero.
     */
    private static byte[] string2bytes(String str) {
        byte[] r;
        try {
            r = str.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            r = new byte[0];
        }
        return r;
    }

    /**
     * Returns "=" on the same failure, which fromPacket splits into an empty name and an empty
     * value.
     */
    private static String bytes2string(byte[] buf, int start, int len) {
        String r;
        try {
            r = new String(buf, start, len, ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            r = "=";
        }
        return r;
    }

    /**
     * Writes v as four bytes, low byte first; for example, 300 gives 0x2C, 0x01, 0x00, 0x00.
     */
    private static void appendInt(List<Byte> bytes, int v) {
        bytes.add((byte) (0xff & (v)));
        bytes.add((byte) (0xff & (v >> 8)));
        bytes.add((byte) (0xff & (v >> 16)));
        bytes.add((byte) (0xff & (v >> 24)));
    }

    private static void appendBytes(List<Byte> bytes, byte[] buf) {
        for (byte b : buf) {
            bytes.add(b);
        }
    }

    private static void appendString(List<Byte> bytes, String str) {
        byte[] tmp = string2bytes(str);
        appendInt(bytes, tmp.length);
        appendBytes(bytes, tmp);
    }

    /**
     * Reassembles four little-endian bytes, and the caller must check that four bytes remain.
     * Masking with 0xff stops a byte such as 0x80 from sign-extending into the upper bits.
     */
    private static int getInt(byte[] bytes, int start) {
        return 0
                | ((0xff & bytes[start++]))
                | ((0xff & bytes[start++]) << 8)
                | ((0xff & bytes[start++]) << 16)
                | ((0xff & bytes[start++]) << 24)
                ;
    }

    private String vendor = "valleto";
    /**
     * Kept the same length as values; index i of both lists forms one comment.
     */
    private List<String> names = new LinkedList<>();
    private List<String> values = new LinkedList<>();

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void reset() {
        names.clear();
        values.clear();
    }

    public void addComment(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public int getCommentCount() {
        return names.size();
    }

    public String[] getComment(int index) {
        return new String[]{
                names.get(index),
                values.get(index)
        };
    }

    /**
     * The layout ends with a single 0xff byte after the last comment, and fromPacket never reads
     * that byte.
     */
    public byte[] toPacket() {
        List<Byte> bytes = new ArrayList<>();
        appendString(bytes, vendor);
        appendInt(bytes, names.size());
        for (int i = 0; i < names.size(); i++) {
            // A name containing "=" does not read back intact, since fromPacket splits each entry
            // at its first "=".
            appendString(bytes, String.format("%s=%s", names.get(i), values.get(i)));
        }
        bytes.add((byte) 0xff);

        byte[] r = new byte[bytes.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = bytes.get(i);
        }
        return r;
    }

    public void fromPacket(byte[] packet) {
        names.clear();
        values.clear();

        int at = 0;

        if (packet.length - at < 4) {
            return;
        }
        int vendor_len = getInt(packet, at);
        at += 4;

        // A negative or oversized vendor length keeps the previous vendor and leaves no comments.
        if (vendor_len < 0 || vendor_len > packet.length - at) {
            return;
        }
        vendor = bytes2string(packet, at, vendor_len);
        at += vendor_len;

        if (packet.length - at < 4) {
            return;
        }
        int comment_len = getInt(packet, at);
        at += 4;

        // comment_len comes from the packet unchecked, but the per-entry bounds checks end the
        // loop when the data runs out.
        for (int i = 0; i < comment_len; i++) {
            if (packet.length - at < 4) {
                break;
            }
            int len = getInt(packet, at);
            at += 4;

            if (len < 0 || len > packet.length - at) {
                break;
            }
            String data = bytes2string(packet, at, len);
            at += len;

            // Entries without "=" are dropped, so getCommentCount can end up below the count
            // stored in the packet.
            int sep = data.indexOf("=");
            if (sep >= 0) {
                names.add(data.substring(0, sep));
                values.add(data.substring(sep + 1));
            }
        }
    }
}
