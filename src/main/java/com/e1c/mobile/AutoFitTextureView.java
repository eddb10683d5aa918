/*
 * Fits a camera preview TextureView to the camera's aspect ratio. setSizes stores the supported
 * sizes, clears both computed sizes and registers the view as its own surface listener. The next
 * surface-available or size-changed callback then picks a preview size, computes layoutSize,
 * requests a layout and asks the CameraNewImpl to create its preview session. A null layoutSize
 * means the view is not yet sized, so this runs once until setSizes or surface destruction clears
 * it again; prepare repeats it with the last requested size.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NewApi", "ViewConstructor"})
public class AutoFitTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private CameraNewImpl listener;

    private Size previewSize;
    private Point layoutSize;

    private Size[] supportedSizes;

    // Size from the last setViewSize call that did its work, reused by prepare.
    private int requestedWidth, requestedHeight;

    public AutoFitTextureView(Context context, CameraNewImpl listener) {
        super(context);
        this.listener = listener;
    }

    public void setSizes(Size[] sizes) {
        supportedSizes = sizes;
        previewSize = null;
        layoutSize = null;
        setSurfaceTextureListener(this);
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until a size is chosen the view takes the parent's full offer; afterwards it reports
        // layoutSize whatever the specs say.
        if (layoutSize == null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(layoutSize.x, layoutSize.y);
        }
    }

    // Ratios are short side over long side, so orientation drops out. The first pass finds the
    // closest ratio among sizes within 1920x1080. The second takes every size with exactly that
    // difference and counts it as good when it covers the view upright or turned. Example: view
    // 1080x1920 and size 1920x1080 both give 0.5625, and 1920>=1920 with 1080>=1080 make the size
    // good. If no size is within the limit, nothing matches and choices[0] is returned.
    Size chooseOptimalSize(Size[] choices, int width, int height) {
        // find sizes whose aspect ratio best matches the view
        boolean swapped = width < height;
        float targetRatio = swapped ? (float) width / (float) height : (float) height / (float) width;

        List<Size> goodSizes = new ArrayList<>();
        List<Size> badSizes = new ArrayList<>();

        float minDiff = Float.MAX_VALUE;
        for (Size sz : choices) {
            if (sz.getWidth() > 1920 || sz.getHeight() > 1080)
                continue;

            boolean cameraSwapped = sz.getWidth() < sz.getHeight();
            float cameraRatio =
                    cameraSwapped ? (float) sz.getWidth() / (float) sz.getHeight() : (float) sz.getHeight() / (float) sz.getWidth();
            float diff = Math.abs(targetRatio - cameraRatio);
            if (diff < minDiff)
                minDiff = diff;
        }


        for (Size sz : choices) {
            boolean cameraSwapped = sz.getWidth() < sz.getHeight();
            float cameraRatio =
                    cameraSwapped ? (float) sz.getWidth() / (float) sz.getHeight() : (float) sz.getHeight() / (float) sz.getWidth();
            float diff = Math.abs(targetRatio - cameraRatio);
            if (diff == minDiff) {
                if (swapped == cameraSwapped && sz.getWidth() >= width && sz.getHeight() >= height
                        || sz.getWidth() >= height && sz.getHeight() >= width)
                    goodSizes.add(sz);
                else
                    badSizes.add(sz);
            }
        }
        // Good sizes yield the minimum under SizeAreaComparator, the others the maximum.
        if (goodSizes.size() > 0) {
            return Collections.min(goodSizes, new CameraNewImpl.SizeAreaComparator());
        } else if (badSizes.size() > 0) {
            return Collections.max(badSizes, new CameraNewImpl.SizeAreaComparator());
        } else {
            for (Size sz : choices) {
                if (sz.getWidth() > 1920 || sz.getHeight() > 1080)
                    continue;
                return sz;
            }
        }
        return choices[0];
    }

    // Turns the camera size to the view's orientation and scales it by the smaller view-to-size
    // ratio so it fits; x is always the shorter side. Example: 1920x1080 in a 1000x1500 view
    // becomes 1080x1920, scaled by 1500/1920 = 0.78125 to 843.75x1500, giving (843, 1500).
    Point computeLayoutSize(Size cameraSize, int viewWidth, int viewHeight) {
        float tw = cameraSize.getWidth();
        float th = cameraSize.getHeight();

        if ((th < tw && viewHeight > viewWidth) || (th > tw && viewHeight < viewWidth)) {
            tw = cameraSize.getHeight();
            th = cameraSize.getWidth();
        }

        float sx = (float)viewHeight / th;
        float sy = (float)viewWidth / tw;
        float sc = sx < sy ? sx : sy;
        th *= sc;
        tw *= sc;

        Point size = new Point();
        if (th < tw) {
            size.x = (int) th;
            size.y = (int) tw;
        } else {
            size.x = (int) tw;
            size.y = (int) th;
        }
        return size;
    }

    // supportedSizes must already be set by setSizes; requestLayout makes onMeasure report the new
    // layoutSize.
    void setViewSize(int width, int height) {
        if (layoutSize == null) {
            requestedWidth = width;
            requestedHeight = height;
            previewSize = chooseOptimalSize(supportedSizes, width, height);
            layoutSize = computeLayoutSize(previewSize, width, height);
            requestLayout();
            listener.createPreviewSession();
        }
    }

    public void prepare() {
        if (isAvailable())
            setViewSize(requestedWidth, requestedHeight);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        setViewSize(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        setViewSize(width, height);
    }

    // Clearing both sizes lets the next available surface choose again; returning true lets the
    // SurfaceTexture be released.
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        previewSize = null;
        layoutSize = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
