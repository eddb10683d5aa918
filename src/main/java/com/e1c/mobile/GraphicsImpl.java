/*
 * Wraps an Android Canvas with three paints: a stroke paint for outlines, a fill paint for brushes
 * and a text paint for glyphs and bitmaps. Through them it offers drawing, clipping, transform and
 * text-measuring calls. Instances come from a synchronized static pool through obtain(). Each one
 * either wraps a caller's canvas or, via create(), an owned canvas drawing into a bitmap. Each
 * must be returned with free(), which resets the paints and marks it reusable. Scratch rectangles,
 * a path and a paint are static, shared by all instances and overwritten by each call that uses
 * them.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.annotation.Keep;

import java.util.Vector;

class GraphicsImpl
{
    /**
     * Scratch rectangles for drawImage, drawMaskedImage and applyAlphaMask; being static, every
     * instance overwrites the same objects on each call.
     */
    private static Rect srcRect = new Rect(),
    dstRect = new Rect();
    private static RectF tempRect = new RectF();
    /**
     * Shared paint for applyAlphaMask's shader and for getFontMetricsInt, which resets it before
     * use.
     */
    private static Paint scratchPaint = new Paint();
    /**
     * Shared path, reset and rebuilt by drawPie, fillPie, drawPolygon and fillPolygon.
     */
    private static Path pathBuffer = new Path();
    /**
     * Pool of reusable instances; obtain and clearPool lock on the vector itself.
     */
    private static Vector<GraphicsImpl> instancePool = new Vector<GraphicsImpl>(3);
    private Canvas canvas;
    /**
     * textPaint also carries the alpha and filtering used for bitmap drawing, so setAlpha and
     * setFont affect images as well as text.
     */
    private Paint strokePaint = new Paint(),
            fillPaint = new Paint(), // brush or texture
            textPaint = new Paint();
    private Bitmap bitmap;
    /**
     * Save count taken on an owned canvas; zero means the canvas came from the caller or the
     * platform is older than KitKat, and free() then drops the canvas.
     */
    private int saveCount;
    /**
     * True while handed out; obtain() skips instances with this set.
     */
    private boolean inUse;

    public static GraphicsImpl obtain(Canvas canvas)
    {
        synchronized (instancePool)
        {
            // Scans from the newest instance down, reusing the first free one and binding it to
            // the requested canvas.
            for (int i = instancePool.size() - 1; i >= 0; --i)
            {
                GraphicsImpl graphics = instancePool.elementAt(i);
                if (!graphics.inUse) {
                    graphics.inUse = true;
                    graphics.setCanvas(canvas);
                    return graphics;
                }
            }
            // No free instance: the constructor already marks it in use, so it enters the pool as
            // taken.
            GraphicsImpl graphics = new GraphicsImpl();
            graphics.setCanvas(canvas);
            instancePool.add(graphics);
            return graphics;
        }
    }

    @Keep
    public void free()
    {
        // Owned canvas: restoring to the saved count undoes transforms and clips left by callers,
        // and detaching the bitmap lets create() reuse the Canvas object.
        if (saveCount > 0)
        {
            // return the owned canvas to the state saved when it was created
            canvas.restoreToCount(saveCount);
            canvas.setBitmap(null);
        }
        else
        {
            // forget the canvas
            canvas = null;
        }

        // Paint.reset clears style and anti-aliasing too, so the constructor's defaults are
        // reapplied below.
        bitmap = null;
        strokePaint.reset();
        fillPaint.reset();
        textPaint.reset();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        inUse = false;
    }

    /**
     * Drops every pooled instance, including ones still in use; those can still be freed but
     * obtain() no longer finds them.
     */
    static void clearPool()
    {
        synchronized (instancePool)
        {
            instancePool.clear();
        }
    }

    private GraphicsImpl()
    {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        inUse = true; // a new instance is handed out right away by obtain()
    }

    /**
     * A non-null canvas belongs to the caller and is never restored here. With null, an owned
     * Canvas kept by an earlier free() is reused with its save count; otherwise a new Canvas is
     * created and, on KitKat and later, saved so free() can roll it back.
     */
    private void setCanvas(Canvas canvas)
    {
        if (canvas != null)
        {
            this.canvas = canvas;
            saveCount = 0;
        }
        else if (this.canvas == null)
        {
            this.canvas = new Canvas();
            saveCount = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ? this.canvas.save() : 0;
        }
    }

    @Keep
    public static GraphicsImpl create(int width, int height)
    {
        // obtain(null) yields an owned canvas, which is then pointed at a new ARGB_8888 bitmap of
        // the given size.
        GraphicsImpl graphics = obtain(null);
        graphics.canvas.setBitmap(graphics.bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return graphics;
    }

    @Keep
    public static GraphicsImpl create(Bitmap bitmap, boolean clear)
    {
        GraphicsImpl graphics = obtain(null);
        graphics.canvas.setBitmap(graphics.bitmap = bitmap);
        if (clear)
        {
            // CLEAR mode with color 0 makes every pixel fully transparent.
            graphics.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        return graphics;
    }

    @Keep
    public static GraphicsImpl create(Canvas canvas)
    {
        return obtain(canvas);
    }

    @Keep
    void setAntiAliasing(boolean shapes, boolean textures, boolean text)
    {
        strokePaint.setAntiAlias(shapes);
        textPaint.setAntiAlias(text);
    }

    @Keep
    public Bitmap getBitmap()
    {
        return bitmap;
    }

    @Keep
    public void translate(float dx, float dy)
    {
        canvas.translate(dx, dy);
    }

    @Keep
    public void scale(float sx, float sy)
    {
        canvas.scale(sx, sy);
    }

    @Keep
    public int save()
    {
        return canvas.save();
    }

    @Keep
    public void restore()
    {
        canvas.restore();
    }

    @Keep
    public boolean setClip(int x, int y, int width, int height)
    {
        // REPLACE discards the current clip and INTERSECT narrows it; both return false when the
        // resulting clip is empty.
        return canvas.clipRect(x, y, width, height, Region.Op.REPLACE);
    }

    @Keep
    public boolean intersectClip(int x, int y, int width, int height)
    {
        return canvas.clipRect(x, y, width, height, Region.Op.INTERSECT);
    }

    @Keep
    public void setPen(int color, float width, int join, int cap, float[] dash)
    {
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(width);
        // Join codes map 2 to ROUND, 1 to BEVEL and anything else to MITER; cap codes map 2 to
        // SQUARE, 1 to ROUND and anything else to BUTT.
        strokePaint.setStrokeJoin(join == 2 ? Paint.Join.ROUND :
                join == 1 ? Paint.Join.BEVEL : Paint.Join.MITER);
        strokePaint.setStrokeCap(cap == 2 ? Paint.Cap.SQUARE :
                cap == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        // dash holds alternating on and off lengths starting at phase 0; null gives a solid line.
        strokePaint.setPathEffect(dash != null ? new DashPathEffect(dash, 0f) : null);
    }

    @Keep
    public void drawRect(int x1, int y1, int x2, int y2)
    {
        canvas.drawRect(x1, y1, x2, y2, strokePaint);
    }

    @Keep
    public void setBrush(int color)
    {
        fillPaint.setColor(color);
    }

    @Keep
    public void setBrush(Bitmap bitmap)
    {
        // The bitmap repeats in both directions across whatever is filled with fillPaint.
        fillPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Keep
    public void fillRect(int x1, int y1, int x2, int y2)
    {
        canvas.drawRect(x1, y1, x2, y2, fillPaint);
    }

    @Keep
    public void drawLine(float x1, float y1, float x2, float y2)
    {
        canvas.drawLine(x1, y1, x2, y2, strokePaint);
    }
    
    @Keep
    public void drawUnderline(float x, float y, float length)
    {
        // Drawn with textPaint, so the underline takes the current text color and alpha.
        canvas.drawLine(x, y, x + length, y, textPaint);
    }

    @Keep
    public void drawLines(float[] points)
    {
        // points holds x1,y1,x2,y2 groups, four floats per separate segment.
        canvas.drawLines(points, strokePaint);
    }

    @Keep
    public void drawEllipse(int x1, int y1, int x2, int y2)
    {
        tempRect.set(x1, y1, x2, y2);
        // tempRect is the ellipse's bounding box.
        canvas.drawOval(tempRect, strokePaint);
    }

    @Keep
    public void fillEllipse(int x1, int y1, int x2, int y2)
    {
        tempRect.set(x1, y1, x2, y2);
        canvas.drawOval(tempRect, fillPaint);
    }


    /**
     *
     * @param alpha - 0..255
     */
    @Keep
    public void setAlpha(int alpha)
    {
        // setFont sets a full ARGB color on the same paint, which replaces this alpha.
        textPaint.setAlpha(alpha);
    }

    @Keep
    public void drawImage(int dstX, int dstY, int dstW, int dstH, Bitmap bitmap, int srcX, int srcY, int srcW, int srcH)
    {
        // Sizes become right and bottom edges: srcX 10 with srcW 20 gives left 10 and right 30.
        // The source region is scaled to fit the destination.
        srcRect.set(srcX, srcY, srcX + srcW, srcY + srcH);
        dstRect.set(dstX, dstY, dstX + dstW, dstY + dstH);
        // Bitmap filtering is on only for this draw, so scaled images look smooth and the flag is
        // not left set for text.
        textPaint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, srcRect, dstRect, textPaint);
        textPaint.setFilterBitmap(false);
    }

    @Keep
    public void drawMaskedImage(int dstX, int dstY, int dstW, int dstH, Bitmap mask, int srcX, int srcY, int srcW, int srcH, int color)
    {
        srcRect.set(srcX, srcY, srcX + srcW, srcY + srcH);
        dstRect.set(dstX, dstY, dstX + dstW, dstY + dstH);
        textPaint.setFilterBitmap(true);
        // MULTIPLY tints the mask by color: white pixels take the color exactly and black pixels
        // stay black.
        textPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(mask, srcRect, dstRect, textPaint);
        textPaint.setColorFilter(null);
        textPaint.setFilterBitmap(false);
    }

    @Keep
    public void applyAlphaMask(int dstX, int dstY, int dstW, int dstH, Bitmap bitmap, Bitmap mask)
    {
        BitmapShader shader = new BitmapShader(bitmap,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // the bitmap and the mask both cover the destination rectangle
        Matrix matrix = new Matrix();
        // Stretches the bitmap to the destination and moves it there; a 50x50 bitmap drawn into
        // 100x100 at (10,10) is scaled by 2, then shifted by 10.
        matrix.setScale((float) dstW / bitmap.getWidth(), (float) dstH / bitmap.getHeight());
        matrix.postTranslate(dstX, dstY);
        shader.setLocalMatrix(matrix);
        scratchPaint.setShader(shader);
        // extractAlpha gives an alpha-only bitmap. Drawing it with a shaded paint paints the
        // shader's colors wherever the mask is opaque, with both stretched to dstRect.
        Bitmap newBmp = mask.extractAlpha();
        dstRect.set(dstX, dstY, dstX + dstW, dstY + dstH);
        canvas.drawBitmap(newBmp, null, dstRect, scratchPaint);
        scratchPaint.setShader(null);
    }

    @Keep
    public void drawArc(int x1, int y1, int x2, int y2, float angle1, float angle2)
    {
        tempRect.set(x1, y1, x2, y2);
        // angle1 is the start and angle2 the sweep, both in degrees; useCenter false draws only
        // the curve.
        canvas.drawArc(tempRect, angle1, angle2, false, strokePaint);
    }

    @Keep
    public void drawPie(int x1, int y1, int x2, int y2, float angle1, float angle2)
    {
        pathBuffer.reset();
        tempRect.set(x1, y1, x2, y2);
        // Arc, then a line to the ellipse center, then close back to the arc start, which forms a
        // wedge outline.
        pathBuffer.arcTo(tempRect, angle1, angle2);
        pathBuffer.lineTo(tempRect.centerX(), tempRect.centerY());
        pathBuffer.close();
        canvas.drawPath(pathBuffer, strokePaint);
    }

    @Keep
    public void fillPie(int x1, int y1, int x2, int y2, float angle1, float angle2, boolean arc)
    {
        pathBuffer.reset();
        tempRect.set(x1, y1, x2, y2);
        pathBuffer.arcTo(tempRect, angle1, angle2);
        pathBuffer.lineTo(tempRect.centerX(), tempRect.centerY());
        pathBuffer.close();
        // Anti-aliasing is on only for the fill and turned back off afterwards.
        fillPaint.setAntiAlias(true);
        canvas.drawPath(pathBuffer, fillPaint);
        fillPaint.setAntiAlias(false);
        // arc adds the wedge outline in the current pen on top of the fill.
        if (arc)
        {
            canvas.drawPath(pathBuffer, strokePaint);
        }
    }

    @Keep
    public void drawPolygon(float[] points)
    {
        // points holds x,y pairs and needs an even length of at least two. The first pair starts
        // the path and close() joins the last pair back to it, so {0,0, 10,0, 10,10} gives a
        // triangle.
        int length = points.length;
        pathBuffer.reset();
        pathBuffer.moveTo(points[0], points[1]);
        for (int idx = 2; idx < length; idx += 2)
        {
            pathBuffer.lineTo(points[idx], points[idx + 1]);
        }
        pathBuffer.close();
        canvas.drawPath(pathBuffer, strokePaint);
    }

    @Keep
    public void fillPolygon(float[] points)
    {
        int length = points.length;
        pathBuffer.reset();
        pathBuffer.moveTo(points[0], points[1]);
        for (int idx = 2; idx < length; idx += 2)
        {
            pathBuffer.lineTo(points[idx], points[idx + 1]);
        }
        pathBuffer.close();
        // Same path construction as drawPolygon, filled with the current brush instead of stroked.
        canvas.drawPath(pathBuffer, fillPaint);
    }

    @Keep
    public void drawPath(Path path)
    {
        canvas.drawPath(path, strokePaint);
    }

    @Keep
    public void fillPath(Path path)
    {
        // As in fillPie, anti-aliasing is enabled only for this fill.
        fillPaint.setAntiAlias(true);
        canvas.drawPath(path, fillPaint);
        fillPaint.setAntiAlias(false);
    }

    @Keep
    public static Typeface createFont(String family, boolean bold, boolean italic)
    {
        // bold and italic together choose one of four styles for the named family.
        return italic ?
                Typeface.create(family, bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) :
                Typeface.create(family, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Keep
    public void setFont(Typeface typeface, float size, int color)
    {
        // A null typeface leaves font, size and color all unchanged.
        if (typeface != null)
        {
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(size);
            textPaint.setColor(color);
        }
    }

    @Keep
    public void drawText(char[] text, int count, float x, float y)
    {
        // ascent is negative, so y is the top of the text; with ascent -12 and y 10 the baseline
        // is at 22.
        canvas.drawText(text, 0, count, x, y - textPaint.ascent(), textPaint);
    }

    @Keep
    public void drawText(char[] text, int count, float cx, float cy, double angle, float baseX, float baseY)
    {
        // rotate the text around the center point, then draw it at its actual position
        canvas.save();
        // angle is in radians and is negated before conversion, so 0.5*PI becomes -90 degrees. The
        // rotation pivots on (cx, cy), and baseX and baseY offset the text from that center.
        float degrees = (float)Math.toDegrees(-angle);
        canvas.rotate(degrees, cx, cy);
        canvas.drawText(text, 0, count, cx + baseX, cy + baseY, textPaint);
        canvas.restore();
    }

    @Keep
    public void getTextWidths(char[] chars, int count, float[] widths)
    {
        // widths must hold at least count entries.
        textPaint.getTextWidths(chars, 0, count, widths);
    }

    @Keep
    public static void getFontMetricsInt(Typeface typeface, float size, char[] chars, float[] widths, Paint.FontMetricsInt fontMetrics)
    {
        scratchPaint.reset();
        scratchPaint.setAntiAlias(true);
        scratchPaint.setTypeface(typeface);
        scratchPaint.setTextSize(size);
        if (chars != null && widths != null)
        {
            // widths.length sets how many characters are measured, so chars must be at least that
            // long.
            scratchPaint.getTextWidths(chars, 0, widths.length, widths);
        }
        // Metrics reflect the given typeface and size, not any instance's text paint.
        scratchPaint.getFontMetricsInt(fontMetrics);
    }

    @Keep
    public static Path createPath()
    {
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        return path;
    }

    @Keep
    public static void setFillType(Path path, boolean winding)
    {
        path.setFillType(winding ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
    }

    @Keep
    public static void addArcToPath(Path path, float x1, float y1, float x2, float y2, float angle1, float angle2)
    {
        tempRect.set(x1, y1, x2, y2);
        // arcTo without forceMoveTo joins the path's current point to the arc start with a
        // straight line.
        path.arcTo(tempRect, angle1, angle2);
    }

    @Keep
    public static boolean pathContainsPoint(Path path, float x, float y)
    {
        // Tests against the path's bounding box, so a point in the empty corner of a circle's box
        // counts as contained.
        path.computeBounds(tempRect, true);
        return tempRect.contains(x, y);
    }

    @Keep
    public void rotate(float degrees)
    {
        // Positive degrees rotate clockwise on screen.
        canvas.rotate(degrees);
    }
}
