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

    void doSync(boolean visible, boolean enabled, boolean clipChildren,
                boolean clipToOutline, boolean touchable, int backgroundColor,
                int borderColor, boolean strokeWillBeDrawn, float strokeWidth,
                boolean shadowWillBeDrawn, int shadowColor, boolean rotateWillBeChanged,
                float rotation, float scaleX, float scaleY, float translationX,
                boolean alphaWillBeChanged, float alpha, float elevation,
                boolean pivotWillBeChanged, float pivotX, boolean clipWillBeChanged,
                float clipX, float clipY, boolean translationYAndZWillBeChanged,
                float translationY, boolean outLineProviderWillBeChanged, Object outlineProvider,
                int[] paddings, boolean paddingWillBeChanged,
                int paddingStart, int paddingTop, int paddingEnd, int paddingBottom,
                int minWidth, boolean minHeightWillBeChanged, int minHeight,
                int maxWidth, int maxHeight,
                int layoutGravity, boolean layoutWeightWillBeChanged,
                int layoutForeground, boolean clickable, boolean longClickable,
                boolean densityWillBeChanged,
                float density, int animationCount, boolean timingCompositionSequential,
                boolean interpolatorIsLinear);

    void doSyncChildren(IView[] ch);

    void setBackgroundColor(int color);

    void setBorderColor(int color);

    int getBackgroundColor();

    int getBorderColor();

    void setBounds(float x, float y, float width, float height);

    void setPosition(float offsetX, float offsetY);
    
    void getBounds(RectF bounds);

    void getPosition(PointF position);
    
    void getPivot(PointF pivot);

    long getNativeView();

    Animation getAnimation();

    void setAnimation(Animation animation);

    void traceViews(int count);

}
