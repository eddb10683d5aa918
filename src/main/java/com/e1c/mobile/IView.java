/*
 * Declares the operations the native side calls on a view: removing or detaching it, visibility,
 * batched property updates, replacing children, reading bounds, position and pivot, and attaching
 * an animation.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.animation.Animation;

@Keep
public interface IView
{

    void removeFromParent();

    void detachNative();

    void setVisible(boolean visible);

    boolean isEnabledRecursive();

    /**
     * Each update flag is followed by the values it governs, so one call can carry any subset of
     * property changes across bounds, transform, colors, content, padding, clipping and shadow.
     */
    void doSync(boolean updateCanTouch, boolean canTouch,
                boolean updateEnabled, boolean isEnabled,
                boolean updateBorder, int color, int borderWidth,
                boolean updateCornerRadius, float cornerRadius,
                boolean updateBackColor, int backColor,
                boolean updateBounds, float left, float top, float width, float height,
                boolean updatePosition, float x, float y,
                boolean updateRotation, float angle,
                boolean updateScale, float xs, float ys,
                boolean updateAlpha, float alpha,
                boolean updateContent, Object content, int[] intervals,
                boolean updateTint, int tintColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                boolean updatePatchFlag, int patchLeft, int patchTop, int patchRight, int patchBottom,
                boolean updateModeFlags, int modeFlags,
                boolean updateClipRounded, boolean clipRounded,
                boolean updateShadow, float shadowRadius, int shadowColor,
                boolean updateClipChildren, boolean clipChildren);

    void doSyncChildren(IView[] ch);

    void setBackgroundColor(int color);

    void setBorderColor(int color);

    int getBackgroundColor();

    int getBorderColor();

    void setBounds(float x, float y, float width, float height);

    void setPosition(float x, float y);
    
    /**
     * Bounds, position and pivot are written into objects the caller supplies rather than returned
     * as new ones.
     */
    void getBounds(RectF bounds);

    void getPosition(PointF position);
    
    void getPivot(PointF pivot);

    long getNativeView();

    Animation getAnimation();

    void setAnimation(Animation animation);

    void traceViews(int count);

}
