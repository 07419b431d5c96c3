/*
 * Stand-in for zbar's ImageScanner (net.sourceforge.zbar). zbar's Android build decodes in native
 * code that a JVM cannot load, so the decoding is handed on to zxing: the image's luminance in its
 * crop area is binarized and searched for every barcode zxing reads (QR codes among them).
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private final GenericMultipleBarcodeReader reader =
            new GenericMultipleBarcodeReader(new MultiFormatReader());
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /**
     * zbar's scan-line densities; zxing searches the whole crop area its own way, so they are not
     * needed for the decode.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Scans the image; returns how many barcodes were found, which getResults then holds. */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        byte[] data = image.getData();
        if (data != null && data.length >= image.getWidth() * image.getHeight()
                && image.getCropWidth() > 0 && image.getCropHeight() > 0) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, image.getWidth(),
                    image.getHeight(), image.getCropX(), image.getCropY(), image.getCropWidth(),
                    image.getCropHeight(), false);
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                for (Result result : reader.decodeMultiple(bitmap)) {
                    found.add(new Symbol(result.getText()));
                }
            } catch (NotFoundException e) {
                // no barcode in this image
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
