/*
 * Shows a legacy android.hardware.Camera preview in a SurfaceView shrunk to the camera's aspect
 * ratio. surfaceCreated binds the camera to the holder, and onMeasure records the parent's offered
 * size in viewSize. The first surfaceChanged picks a preview size from that recorded size,
 * computes layoutSize, applies the preview size, starts the preview and requests a layout.
 * surfaceDestroyed clears layoutSize so the next surface repeats the setup.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraPreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private Point viewSize = new Point();
    private Point layoutSize;

    public CameraPreviewSurface(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Uses viewSize from the last onMeasure, not w and h; the null check runs the setup once
        // per surface.
        if (camera != null && layoutSize == null) {
            Camera.Parameters parameters = camera.getParameters();

            Camera.Size previewSize = chooseOptimalPreviewSize(parameters.getSupportedPreviewSizes(), viewSize.x, viewSize.y);
            computeLayoutSize(previewSize, viewSize.x, viewSize.y);

            parameters.setPreviewSize(previewSize.width, previewSize.height);

            camera.setParameters(parameters);
            camera.startPreview();

            requestLayout();
        }
    }

    /**
     * Keeps the first size with the smallest short-to-long ratio difference, since ties don't
     * replace it; a 720x1280 view gives 0.5625, matched exactly by 1280x720. An empty list, or a
     * 0x0 view whose NaN ratio fails every comparison, yields null.
     */
    private Camera.Size chooseOptimalPreviewSize(List<Camera.Size> allSizes, int widthSize, int heightSize) {
        int width = widthSize;
        int height = heightSize;
        if (widthSize > heightSize) {
            width = heightSize;
            height = widthSize;
        }

        final float targetRatio = (float) width / (float) height;
        float minDiff = Float.MAX_VALUE;
        Camera.Size bestSize = null;
        for (Camera.Size sz : allSizes) {
            float cameraRatio = sz.height > sz.width ? (float) sz.width / (float) sz.height : (float) sz.height / (float) sz.width;
            float diff = Math.abs(targetRatio - cameraRatio);
            if (diff < minDiff) {
                minDiff = diff;
                bestSize = sz;
            }
        }
        return bestSize;
    }

    /**
     * Same fit as in AutoFitTextureView: orient the camera size like the view, scale it by the
     * smaller ratio, and store the shorter side in x.
     */
    private void computeLayoutSize(Camera.Size cameraSize, int viewWidth, int viewHeight) {
        float tw = cameraSize.width;
        float th = cameraSize.height;

        if ((th < tw && viewHeight > viewWidth) || (th > tw && viewHeight < viewWidth)) {
            tw = cameraSize.height;
            th = cameraSize.width;
        }

        float sx = (float)viewHeight / th;
        float sy = (float)viewWidth / tw;
        float sc = sx < sy ? sx : sy;
        th *= sc;
        tw *= sc;

        layoutSize = new Point();
        if (th < tw) {
            layoutSize.x = (int) th;
            layoutSize.y = (int) tw;
        } else {
            layoutSize.x = (int) tw;
            layoutSize.y = (int) th;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Recorded before the override below so surfaceChanged sees the parent's size rather than
        // layoutSize.
        viewSize.x = MeasureSpec.getSize(widthSpec);
        viewSize.y = MeasureSpec.getSize(heightSpec);
        if (layoutSize == null) {
            setMeasuredDimension(viewSize.x, viewSize.y);
        } else {
            setMeasuredDimension(layoutSize.x, layoutSize.y);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // A failure is only printed; surfaceChanged still starts the preview.
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        layoutSize = null;
    }
}
