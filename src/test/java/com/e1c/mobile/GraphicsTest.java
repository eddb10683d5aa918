/*
 * Checks GraphicsImpl, the surface the engine paints through, and PDFDoc by reading back pixels
 * and file bytes. It also checks UIText and bordered UIView drawing in a launched app. Native
 * graphics mode makes Robolectric really rasterize, so getPixel returns drawn colours.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import engine.Engine;
import engine.ShadowUIText;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

    /**
     * An ARGB_8888 bitmap of one colour, used as an image source or a mask.
     */
    static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void offscreenShapesClipImagesMasksAndText() throws Exception {
        Start.launch("");
        GraphicsImpl g = GraphicsImpl.create(100, 100);
        Bitmap b = g.getBitmap();
        g.setBrush(0xFFFF0000);
        g.fillRect(10, 10, 30, 30);
        g.setPen(0xFF0000FF, 2, 0, 0, null);
        g.drawLine(0, 50, 100, 50);
        // The translation puts the ellipse at x 50..70, which covers (60, 10). Translating back
        // keeps later shapes at their given coordinates.
        g.translate(50, 0);
        g.fillEllipse(0, 0, 20, 20);
        g.translate(-50, 0);
        g.fillPolygon(new float[] {0, 60, 20, 60, 0, 80});
        Path path = GraphicsImpl.createPath();
        GraphicsImpl.addArcToPath(path, 30, 60, 50, 80, 0, 359);
        g.fillPath(path);
        // The 2 by 2 source is scaled to fill 80..100 by 0..20. The white masked image at 80..90
        // by 30..40 comes out in the given blue.
        g.drawImage(80, 0, 20, 20, solid(2, 2, 0xFF00FF00), 0, 0, 2, 2);
        g.drawMaskedImage(80, 30, 10, 10, solid(2, 2, Color.WHITE), 0, 0, 2, 2, 0xFF0000FF);
        assertEquals(0xFFFF0000, b.getPixel(20, 20));
        // fillRect(10, 10, 30, 30) stops short of 30, so (30, 30) stays transparent.
        assertEquals(0, b.getPixel(30, 30));
        assertEquals(0xFF0000FF, b.getPixel(5, 50));
        assertEquals(0xFFFF0000, b.getPixel(60, 10));
        assertEquals(0xFFFF0000, b.getPixel(3, 63));
        assertEquals(0xFFFF0000, b.getPixel(40, 70));
        assertTrue(GraphicsImpl.pathContainsPoint(path, 32, 62));
        assertEquals(0xFF00FF00, b.getPixel(90, 10));
        assertEquals(0xFF0000FF, b.getPixel(85, 35));

        // the clip takes corners, as every rectangle here does
        g.save();
        g.setClip(60, 60, 80, 80);
        g.setBrush(0xFF00FF00);
        g.fillRect(0, 0, 100, 100);
        g.restore();
        assertEquals(0xFF00FF00, b.getPixel(70, 70));
        // The green fill was limited to 60..80, leaving (85, 85) untouched.
        assertEquals(0, b.getPixel(85, 85));

        // the alpha mask lands on its destination, the image scaled over it
        GraphicsImpl m = GraphicsImpl.create(100, 100);
        Bitmap halves = solid(10, 10, 0xFF0000FF);
        // The bitmap is erased to red, then columns 5..10 are painted blue, giving a red left half
        // and a blue right half.
        halves.eraseColor(0xFFFF0000);
        new Canvas(halves).drawRect(5, 0, 10, 10, paint(0xFF0000FF));
        // The 10 by 10 image is scaled 2x onto 55..75. (58, 65) maps to source column 1.5, which
        // is red, and (72, 65) to column 8.5, which is blue. The surface outside stays
        // transparent.
        m.applyAlphaMask(55, 55, 20, 20, halves, solid(10, 10, 0xFF000000));
        assertEquals(0, m.getBitmap().getPixel(5, 5));
        assertEquals(0xFFFF0000, m.getBitmap().getPixel(58, 65));
        assertEquals(0xFF0000FF, m.getBitmap().getPixel(72, 65));

        // text in the font of the family asked for, italic too
        GraphicsImpl t = GraphicsImpl.create(100, 40);
        t.setFont(GraphicsImpl.createFont("sans-serif", true, false), 20, 0xFF000000);
        t.drawText("Hi".toCharArray(), 2, 5, 5);
        int ink = 0;
        // Counts exactly opaque black pixels; more than 50 shows glyphs were drawn.
        for (int x = 0; x < 100; x++) for (int y = 0; y < 40; y++) if (t.getBitmap().getPixel(x, y) == 0xFF000000) ink++;
        assertTrue(ink > 50);
        float[] widths = new float[2];
        GraphicsImpl.getFontMetricsInt(GraphicsImpl.createFont("monospace", false, true), 20,
                new char[] {'i', 'W'}, widths, new Paint.FontMetricsInt());
        // In the monospace family 'i' and 'W' get the same width.
        assertEquals(widths[0], widths[1], 0);
    }

    static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    @Test
    public void uiTextIsDrawnByTheEngineThroughGraphics() throws Exception {
        App app = Start.launch("").get();
        // The painter stands in for the engine's drawing and fills the top half of whatever size
        // it gets.
        ShadowUIText.painter = (view, graphics, w, h) -> {
            GraphicsImpl g = (GraphicsImpl) graphics;
            g.setBrush(0xFF00FF00);
            g.fillRect(0, 0, w, h / 2);
        };
        UIView text = WidgetsTest.add((UIView) UIText.create(0x202), 80, 20);
        View decor = app.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // With the view 20 high, y + 5 lies in the green half and y + 15 lies below it.
        assertEquals(0xFF00FF00, screen.getPixel(at[0] + 40, at[1] + 5));
        assertTrue(screen.getPixel(at[0] + 40, at[1] + 15) != 0xFF00FF00);
        // 514 is the handle 0x202. Argument 1 is read back from the recorded call, so only the
        // handle and the 80 by 20 size are checked.
        assertEquals("NativeOnDraw(514, " + Engine.last("NativeOnDraw").arg(1) + ", 80, 20)", Engine.last("NativeOnDraw").toString());
    }

    @Test
    public void bordersAndClipsDrawUnderTheManifestsTargetSdk() throws Exception {
        App app = Start.launch("").get();
        // a device checks clip operations against the app's target SDK; Robolectric leaves it at 0
        Method compatibility = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        compatibility.setAccessible(true);
        compatibility.invoke(null, app.getApplicationInfo().targetSdkVersion);
        try {
            UIView bordered = WidgetsTest.add((UIView) UIView.create(0x203), 40, 40);
            ViewTreeTest.sync(bordered, true, -1, 0xFF0000FF, 2, 0, 0, -1, 0, 0, 1, 1, null);
            ViewTreeTest.frame(app);
            // The test passes if the bordered frame draws without an exception and a clip on a
            // fresh surface still reports true.
            assertTrue(GraphicsImpl.create(10, 10).setClip(0, 0, 5, 5));
        } finally {
            // Resetting to 0 keeps the static setting from reaching later tests.
            compatibility.invoke(null, 0);
        }
    }

    @Test
    public void pdfPagesAreDrawnAndWritten() throws Exception {
        Start.launch("");
        File file = File.createTempFile("doc", ".pdf");
        PDFDoc doc = PDFDoc.create(200, 300, file.getPath());
        GraphicsImpl page = doc.createPage();
        page.setBrush(0xFFFF0000);
        page.fillRect(0, 0, 200, 150);
        doc.createPage();
        // The second page is left blank but is still counted.
        assertEquals(0, doc.close());

        byte[] pdf = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset for
        // decodeByteArray.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("/Count 2"));
        assertTrue(text.contains("/MediaBox [0 0 200 300]"));
        // The first JPEG start marker is taken as page one, whose top 150 of 300 rows were filled
        // red.
        int jpeg = text.indexOf("\u00ff\u00d8");
        Bitmap first = BitmapFactory.decodeByteArray(pdf, jpeg, pdf.length - jpeg);
        assertTrue(Color.red(first.getPixel(100, 50)) > 240 && Color.green(first.getPixel(100, 50)) < 20);
        assertTrue(Color.green(first.getPixel(100, 250)) > 240);

        // The path runs through a regular file, so it cannot be created and close returns 1.
        assertEquals(1, PDFDoc.create(200, 300, file.getPath() + "/missing/doc.pdf").close());
    }
}
