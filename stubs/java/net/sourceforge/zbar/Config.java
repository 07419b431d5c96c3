/*
 * Stand-in for zbar's Config (net.sourceforge.zbar): the setting names ImageScanner.setConfig
 * takes. zbar's Android build decodes in native code that cannot load here, so this stand-in hands
 * decoding on to zxing (see ImageScanner).
 */
package net.sourceforge.zbar;

public class Config {

    /** Distance between scanned columns. */
    public static final int X_DENSITY = 256;
    /** Distance between scanned rows. */
    public static final int Y_DENSITY = 257;

    private Config() {
    }
}
