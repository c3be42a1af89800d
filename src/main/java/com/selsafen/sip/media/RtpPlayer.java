/*
 * Native bindings for RTP audio. In this code, MediaStream calls prepare, then open to get a
 * handle, then decode with that handle; encode and close take the same kind of handle.
 */
package com.selsafen.sip.media;

import android.util.Log;

public class RtpPlayer {


    static {
        Log.i("load so > ", "load jni3vays");
        // Runs once, when the class is first initialized. If the library cannot be loaded,
        // initialization fails with UnsatisfiedLinkError and none of the native methods can be
        // used.
        System.loadLibrary("jnizayanV3");
    }


    public static native int prepare(Object context, short[] indexArray);

    public static native int open(short localMediaPort, short headerLength, byte cipherEnabled, byte vadEnabled, int setID,
                                  int ndetCodec, String remoteHost);

    public static native int decode(int handle, byte[] buffer_in, short[] buffer_out, int mode);

    public static native int encode(int handle, short[] buffer_in, int length, byte[] buffer_out, int headerOffset,
                                    int rtcpSenderReportEnabled, int codecType);

    public static native int close(int handle);


}
