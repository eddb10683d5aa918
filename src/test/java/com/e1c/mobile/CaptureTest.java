/*
 * Tests the capture activity for photos, video and audio against shadowed cameras. start() sets up
 * a device with a back and a front camera at a chosen camera2 hardware level. show() starts the
 * activity as the engine would and waits until its camera is ready, and photo() and record() press
 * the capture button and read the engine's NativeOnResult. The level decides the implementation:
 * at the legacy level the controller is CameraOldImpl over the old Camera API, at the limited
 * level it is CameraNewImpl. With no camera only audio records. start() must run before show(),
 * because show() uses the app field it sets.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import engine.CameraSensor;
import engine.Engine;
import engine.ShadowCaptureActivity;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraSensor.OldCamera.class, CameraSensor.Device.class, CameraSensor.Session.class,
        CameraSensor.JpegImage.class, ShadowImageReader.class})
public class CaptureTest {

    // Set by start() and used by show() to take the intent the engine's call started.
    private App app;

    /** Starts the app on a device with a back and a front camera whose camera2 level is given (none: no camera). */
    private void start(Integer level) throws Exception {
        app = Start.launch("").get();
        ReflectionHelpers.setStaticField(CaptureActivity.class, "cameraImplClass", null); // a new process picks again
        // With no level the device gets no camera info, profiles or camera features, so
        // isCameraSupported answers false.
        if (level == null) return;
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Each camera gets old-API info, a high-quality recording profile of 640 by 480, and
        // camera2 characteristics with the given level.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // camera 0 faces back, 1 front (camera2 counts the lens the other way round)
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 4000000, 30, 640, 480, 3, 96000, 48000, 1));
            CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(chars).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
            shadowOf(chars).set(CameraCharacteristics.LENS_FACING, 1 - id);
            // 0x21 and 0x22 are the device's formats for JPEG and for a preview surface.
            shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(0x21, new Size(640, 480)).addOutputSize(0x22, new Size(640, 480)).build());
            shadowOf(manager).addCamera(String.valueOf(id), chars);
        }
        // Without these features set, the package manager would report neither the back nor the
        // front camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    /** The engine's show() and Android starting the activity it asked for. */
    private CaptureActivity show(long handle, int mode, int side) throws Exception {
        CaptureActivity.show(handle, mode, side, 640, 480, mode == 0 ? 90 : 0, false);
        // Robolectric does not start activities on its own, so the intent recorded by show() is
        // built into an activity and set up here.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Object camera = getField(capture, "cameraController");
        // Only camera2 waits for a surface; the old implementation needs no further step after
        // setup.
        if (camera instanceof CameraNewImpl) {
            // The display hands the preview its surface, as its first frame drawn does.
            Start.runUntil(() -> getField(camera, "cameraDevice") != null);
            AutoFitTextureView view = find(capture.getWindow().getDecorView(), AutoFitTextureView.class);
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            // The photo and record helpers press the button only after this wait, once the
            // controller reports ready.
            Start.runUntil(() -> ((CaptureActivity.CameraController) camera).isReady());
        }
        return capture;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth first, returns the first match in child order, and gives null when
        // there is none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String result(long handle) throws Exception {
        // Results from earlier calls stay recorded, so the wait is for a NativeOnResult whose
        // first argument is this handle.
        Start.runUntil(() -> Engine.called("NativeOnResult") && Engine.last("NativeOnResult").arg(0).equals(handle));
        return Engine.last("NativeOnResult").toString();
    }

    /** Takes a photo; gives the picture's size and the corner where the scene's red quarter came out. */
    private String photo(long handle, int side) throws Exception {
        CaptureActivity capture = show(handle, 0, side);
        find(capture.getWindow().getDecorView(), ImageButton.class).performClick();
        Object controller = getField(capture, "cameraController");
        // The old camera's shadow does not focus by itself, so the test completes auto-focus with
        // success to let the photo be taken.
        if (controller instanceof CameraOldImpl) {
            Camera camera = getField(controller, "camera");
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        // A photo gives no path, the JPEG type and code 0. Its bytes are fetched by handle from
        // ShadowCaptureActivity.
        assertEquals("NativeOnResult(" + handle + ", null, \"image/jpeg\", 0)", result(handle));
        byte[] jpeg = ShadowCaptureActivity.picture(handle);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int w = picture.getWidth(), h = picture.getHeight();
        String[] corners = {"top left", "top right", "bottom left", "bottom right"};
        for (int i = 0; i < 4; i++) {
            // Points 5 pixels in from each corner are sampled, and red above 200 marks the red
            // quarter. For example, i = 1 reads (w - 5, 5), the top right.
            if (Color.red(picture.getPixel(i % 2 == 0 ? 5 : w - 5, i < 2 ? 5 : h - 5)) > 200) return w + "x" + h + " " + corners[i];
        }
        return w + "x" + h;
    }

    /** Records video (mode 2) or audio (mode 1) from the first click to the second. */
    private String record(long handle, int mode) throws Exception {
        CaptureActivity capture = show(handle, mode, 0);
        ImageButton button = find(capture.getWindow().getDecorView(), ImageButton.class);
        button.performClick();
        // The wait makes the second click stop a recording that is already running.
        Start.runUntil(() -> getField(capture, "recording"));
        button.performClick();
        // The folder under multimedia and the name of eight digits, an underscore and six digits
        // are cut down to folder plus extension, so a video path becomes "video.mp4".
        return result(handle).replaceAll("\"/.*/multimedia/(\\w+)/\\d{8}_\\d{6}\\.", "\"$1.");
    }

    @Test
    public void camera2LegacyLevelCapturesThroughTheOldCamera() throws Exception {
        start(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertTrue(CaptureActivity.isCameraSupported() && CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The first number is the count of sizes, followed by width and height pairs: 320x240,
        // 640x480 and 800x600.
        assertArrayEquals(new int[] {3, 320, 240, 640, 480, 800, 600}, CaptureActivity.getSupportedCameraResolutions(0));
        // A 1600x1200 request takes the 4:3 picture size, not the one nearest in width.
        Camera camera = Camera.open(0);
        CameraOldImpl old = new CameraOldImpl();
        ReflectionHelpers.setField(old, "targetWidth", 1600);
        ReflectionHelpers.setField(old, "targetHeight", 1200);
        // For a 1600 by 1200 request, 1280x960 shares its 4:3 ratio, while 1600x900 only matches
        // the width, so the choice is 1280.
        Camera.Size size = ReflectionHelpers.callInstanceMethod(old, "chooseOptimalSize",
                ClassParameter.from(List.class, Arrays.asList(camera.new Size(1600, 900), camera.new Size(1280, 960))));
        assertEquals(1280, size.width);
        camera.release();

        // The back camera's picture is turned a quarter clockwise, the front one's the other way and mirrored.
        assertEquals("480x640 top right", photo(1, 0));
        assertEquals("480x640 bottom right", photo(2, 1));
        // At this level the video also records through the old camera and ends with code 0.
        assertEquals("NativeOnResult(3, \"video.mp4\", \"video/mp4\", 0)", record(3, 2));
        CaptureActivity capture = show(4, 0, 0);
        // The capture button shows an image.
        assertNotNull(find(capture.getWindow().getDecorView(), ImageButton.class).getDrawable());
        // Going back without capturing still answers the engine, with no path, no type and code 0.
        capture.onBackPressed();
        assertEquals("NativeOnResult(4, null, null, 0)", result(4));
    }

    @Test
    public void camera2LimitedLevelCapturesThroughCamera2() throws Exception {
        start(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        assertTrue(CaptureActivity.isCameraSupported() && CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The only size offered is the 640 by 480 from the stream configuration map set in
        // start().
        assertArrayEquals(new int[] {1, 640, 480}, CaptureActivity.getSupportedCameraResolutions(0));
        CameraNewImpl camera = new CameraNewImpl();
        ReflectionHelpers.setField(camera, "requestedWidth", 1600);
        ReflectionHelpers.setField(camera, "requestedHeight", 1200);
        // chooseSize makes the same 4:3 choice over an array as the old implementation does over a
        // list.
        assertEquals(new Size(1280, 960), ReflectionHelpers.callInstanceMethod(camera, "chooseSize",
                ClassParameter.from(Size[].class, new Size[] {new Size(1600, 900), new Size(1280, 960)})));

        assertEquals("480x640 top right", photo(1, 0));
        assertEquals("480x640 bottom right", photo(2, 1));
        assertEquals("NativeOnResult(3, \"video.mp4\", \"video/mp4\", 0)", record(3, 2));
    }

    @Test
    public void withoutCameraAudioRecordsAndPhotoFailsToOpen() throws Exception {
        start(null);
        assertTrue(!CaptureActivity.isCameraSupported());

        // Audio does not need a camera, and its file lands in the audio folder as 3GPP.
        assertEquals("NativeOnResult(1, \"audio.3gp\", \"audio/3gpp\", 0)", record(1, 1));
        show(2, 0, 0);
        // A photo with no camera answers code 1 with no path and no type.
        assertEquals("NativeOnResult(2, null, null, 1)", result(2));
    }
}
