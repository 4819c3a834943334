/*
 * Declares static native methods backed by a shared library that the static block loads when the
 * class is first initialized, so none of these methods can run until that load has succeeded.
 */
package com.EVBELOR.FreshAI;

public class HprtFreshAI {
    static {
        // If the library cannot be found or loaded, class initialization fails and every later use
        // of this class fails with it.
        System.loadLibrary("HPRT_FreshAI");
    }

    public static native int AIStudyLastResult(int identity);

    public static native int[] AIResultJpg(String str);

    public static native int[] AIResultJpgSm(byte[] buffer,  int len);

    public static native int[] AIResultNV21New(byte[] buffer,  int w, int h);

    public static native int[] AIResultNV21(byte[] buffer,  int w, int h);

    public static native void AIAddStudyFromAIData(String str);

    public static native void AIStudyDel(int identity);

    public static native int Init(String path);

    public static native boolean AIRegister(String md5);

    public static native int AIStudyFromFile(int pluIndex,byte[] featureBytes,byte[]imageBytes);
}
