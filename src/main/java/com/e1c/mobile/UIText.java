/*
 * Shows text in a view whose drawing is done by native code. When a content image is set, it is
 * drawn inset by the border width. Otherwise a GraphicsImpl peer wraps the canvas for the native
 * draw call and is freed afterwards.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.support.annotation.Keep;

class UIText extends UIView {
    public static native void NativeOnDraw(long nativePeer, GraphicsImpl peer, int width, int height);
    
    @Keep
    public static IView create(long nativeView) {
        UIText view = new UIText();
        // Before Lollipop, the view gets the shared layer type and paint from UIView.
        if (preLollipop)
            view.setLayerType(layerType, layerPaint);
        view.nativeView = nativeView;
        return view;
    }
    
    public UIText() {}
    
    public void onDraw(Canvas canvas) {
        if (contentImage != null)
            contentImage.drawWithScaleMode(canvas, getWidth() - 2 * borderWidth, getHeight() - 2 * borderWidth, modeFlags, tintFilter, borderWidth);
        else {
            GraphicsImpl peer = GraphicsImpl.obtain(canvas);
            UIText.NativeOnDraw(nativeView, peer, getWidth(), getHeight());
            peer.free();
        }
    }
}
