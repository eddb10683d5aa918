/*
 * Draws a spinner of twelve radial line segments, each with its own alpha, around the centre of
 * the view. Native code drives it through doAISync and syncHourglassAI, which store settings and
 * may call setRunning. While running, a main-looper Handler calls run every 50 ms to fade the
 * segments, light the next one and advance the spin angle. When stopped, only the segments up to
 * the progress position are drawn. The static segmentPaint, created in doAISync, is shared by
 * every instance and must exist before onDraw runs.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

class UIActivityIndicator extends UIView implements Runnable {
    float strokeWidth;
    int color;
    float progress;
    float progressMax = 1.f;
    boolean running;
    boolean reversed;
    
    /**
     * Angle in radians; 0 points straight up because onDraw uses sin for x and minus cos for y.
     */
    float angle;
    float angularVelocity;
    int frameIndex;
    /**
     * Per-segment alpha from 0 to 255, combined with the RGB part of color in onDraw.
     */
    int[] segmentAlphas = new int[12];
    
    @Keep
    public static IView create(long nativeView) {
        return new UIActivityIndicator(nativeView);
    }
    
    @Keep
    public UIActivityIndicator(long nativeView) {
        this.nativeView = nativeView;
        // Lights the first segment so a new indicator shows something before any animation tick.
        segmentAlphas[0] = 255;
    }
    
    /**
     * Set when running starts and cleared by onDraw, so run skips animation steps until one frame
     * has been drawn.
     */
    boolean needsRedraw;
    Handler mHandler;
    
    static Paint segmentPaint;
    
    public void setRunning(boolean r) {
        running = r;
        if (r) {
            // A handler that already exists has its pending run removed first, so a restart never
            // leaves two 50 ms chains posting at once.
            if (mHandler == null)
                mHandler = new Handler(Looper.getMainLooper());
            else
                mHandler.removeCallbacks(this);
            
            mHandler.postDelayed(this, 50);
            
            frameIndex = 0;
            angle = (reversed ? (float)(Math.PI) : 0.f);
            // Starting speed in radians per tick; run subtracts 0.00436332313 each tick, so the
            // spin stops after 24 ticks (about 1.2 s).
            angularVelocity = 0.10471976f;
            needsRedraw = true;
        } else {
            // Dropping the handler is what ends the loop, since run reposts itself only while
            // mHandler is not null.
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
                mHandler = null;
            }
            angle = (reversed ? (float)(Math.PI) : 0.f);
            angularVelocity = 0.f;
            for (int i = 0; i < 12; i++)
                segmentAlphas[i] = 0;
        }
    }
    
    @Keep
    public void doAISync(boolean updateStrokeWidth, float strokeWidth, boolean updateProgress, float progress, float progressMax, boolean updateRunning, boolean running, boolean updateReversed, boolean reversed, boolean updateColor, int color) {
        if (segmentPaint == null) {
            segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            segmentPaint.setStyle(Paint.Style.STROKE);
            segmentPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        
        if (updateStrokeWidth)
            this.strokeWidth = strokeWidth;
        if (updateColor)
            this.color = color;
        // reversed is applied before setRunning so the starting angle picks up the new direction.
        if (updateReversed)
            this.reversed = reversed;
        if (updateRunning)
            setRunning(running);
        // Runs after running is updated, so this branch sees the new state. When stopped, it
        // lights the segment at the progress position; for example progress 0.5 of 1 gives index
        // 5.
        if (updateProgress) {
            this.progress = progress;
            this.progressMax = progressMax;
            if (!this.running)
                segmentAlphas[(int)(this.progress * 11.f / this.progressMax)] = 255;
            else if (this.progress <= 0.f)
                segmentAlphas[0] = 255;
        }
        
        invalidate();
    }
    
    @Keep
    public void syncHourglassAI(boolean updateRunning, boolean running) {
        if (updateRunning)
            setRunning(running);
        invalidate();
    }
    
    public void removeFromParent() {
        // Stops the repeating callback so a detached view is no longer animated.
        super.removeFromParent();
        setRunning(false);
    }
    
    public void run() {
        if (!needsRedraw) {
            // Every alpha drops by 20 before the current segment is set to 255, so a lit segment
            // fades out over 13 ticks and leaves a trail behind the head.
            for (int i = 0; i < 12; i++)
                segmentAlphas[i] = Math.max(0, segmentAlphas[i] - 20);
            segmentAlphas[frameIndex] = 255;
            frameIndex = (frameIndex + 1) % 12;
            angle += angularVelocity;
            angularVelocity = Math.max(0.f, angularVelocity - 0.00436332313f);
            postInvalidate();
        }
        
        if (mHandler != null)
            mHandler.postDelayed(this, 50);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Example: a 100x80 view with stroke 4 gives total 76, segments from radius 19 to 38,
        // centre (50, 40).
        final float totalRadius = Math.min(boundsWidth, boundsHeight) - strokeWidth;
        final float innerRadius = totalRadius / 4;
        final float outerRadius = totalRadius / 2;
        final float cx = boundsWidth / 2.f;
        final float cy = boundsHeight / 2.f;
        // Stopped: progress 0.5 of 1 gives (int)5.5 + 1 = 6 segments.
        int segments = running ? 12 : (int)(progress * 11.f / progressMax) + 1;
        
        segmentPaint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < segments; i++) {
            // Segments are 30 degrees apart, so twelve of them close the circle.
            final float a = angle + i * (float)(Math.PI / 6.0);
            // Keeps the RGB bits of color and replaces its alpha with this segment's value; the
            // result is written back into the field.
            color = (color & 0xffffff) + (segmentAlphas[i] << 24);
            segmentPaint.setColor(color);
            canvas.drawLine(cx + innerRadius * (float)(Math.sin(a)),
                    cy - innerRadius * (float)(Math.cos(a)),
                    cx + outerRadius * (float)(Math.sin(a)),
                    cy - outerRadius * (float)(Math.cos(a)),
                    segmentPaint);
        }
        needsRedraw = false;
    }
    
}
