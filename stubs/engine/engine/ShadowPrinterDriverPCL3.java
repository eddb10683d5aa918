/*
 * Engine stand-in: the PCL3 image encoder. The driver declares three planes a pixel with the RGB
 * palette (ESC*r3U) and TIFF compression (ESC*b2M), so each row becomes three planes, red, green
 * and blue: one bit a pixel, most significant first, set when that channel is at least 128 (all
 * three set is white), the row padded to whole bytes, then compressed with PackBits. A pixel less
 * than half opaque is paper, white.
 */
package engine;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.PrinterDriverPCL3")
public class ShadowPrinterDriverPCL3 {

    @Implementation
    protected static byte[][] coloredTIFFEncoding(int[] pixels, int height, int width) {
        Engine.log("coloredTIFFEncoding", pixels, height, width);
        byte[][] planes = new byte[height * 3][];
        for (int y = 0; y < height; y++) {
            for (int plane = 0; plane < 3; plane++) {
                byte[] row = new byte[(width + 7) / 8];
                for (int x = 0; x < width; x++) {
                    int p = pixels[y * width + x];
                    if ((p >>> 24) < 128 || (p >> (16 - 8 * plane) & 0xFF) >= 128) row[x / 8] |= 0x80 >> (x % 8);
                }
                planes[y * 3 + plane] = packBits(row);
            }
        }
        return planes;
    }

    /** TIFF PackBits: a run of 2 to 128 equal bytes as 1-n and the byte, other bytes as n-1 and up to 128 of them. */
    static byte[] packBits(byte[] row) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < row.length) {
            int run = 1;
            while (i + run < row.length && run < 128 && row[i + run] == row[i]) run++;
            if (run > 1) {
                out.write(1 - run);
                out.write(row[i]);
                i += run;
            } else {
                int start = i++;
                while (i < row.length && i - start < 128 && (i + 1 == row.length || row[i + 1] != row[i])) i++;
                out.write(i - start - 1);
                out.write(row, start, i - start);
            }
        }
        return out.toByteArray();
    }
}
