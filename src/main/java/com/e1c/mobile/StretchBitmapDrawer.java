/*
 * Draws a bitmap into a canvas under one of several scale modes, optionally cropped to stretchArea
 * and optionally wrapped in a NinePatch whose chunk setPadding builds. setRect and setPadding take
 * effect only through the next setBitmap, which reads them at that point. drawWithScaleMode
 * computes the target rectangle into the shared sTempRect, prepares the shared sPaint when a color
 * filter is given, and draws either tiled or once. For plain bitmaps a scaled or cropped copy is
 * cached in scaledCache and reused while the target rectangle stays the same.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StretchBitmapDrawer {
    /**
     * Holds a Bitmap or a NinePatch, as isSimpleBitmap records.
     */
    Object drawable;
    boolean isSimpleBitmap;

    ByteBuffer patchData;
    Rect stretchArea;
    int bitmapWidth, bitmapHeight;
    /**
     * Scaled or cropped copy of the plain bitmap, tied to cacheRect and to its own size; cleared
     * by every setBitmap.
     */
    Bitmap scaledCache;
    Rect cacheRect = new Rect(); // the target rect scaledCache was made for

    /**
     * Static, so every instance shares them and each draw rewrites them; draws on several threads
     * at once would overwrite each other's rectangle and filter.
     */
    static Rect sTempRect = new Rect();
    static Paint sPaint = new Paint();

    static {
        sPaint.setDither(false);
        sPaint.setAntiAlias(false);
        sPaint.setStyle(Paint.Style.FILL);
    }

    public void setRect(int left, int top, int right, int bottom) {
        stretchArea = new Rect(left, top, right, bottom);
    }

    /**
     * Crops only when stretchArea differs from the whole bitmap. A null bitmap makes drawable null
     * so nothing is drawn, while the old sizes and flag stay.
     */
    public void setBitmap(Bitmap bitmap) {
        scaledCache = null;
        System.gc();

        if (bitmap != null) {
            if (stretchArea != null && (stretchArea.left != 0 || stretchArea.top != 0
                    || stretchArea.right != bitmap.getWidth() || stretchArea.bottom != bitmap.getHeight()))
                bitmap = Bitmap.createBitmap(bitmap, stretchArea.left, stretchArea.top, stretchArea.width(), stretchArea.height());
            if (patchData != null) {
                drawable = new NinePatch(bitmap, patchData.array(), null);
                isSimpleBitmap = false;
            } else {
                drawable = bitmap;
                isSimpleBitmap = true;
            }
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        } else {
            drawable = bitmap;
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        if (patchData == null) {
            // The chunk is 84 bytes: four single bytes and twenty ints. The padding ints land at
            // byte offsets 32, 36, 40 and 44, which the else branch rewrites in place.
            patchData = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
            patchData.put((byte) 1); //was translated
            patchData.put((byte) 2); //divx count
            patchData.put((byte) 2); //divy count
            patchData.put((byte) 9); //color count
            patchData.putInt(0); //skip
            patchData.putInt(0); //skip
            patchData.putInt(0); //skip
            patchData.putInt(0); //skip
            patchData.putInt(0); //skip
            patchData.putInt(0);
            patchData.putInt(0);
            patchData.putInt(left);
            patchData.putInt(right);
            patchData.putInt(top);
            patchData.putInt(bottom);
            for (int i = 0; i < 9; ++i)
                patchData.putInt(1);
        } else {
            patchData.putInt(8 * 4, left);
            patchData.putInt(9 * 4, right);
            patchData.putInt(10 * 4, top);
            patchData.putInt(11 * 4, bottom);
        }
    }

    public void drawWithScaleMode(Canvas canvas, int width, int height, int scaleMode,
                                  PorterDuffColorFilter filter, int offset) {
        if (drawable != null) {
            double w = width;
            double h = height;
            double scale;
            double scaledW;
            double scaledH;

            // Modes 0 to 2 stretch, fit inside or fill; 3 to 11 place the unscaled bitmap; 12
            // tiles; 13 fills anchored at the bottom. Any other value leaves sTempRect as the
            // previous draw left it.
            switch (scaleMode) {
                case 0:
                    sTempRect.set(0, 0, width, height);
                    break;
                case 1:
                    // Example: a 50x50 bitmap in 200x100 scales by min(4, 2) = 2 to 100x100,
                    // giving (50, 0, 150, 100).
                    scale = Math.min(w / bitmapWidth, h / bitmapHeight);
                    scaledW = bitmapWidth * scale;
                    scaledH = bitmapHeight * scale;
                    sTempRect.left = (int) Math.round((w - scaledW) / 2);
                    sTempRect.top = (int) Math.round((h - scaledH) / 2);
                    sTempRect.right = (int) Math.round((w + scaledW) / 2);
                    sTempRect.bottom = (int) Math.round((h + scaledH) / 2);
                    break;
                case 2:
                    // In the same example, max(4, 2) = 4 gives 200x200 at (0, -50, 200, 150),
                    // overflowing at top and bottom.
                    scale = Math.max(w / bitmapWidth, h / bitmapHeight);
                    scaledW = bitmapWidth * scale;
                    scaledH = bitmapHeight * scale;
                    sTempRect.left = (int) Math.round((w - scaledW) / 2);
                    sTempRect.top = (int) Math.round((h - scaledH) / 2);
                    sTempRect.right = (int) Math.round((w + scaledW) / 2);
                    sTempRect.bottom = (int) Math.round((h + scaledH) / 2);
                    break;
                case 3: //center
                    sTempRect.left = (int) Math.round((w - bitmapWidth) / 2);
                    sTempRect.top = (int) Math.round((h - bitmapHeight) / 2);
                    sTempRect.right = sTempRect.left + bitmapWidth;
                    sTempRect.bottom = sTempRect.top + bitmapHeight;
                    break;
                case 4: //top
                    sTempRect.left = (int) Math.round((w - bitmapWidth) / 2);
                    sTempRect.top = 0;
                    sTempRect.right = sTempRect.left + bitmapWidth;
                    sTempRect.bottom = bitmapHeight;
                    break;
                case 5: //bottom
                    sTempRect.left = (int) Math.round((w - bitmapWidth) / 2);
                    sTempRect.top = height - bitmapHeight;
                    sTempRect.right = sTempRect.left + bitmapWidth;
                    sTempRect.bottom = height;
                    break;
                case 6: //left
                    sTempRect.left = 0;
                    sTempRect.top = (int) Math.round((h - bitmapHeight) / 2);
                    sTempRect.right = bitmapWidth;
                    sTempRect.bottom = sTempRect.top + bitmapHeight;
                    break;
                case 7: //right
                    sTempRect.left = width - bitmapWidth;
                    sTempRect.top = (int) Math.round((h - bitmapHeight) / 2);
                    sTempRect.right = width;
                    sTempRect.bottom = sTempRect.top + bitmapHeight;
                    break;
                case 8: //top left
                    sTempRect.set(0, 0, bitmapWidth, bitmapHeight);
                    break;
                case 9: //top right
                    sTempRect.set(width - bitmapWidth, 0, width, bitmapHeight);
                    break;
                case 10: //bottom left
                    sTempRect.set(0, height - bitmapHeight, bitmapWidth, height);
                    break;
                case 11: //bottom right
                    sTempRect.set(width - bitmapWidth, height - bitmapHeight, width, height);
                    break;
                case 12: //pattern
                    break;
                case 13: //bottom outside
                    // As mode 2 but bottom-aligned; the example gives (0, -100, 200, 100).
                    scale = Math.max(w / bitmapWidth, h / bitmapHeight);
                    scaledW = bitmapWidth * scale;
                    scaledH = bitmapHeight * scale;
                    sTempRect.left = (int) Math.round((w - scaledW) / 2);
                    sTempRect.right = (int) Math.round((w + scaledW) / 2);
                    sTempRect.bottom = height;
                    sTempRect.top = (int) Math.round(height - scaledH);
                    break;
                default:
                    break;
            }

            // A paint is used only with a filter, which then stays set on sPaint; bitmap filtering
            // is turned on only for plain bitmaps.
            Paint paint = null;
            if (filter != null) {
                paint = sPaint;
                paint.setColorFilter(filter);

                if (isSimpleBitmap) {
                    paint.setFilterBitmap(true);
                } else {
                    paint.setFilterBitmap(false);

                    ((NinePatch) drawable).setPaint(paint);
                }
            } else if (!isSimpleBitmap) {
                // Without a filter the nine-patch must not keep the shared paint of an earlier one.
                ((NinePatch) drawable).setPaint(null);
            }

            if (scaleMode == 12) {
                // Tiles from offset in bitmap-sized steps until the area plus offset is covered:
                // with w 100 and bitmap width 40, columns start at 0, 40 and 80, the last reaching
                // 120.
                for (int i = offset; i < h + offset; i += bitmapHeight) {
                    for (int j = offset; j < w + offset; j += bitmapWidth) {
                        sTempRect.set(j, i, j + bitmapWidth, i + bitmapHeight);
                        if (isSimpleBitmap)
                            canvas.drawBitmap((Bitmap) drawable, null, sTempRect, paint);
                        else
                            ((NinePatch) drawable).draw(canvas, sTempRect);
                    }
                }
            } else if (!sTempRect.isEmpty()) {
                // offset moves both axes by the same amount; an empty rectangle draws nothing.
                sTempRect.offset(offset, offset);

                if (isSimpleBitmap) {
                    int rectWidth = sTempRect.width();
                    int rectHeight = sTempRect.height();
                    // The scaled copy is cached and made again only when the target rect changes,
                    // which saves rescaling on every frame.
                    if (bitmapWidth != rectWidth || bitmapHeight != rectHeight) {
                        // The copy is dropped when its size or the rectangle it was made for
                        // differs; System.gc then asks for the old pixels to be reclaimed before a
                        // new copy is allocated.
                        if (scaledCache != null && (scaledCache.getWidth() != rectWidth
                                || scaledCache.getHeight() != rectHeight || !cacheRect.equals(sTempRect))) {
                            scaledCache = null;
                            System.gc();
                        }
                        // A failed copy is printed, and nothing is drawn this time.
                        try {
                            if (scaledCache == null) {
                                // Filtered scaling to the rectangle's size, so the copy is drawn
                                // at the rectangle's origin without further scaling.
                                scaledCache = Bitmap.createScaledBitmap((Bitmap) drawable, rectWidth, rectHeight, true);
                                cacheRect.set(sTempRect);
                            }

                            canvas.drawBitmap(scaledCache, sTempRect.left, sTempRect.top, paint);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Here the bitmap is unscaled but larger than the view on both axes, so
                        // only the visible part is copied. Example: a 300x300 bitmap centered in
                        // 100x100 sits at (-100, -100); l and t clamp to 0, and a 100x100 copy
                        // taken from (100, 100) is drawn at (0, 0).
                        if (rectWidth > width && rectHeight > height) {


                            int l = sTempRect.left < 0 ? 0 : sTempRect.left;
                            int t = sTempRect.top < 0 ? 0 : sTempRect.top;

                            // scaledCache is shared with the scaled case above; the size and
                            // cacheRect checks tell the two uses apart.
                            if (scaledCache != null && (scaledCache.getWidth() != width - l
                                    || scaledCache.getHeight() != height - t || !cacheRect.equals(sTempRect))) {
                                scaledCache = null;
                                System.gc();
                            }
                            try {
                                if (scaledCache == null) {
                                    scaledCache = Bitmap.createBitmap((Bitmap) drawable, l - sTempRect.left, t - sTempRect.top, width - l, height - t);
                                    cacheRect.set(sTempRect);
                                }
                                canvas.drawBitmap(scaledCache, l, t, paint);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Otherwise the bitmap is drawn unscaled at the rectangle's origin,
                            // even if one axis overflows.
                            canvas.drawBitmap((Bitmap) drawable, sTempRect.left, sTempRect.top, paint);
                        }
                    }
                } else {
                    ((NinePatch) drawable).draw(canvas, sTempRect);
                }
            }
        }
    }
}
