/*
 * Stand-in for zbar's Symbol (net.sourceforge.zbar): one barcode found by ImageScanner.
 */
package net.sourceforge.zbar;

public class Symbol {

    /**
     * Unlike zbar's Symbol, this holds only the text, with no symbol type or location.
     */
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The text the barcode holds. */
    public String getData() {
        return data;
    }
}
