/*
 * Stand-in for Android's PDF writer behind android.graphics.pdf.PdfDocument (a native library that
 * Robolectric does not have). Each page is drawn on a white bitmap of the page's size; writeTo
 * writes a plain PDF with one page per finished page, each showing its bitmap as a JPEG image.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PdfDocument.PageInfo> infos = new ArrayList<PdfDocument.PageInfo>();
    private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        currentBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return current = page.newInstance(new Canvas(currentBitmap), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Android also rejects a null page with IllegalArgumentException and a finish after close,
        // and marks the page finished; this stub only checks that the page is the current one.
        if (page != current) throw new IllegalStateException("invalid page");
        infos.add(page.getInfo());
        bitmaps.add(currentBitmap);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(infos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Android also rejects a null stream with IllegalArgumentException; here a null stream
        // fails only at the end, when the finished bytes are written out.
        if (closed) throw new IllegalStateException("document is closed!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        int n = bitmaps.size();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            int w = infos.get(i).getPageWidth(), h = infos.get(i).getPageHeight();
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents "
                    + (4 + 3 * i) + " 0 R /Resources << /XObject << /Im " + (5 + 3 * i) + " 0 R >> >> >>");
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q";
            object(pdf, offsets, "<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            offsets.add(pdf.size());
            write(pdf, (5 + 3 * i) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
            jpeg.writeTo(pdf);
            write(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
        // Android's close throws IllegalStateException while a page is still open; this stub drops
        // the open page instead.
        closed = true;
        current = null;
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }
}
