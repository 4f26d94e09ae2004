/*
 * Loads the rrspeex native library when the class is first initialized; calling init forces that
 * loading.
 */
package net.valleto.jni;

@SuppressWarnings("all")
public class Loader {

    static {
        System.loadLibrary("rrspeex");
    }

    public static void init() {
    }
}
