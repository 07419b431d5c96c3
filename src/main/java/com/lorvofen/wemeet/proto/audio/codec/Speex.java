/*
 * Exposes native open, encode, decode and close calls from the library loaded as speex; openCodec
 * calls open with 8 and then logs.
 */
package com.lorvofen.wemeet.proto.audio.codec;

import com.lorvofen.wemeet.im.util.Logger;

public class Speex {
    private final String tag = Speex.class.getSimpleName();

    public native int open(int compression);

    public native int decode(byte encoded[], short lin[], int size);

    public native int encode(short lin[], int offset, byte encoded[], int size);

    public native void close();

    public void openCodec() {
        open(8);
        Logger.log(tag, "speex opened");
    }

    static {
        // Runs once when the class initializes, so the library is loaded before any native method
        // here can be called.
        System.loadLibrary("speex");
    }
}
