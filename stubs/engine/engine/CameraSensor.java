/*
 * Stand-in for the camera hardware behind Robolectric's camera shadows, which hand back no
 * picture. The sensor sees a fixed scene: blue, with the top left quarter red. A picture is that
 * scene encoded as a JPEG of the size asked for, as the camera's JPEG encoder would deliver it,
 * unrotated, to android.hardware.Camera's picture callback, or, for camera2, into the
 * ImageReader a capture request targets. A camera2 capture is answered on the caller's handler
 * with autofocus locked and exposure converged, and puts a frame into each ImageReader it targets.
 * Used with @Config(shadows = ...), together with Robolectric's ShadowImageReader (the one for
 * legacy graphics), whose reader surface takes frames.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;

public final class CameraSensor {

    private CameraSensor() {
    }

    /** The scene as a JPEG of the given size. */
    public static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 2f, height / 2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** android.hardware.Camera: takePicture delivers the scene at the picture size set. */
    @Implements(Camera.class)
    public static class OldCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) {
                Camera.Size size = camera.getParameters().getPictureSize();
                jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
            }
        }
    }

    /** camera2 device: a null handler means the calling thread's looper, as on a device. */
    @Implements(CameraDeviceImpl.class)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** camera2 session: each capture gives a frame on its targets and a result with focus locked. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // An ImageReader's surface is Robolectric's own Surface subclass; the preview gets no frames.
            for (Surface target : request.getTargets()) {
                if (target.getClass() != Surface.class) target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            if (callback != null) {
                final TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
                ShadowCaptureResult values = Shadow.extract(result);
                values.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                values.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
                (handler != null ? handler : new Handler(Looper.myLooper())).post(new Runnable() {
                    public void run() {
                        callback.onCaptureCompleted(session, request, result);
                    }
                });
            }
            // Every capture gets sequence id 1, whereas a real session gives each capture a new
            // id.
            return 1;
        }

        /**
         * Does nothing here, whereas a real session cancels its repeating request.
         */
        @Implementation
        protected void stopRepeating() {
        }
    }

    /** camera2 JPEG image: its one plane holds the scene at the reader's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            final byte[] jpeg = jpeg(getWidth(), getHeight());
            return new Image.Plane[] {new Image.Plane() {
                public int getRowStride() {
                    return 0;
                }

                public int getPixelStride() {
                    return 0;
                }

                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            }};
        }
    }
}
