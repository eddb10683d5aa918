/*
 * Engine stand-in: the ZPL image encoder. A GRF image is one bit a pixel, most significant first,
 * set for a dark pixel (one the printer marks): at least half opaque and with a luma
 * (0.299 R + 0.587 G + 0.114 B) below 128. Each row is padded to whole bytes, which the driver
 * relies on when it divides the size by the height.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.PrinterDriverZPL")
public class ShadowPrinterDriverZPL {

    @Implementation
    protected static byte[] encodeBitmapToGRF(int[] pixels, int height, int width) {
        Engine.log("encodeBitmapToGRF", pixels, height, width);
        int rowBytes = (width + 7) / 8;
        byte[] grf = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int luma = (299 * (p >> 16 & 0xFF) + 587 * (p >> 8 & 0xFF) + 114 * (p & 0xFF)) / 1000;
                if ((p >>> 24) >= 128 && luma < 128) grf[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
            }
        }
        return grf;
    }
}
