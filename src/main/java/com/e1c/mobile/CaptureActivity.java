/*
 * Runs a full-screen capture screen that takes a photo, records video or records audio for native
 * code, and reports the outcome through a native handle. show() packs the handle, mode and camera
 * settings into an intent; onCreate reads them back and builds either a camera view or an audio
 * view. Camera work goes through a CameraController whose class is picked once by reflection: the
 * Camera2-based class on Android 6 and later when it reports support, otherwise the older class.
 * An orientation listener keeps the screen locked to portrait while still tracking how the device
 * is held, rotating the buttons and supplying getCameraRotation. Each send method passes a result
 * to native code, finishes the activity and zeroes the handle, so only the first of them reaches
 * native code.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.lang.reflect.Method;

public class CaptureActivity extends Activity implements OnClickListener
{
    /**
     * These static fields outlive one activity instance; onCreate resets the angles and
     * naturalPortrait, and show() sets deviceRotation just before the activity starts.
     */
    static private boolean naturalPortrait = true;
    /**
     * previousAngle is the last angle the buttons were rotated to, and currentAngle is the newest
     * bucketed sensor angle; both are 0, 90, 180 or 270.
     */
    static private int previousAngle = 0;
    static private int currentAngle = 0;
    static private int deviceRotation = 0;

    /**
     * The cache is set only on success, so after a failed lookup the next call tries again.
     */
    static private Class<?> cameraImplClass = null;

    static private Class<?> getCameraClass()
    {
        if (cameraImplClass == null)
        {
            try
            {
                // Camera2 is used only from Android 6 on, and only if its own
                // isCamera2ApiSupported says yes; the invoke target is ignored because the method
                // is static.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    Class<?> cameraNewImplClass = Class.forName("com.e1c.mobile.CameraNewImpl");
                    Method method = cameraNewImplClass.getDeclaredMethod("isCamera2ApiSupported", (Class[])null);
                    if ((boolean)method.invoke(cameraNewImplClass))
                        cameraImplClass = cameraNewImplClass;
                }
                if (cameraImplClass == null) // либо не Android 6, либо Camera2 не поддерживается
                    cameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
            }
            catch(Exception e)
            {
                // An exception here, even one thrown in the Camera2 probe, skips the older class
                // and returns null for this call.
                e.printStackTrace();
            }
        }
        return cameraImplClass;
    }
    
    static CameraController createCameraController()
    {
        try
        {
            // Any failure, including a null class from getCameraClass, comes back as null.
            return (CameraController)getCameraClass().getDeclaredConstructor(new Class[0]).newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Root layout used from Android 7 on, so the multi-window handler in onCreate can turn the
     * whole screen without the activity itself changing orientation.
     */
    static class RotatedFrameLayout extends FrameLayout
    {
        public RotatedFrameLayout(Context context)
        {
            super(context);
        }

        float rotation;

        @SuppressLint("NewApi")
        @Override
        public void setRotation(float rotation)
        {
            // The angle is only stored here; onMeasure applies it after the new layout pass, once
            // the size and pivot are known.
            this.rotation = rotation;
            requestLayout();
        }

        @SuppressLint("NewApi")
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            float parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            float parentHeight = MeasureSpec.getSize(heightMeasureSpec);

            // For quarter turns the width and height specs are swapped, so the children are laid
            // out for the turned shape. For example, a 600 by 1000 parent at -90 measures the
            // content 1000 wide and 600 tall, with the pivot at (500, 500).
            if (rotation == -90)
            {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                super.setPivotX(parentHeight / 2);
                super.setPivotY(parentHeight / 2);
            }
            else if (rotation == -270)
            {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                super.setPivotX(parentWidth / 2);
                super.setPivotY(parentWidth / 2);
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                super.setPivotX(parentWidth / 2);
                super.setPivotY(parentHeight / 2);
            }
            // Calls the FrameLayout version directly; calling the override would only store the
            // angle and request another layout.
            super.setRotation(rotation);
        }
    }

    /**
     * Holds the camera or audio views; it is set as the content view in both modes.
     */
    private FrameLayout rootLayout;

    private Chronometer timer;
    private OrientationEventListener orientationListener;

    private MediaRecorder mediaRecorder;
    private CameraController cameraController;

    private ImageButton captureButton;
    private ImageButton switchCameraButton;
    /**
     * Set by every click; while it is true the orientation listener ignores sensor events, so the
     * angle in use at capture time stays fixed.
     */
    private boolean clickInProgress = false;

    /**
     * recording is true once the MediaRecorder has started, and recorderPrepared once prepare()
     * has succeeded; releaseRecorder uses both to decide whether to call stop() and reset().
     */
    private boolean recording;
    private boolean recorderPrepared;

    /**
     * -1 marks that no multi-window rotation has been applied yet.
     */
    private int lastMultiWindowRotation = -1;
    /**
     * Path of the recording file; releaseRecorder sets it to null if stopping fails.
     */
    private String outputPath;
    private long startTime;
    /**
     * Zero once a result has been sent, or when the intent carried no extras; every send method
     * and getStream checks it.
     */
    private long nativeHandle;
    /**
     * 0 is photo, 1 is audio only, 2 is video, as the branches in onClick show.
     */
    private int mode;
    private int width;
    private int height;
    private int quality;
    private boolean monochrome;

    /**
     * Implemented by the camera class picked in getCameraClass. The activity calls init once in
     * onCreate, onResume and onPause with its own lifecycle, and release from finish.
     * configureRecorder runs before the output file is set and prepare() is called;
     * onRecorderPrepared runs after prepare().
     */
    public interface CameraController
    {
        public void init(CaptureActivity activity, FrameLayout container, int cameraSide, int mode, int quality, int width, int height, boolean monochrome);
        public void release();
        public boolean isReady();
        public void switchCamera();
        public void startCapture();
        public void onResume();
        public void onPause();
        public void configureRecorder(MediaRecorder mediaRecorder);
        public void onRecorderPrepared(MediaRecorder mediaRecorder);
    };

    private void hideTitleAndStatusBar()
    {
        // requestWindowFeature must come before setContentView; onCreate calls this method first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Keep
    public static boolean isCameraSupported()
    {
        try
        {
            Class<?> cameraClass = getCameraClass();
            Method method = cameraClass.getDeclaredMethod("isCameraSupported", (Class[])null);
            return (boolean)method.invoke(cameraClass);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Keep
    public static boolean isSpecificDeviceCameraSupported(int cameraSide)
    {
        try
        {
            Class<?> cameraClass = getCameraClass();
            Method method = cameraClass.getDeclaredMethod("isSpecificDeviceCameraSupported", new Class[]{int.class});
            return (boolean)method.invoke(cameraClass, cameraSide);
        }
        catch (Exception e)
        {
            return false;
        }
    }
 
    @Keep
    public static int[] getSupportedCameraResolutions(int cameraSide)
    {
        try
        {
            Class<?> cameraClass = getCameraClass();
            Method method = cameraClass.getDeclaredMethod("getSupportedCameraResolutions", new Class[]{int.class});
            return (int[])method.invoke(cameraClass, cameraSide);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Decides whether the switch-camera button is added; a failed lookup counts as a single
     * camera.
     */
    private static boolean hasSeveralCameras()
    {
        try
        {
            Class<?> cameraClass = getCameraClass();
            Method method = cameraClass.getDeclaredMethod("hasSeveralCameras", (Class[])null);
            return (boolean)method.invoke(cameraClass);
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * The code pairs result 0 with back or a finished capture, 1 with a partial result, 2 with
     * stop and 3 with abort.
     */
    static native void NativeOnResult(long nativeHandle, String outputPath, String mimeType, int result);
    static native NativeFileOutputStream NativeGetStream(long nativeHandle);

    @Keep
    public static void show(long nativeHandle, int mode, int cameraSide, int width, int height, int quality, boolean monochrome)
    {
        deviceRotation = Utils.getRotation();

        Activity activity = App.sActivity;

        Intent intent = new Intent(activity, CaptureActivity.class);
        Bundle extras = new Bundle();
        extras.putLong("native", nativeHandle);
        extras.putInt("mode", mode);
        // Photo mode carries the camera side, size, quality and monochrome flag, and video mode
        // carries the side and quality; audio mode carries only the handle and the mode.
        switch (mode)
        {
            case 0:
                extras.putInt("camera_type", cameraSide);
                extras.putInt("width", width);
                extras.putInt("height", height);
                extras.putInt("quality", quality);
                extras.putBoolean("monochrome", monochrome);
                break;
            case 2:
                extras.putInt("camera_type", cameraSide);
                extras.putInt("quality", quality);
                break;
        }
        intent.putExtras(extras);
        // With SINGLE_TOP, an instance already on top gets the intent through onNewIntent and is
        // not created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void finish()
    {
        // Every send method finishes through here, so the recorder is stopped and the camera
        // released before the activity closes.
        releaseRecorder();
        if (cameraController != null)
            cameraController.release();
        super.finish();
    }

    NativeFileOutputStream getStream()
    {
        // Returns null once a result has been sent, because the handle is zero by then.
        return nativeHandle != 0
               ? NativeGetStream(nativeHandle)
               : null;
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back only closes the screen while a result is still pending; it
        // then reports result 0 with no path and no type.
        if (nativeHandle != 0)
        {
            NativeOnResult(nativeHandle, null, null, 0);
            finish();
            nativeHandle = 0;
        }
    }

    void sendPartialResult()
    {
        if (nativeHandle != 0)
        {
            NativeOnResult(nativeHandle, null, null, 1);
            finish();
            nativeHandle = 0;
        }
    }

    void sendAbortResult()
    {
        if (nativeHandle != 0)
        {
            NativeOnResult(nativeHandle, null, null, 3);
            finish();
            nativeHandle = 0;
        }
    }

    void sendStopResult()
    {
        if (nativeHandle != 0)
        {
            NativeOnResult(nativeHandle, null, null, 2);
            finish();
            nativeHandle = 0;
        }
    }

    void sendImageResult()
    {
        if (nativeHandle != 0)
        {
            // Passes only the JPEG type and no path.
            NativeOnResult(nativeHandle, null, "image/jpeg", 0);
            finish();
            nativeHandle = 0;
        }
    }

    void sendAudioResult()
    {
        if (nativeHandle != 0)
        {
            // finish() runs first because it calls releaseRecorder, which stops the recorder and
            // closes the file before native code gets the path. If stop() failed, outputPath is
            // already null here.
            finish();
            NativeOnResult(nativeHandle, outputPath, "audio/3gpp", 0);
            nativeHandle = 0;
        }
    }

    void sendVideoResult()
    {
        if (nativeHandle != 0)
        {
            // Same order as sendAudioResult: the file is closed before its path is reported.
            finish();
            NativeOnResult(nativeHandle, outputPath, "video/mp4", 0);
            nativeHandle = 0;
        }
    }

    private int readIntentExtras()
    {
        // Stays -1 with no extras, or in audio mode, which carries no camera side.
        int cameraType = -1;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            nativeHandle = extras.getLong("native");
            mode = extras.getInt("mode");
            switch(mode)
            {
                case 0:
                    cameraType = extras.getInt("camera_type");
                    width = extras.getInt("width");
                    height = extras.getInt("height");
                    quality = extras.getInt("quality");
                    monochrome = extras.getBoolean("monochrome");
                    break;
                case 2:
                    cameraType = extras.getInt("camera_type");
                    quality = extras.getInt("quality");
                    break;
            }
        }
        return cameraType;
    }

    private void setupAudioView()
    {
        ImageView imageView = new ImageView(this);
        // Landscape gets no vertical padding, so the picture is not squeezed further in the short
        // direction.
        int padding = Utils.dpToPx(this, 20);
        if (Utils.isLandscape())
            imageView.setPadding(padding, 0, padding, 0);
        else
            imageView.setPadding(padding, padding, padding, padding);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(Utils.loadBitmap2(this, "mobui/microphone.png"));

        LayoutParams imageLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageLayout.gravity = Gravity.CENTER;
        imageLayout.bottomMargin = Utils.dpToPx(this, 30);
        rootLayout.addView(imageView, imageLayout);
        
        timer = new Chronometer(this);
        // Marks when the view was built, so onClick can move the chronometer base forward by the
        // time spent before recording starts.
        startTime = System.currentTimeMillis();
        timer.setTextSize(60);
        timer.setGravity(Gravity.CENTER);
        timer.setTextColor(Color.BLACK);
        LayoutParams timerLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timerLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        timerLayout.bottomMargin = Utils.dpToPx(this, 50);
        rootLayout.addView(timer, timerLayout);
    
        addCaptureButton(rootLayout);

        rootLayout.setBackgroundColor(Color.WHITE);
        setContentView(rootLayout);
    }

    private void setupCameraView()
    {
        // Buttons go into this inner frame, which is added to the root before the controller gets
        // the root in init.
        FrameLayout cameraFrame = new FrameLayout(getApplicationContext());
        // An alpha of 1 out of 255 makes the frame almost fully transparent while still giving it
        // a drawn background.
        cameraFrame.setBackgroundColor(Color.argb(1, 0, 0, 0));
        LayoutParams cameraLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.addView(cameraFrame, cameraLayout);
        addCaptureButton(cameraFrame);
        if (hasSeveralCameras())
            addSwitchCameraButton(cameraFrame);
    }

    private void addCaptureButton(ViewGroup parent)
    {
        captureButton = new ImageButton(this);
        // Photo mode gets the photo image and every other mode gets the start image.
        captureButton.setImageBitmap(Utils.loadBitmap2(this, mode == 2
                                                             ? "mobui/camera_start_btn.png"
                                                             : mode == 0 ? "mobui/camera_photo_btn.png"
                                                                         : "mobui/camera_start_btn.png"));
        captureButton.setScaleType(ScaleType.FIT_CENTER);
        captureButton.setOnClickListener(this);
        LayoutParams params;
        if (mode != 1)
        {
            int size = Utils.dpToPx(this, 60);
            params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        else
        {
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 50));
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // In audio mode the button is a wide bar with a quarter of the shorter screen side as
            // margin on each side; for example, a 1080-pixel short side gives 270 pixels on the
            // left and on the right.
            params.rightMargin = params.leftMargin = Utils.getScreenMinSize() / 4;
        }
        parent.addView(captureButton, params);
    }
    
    private void addSwitchCameraButton(ViewGroup parent)
    {
        switchCameraButton = new ImageButton(this);
        switchCameraButton.setImageBitmap(Utils.loadBitmap2(this, "mobui/camera_change_btn.png"));
        switchCameraButton.setScaleType(ScaleType.FIT_CENTER);
        int size = Utils.dpToPx(this, 60);
        LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // Uses the rotation stored by show(); for example, rotation 1 gives 90 and puts the button
        // at the bottom right, and a value outside 0 to 3 falls back to the top right.
        params.gravity = gravityForAngle(deviceRotation * 90);
        parent.addView(switchCameraButton, params);
        switchCameraButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cameraController.switchCamera();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Probes the native library; if the call throws anything, super.finish() closes the
            // screen without the overridden finish, because no recorder or controller exists yet.
            PushNotificationService.NativeFake();
        }
        catch(Throwable e)
        {
            super.finish();
            return;
        }

        previousAngle = 0;
        currentAngle = 0;
        // Portrait is forced, so device turns are followed through the sensor listener and button
        // animations instead of activity restarts.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Utils.isLandscapeOrientation() is true when the device's natural orientation is
        // portrait (see Utils.mapRotationToOrientation), despite its name.
        naturalPortrait = Utils.isLandscapeOrientation();
        if (!naturalPortrait)
            previousAngle = 270;
        hideTitleAndStatusBar();

        int cameraType = readIntentExtras();

        // The rotating root is needed only with multi-window mode, whose API this code checks from
        // Android 7 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            rootLayout = new RotatedFrameLayout(this);
        else
            rootLayout = new FrameLayout(this);

        if (mode != 1/*ONLY_AUDIO*/)
        {
            setupCameraView();
            rootLayout.setBackgroundColor(Color.BLACK);
            // The content view is set before the controller's init, so the controller receives a
            // root that is already attached to the window.
            setContentView(rootLayout);
            initOrientationListener();
            cameraController = createCameraController();
            cameraController.init(this, rootLayout, cameraType, mode, quality, width, height, monochrome);
        }
        else
        {
            setupAudioView();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout()
                {
                    // Only in multi-window mode is the root turned here, with angles chosen from
                    // the mapped screen rotation.
                    if (CaptureActivity.this.isInMultiWindowMode())
                    {
                        int currentRotation = Utils.getMappedRotation();
                        if (lastMultiWindowRotation != currentRotation)
                        {
                            switch (currentRotation)
                            {
                                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                                    rootLayout.setRotation(-90);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                                    rootLayout.setRotation(0);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                    rootLayout.setRotation(-270);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                                    rootLayout.setRotation(-180);
                                    break;
                            }
                            // setRotation requests a layout, which calls this listener again;
                            // storing the rotation stops that pass from rotating the root again.
                            lastMultiWindowRotation = currentRotation;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        // Drops only the reference; the controller was already released in finish.
        cameraController = null;
        super.onDestroy();
    }

    private void initOrientationListener()
    {
        // Created once, in camera modes only; onStart enables it and onStop disables it, and in
        // audio mode it stays null.
        if (orientationListener == null)
        {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
            {
                int lastAngle = previousAngle;
                long changeStartTime = 0;

                @Override
                public void onOrientationChanged(int angle)
                {
                    // After a click the angle is frozen, so the capture uses the angle in effect
                    // when the button was pressed.
                    if (clickInProgress) return;

                    if (angle != OrientationEventListener.ORIENTATION_UNKNOWN)
                    {
                        // Snaps the sensor angle to the nearest quarter turn in the opposite
                        // direction. For example, a sensor reading of 100 gives (405 - 100) / 90 =
                        // 3, so the result is 270; readings from 316 to 45 give 0.
                        currentAngle = normalizeAngle(((405 - angle) / 90) * 90);
                        if (lastAngle != currentAngle)
                        {
                            // Each new bucket restarts the wait, so a device passing quickly
                            // through an angle causes no animation.
                            changeStartTime = System.currentTimeMillis();
                            lastAngle = currentAngle;
                        }
                    }

                    // The change is applied on the first event more than 150 ms after the last
                    // bucket change, even if that event has an unknown angle.
                    if (changeStartTime != 0 && (System.currentTimeMillis() - changeStartTime) > 150)
                    {
                        changeStartTime = 0;
                        if (previousAngle != currentAngle)
                        {
                            Utils.logInfo(this + ".onOrientationChanged() mPreviousAngle = " + previousAngle + ", mCurrentAngle = " + currentAngle);
                            updateSwitchButtonGravity(currentAngle);
                            animateRotation(previousAngle, currentAngle);
                            previousAngle = currentAngle;
                        }
                    }
                }
            };
        }
    }

    private int normalizeAngle(int angle)
    {
        // Only 360 needs folding back, because callers pass multiples of 90 no larger than 360.
        return angle == 360 ? 0 : angle;
    }

    @SuppressLint("RtlHardcoded")
    private int gravityForAngle(int angle)
    {
        // Moves the switch button one corner per quarter turn, so it stays at the top right as the
        // user sees the screen; any other angle uses the top right.
        switch (angle)
        {
            case 0:
                return Gravity.RIGHT | Gravity.TOP;
            case 90:
                return Gravity.RIGHT | Gravity.BOTTOM;
            case 180:
                return Gravity.LEFT | Gravity.BOTTOM;
            case 270:
                return Gravity.LEFT | Gravity.TOP;
            default:
                return Gravity.RIGHT | Gravity.TOP;
        }
    }

    private void updateSwitchButtonGravity(int angle)
    {
        if (switchCameraButton != null)
        {
            // Setting the parameters again makes the layout apply the new gravity.
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)switchCameraButton.getLayoutParams();
            layout.gravity = gravityForAngle(angle);
            switchCameraButton.setLayoutParams(layout);
        }
    }

    private void animateRotation(int from, int to)
    {
        // On devices whose natural orientation is not portrait, both angles are shifted a quarter
        // turn; for example, 270 to 0 becomes 0 to 90.
        if (!naturalPortrait)
        {
            from = normalizeAngle(from + 90);
            to = normalizeAngle(to + 90);
        }

        Animation animation = createRotateAnimation(from, to);
        // Only photo mode turns the capture button; one animation object drives both buttons.
        if (mode == 0)
            captureButton.startAnimation(animation);
        if (switchCameraButton != null)
            switchCameraButton.startAnimation(animation);
    }

    /**
     * The degrees to rotate the captured image, from the last settled device angle. The natural
     * orientation and the front or back camera decide the value; for example natural portrait,
     * angle 0 and the back camera give 90.
     */
    public int getCameraRotation(boolean back)
    {
        int result = 0;
        // currentAngle is written on every known sensor reading, before the 150 ms settle that
        // moves the buttons.
        switch (currentAngle)
        {
            case 0:
                // For example, natural portrait at angle 0 with the front camera gives 270, while
                // a natural-landscape device at angle 0 gives 0 for either camera.
                result = naturalPortrait ? back ? 90 : 270 : 0;
                break;
            case 90:
                result = naturalPortrait ? 0 : back ? 270 : 90;
                break;
            case 180:
                result = naturalPortrait ? back ? 270 : 90 : 180;
                break;
            case 270:
                result = naturalPortrait ? 180 : back ? 90 : 270;
                break;
        }
        return result;
    }

    private Animation createRotateAnimation(int fromAngle, int toAngle)
    {
        // Rewrites the 0 and 270 boundary so the turn is a quarter turn: 0 to 270 becomes 360 to
        // 270, and 270 to 0 becomes 270 to 360.
        if (fromAngle == 0 && toAngle == 270)
            fromAngle = 360;
        else if (fromAngle == 270 && toAngle == 0)
            toAngle = 360;
        // The pivot is the centre of the capture button; the switch button is the same 60 dp size
        // in camera modes, so it turns about its own centre too.
        Animation animation = new RotateAnimation(fromAngle, toAngle, captureButton.getWidth() / 2, captureButton.getHeight() / 2);
        animation.setDuration(300);
        // Keeps the final angle after the animation ends; without it the buttons would snap back.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        return animation;
    }

    @Override
    public void onClick(View view)
    {
        clickInProgress = true;
        switch(mode)
        {
            case 0: // photo
                if (cameraController.isReady())
                {
                    // The listener is removed and the buttons hidden before startCapture, so a
                    // second tap cannot start another capture.
                    captureButton.setOnClickListener(null);
                    captureButton.setVisibility(View.GONE);
                    if (switchCameraButton != null)
                        switchCameraButton.setVisibility(View.GONE);

                    cameraController.startCapture();
                }
                break;

            case 2: // video
                if (cameraController.isReady())
                {
                    // The second tap while recording ends the video; sendVideoResult stops the
                    // recorder through finish before reporting the path.
                    if (recording)
                    {
                        captureButton.setOnClickListener(null);
                        captureButton.setVisibility(View.GONE);
                        sendVideoResult();
                    }
                    else
                    {
                        // The button keeps the start image if recording could not start.
                        if (startVideoRecording())
                        {
                            if (switchCameraButton != null)
                                switchCameraButton.setVisibility(View.GONE);
                            captureButton.setImageBitmap(Utils.loadBitmap2(this, "mobui/camera_stop_btn.png"));
                        }
                    }
                }
                break;

            case 1: // audio
                if (recording)
                {
                    captureButton.setOnClickListener(null);
                    captureButton.setVisibility(View.GONE);
                    timer.stop();
                    sendAudioResult();
                }
                else if (view == captureButton && startAudioRecording())
                {
                    captureButton.setImageBitmap(Utils.loadBitmap2(this, "mobui/camera_stop_btn.png"));
                    // For example, a tap 5 seconds after setupAudioView moves the base 5000 ms
                    // forward, so the timer shows 00:00 at the start of recording.
                    timer.setBase(timer.getBase() + (System.currentTimeMillis() - startTime));
                    timer.start();
                }
                break;

        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (orientationListener != null)
            orientationListener.enable();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mode != 1)
        {
            // After a pause the recorder has been released, so the button goes back to its
            // starting image and listener.
            cameraController.onResume();

            captureButton.setImageBitmap(Utils.loadBitmap2(this, mode == 0 ? "mobui/camera_photo_btn.png"
                                                                           : "mobui/camera_start_btn.png"));
            captureButton.setOnClickListener(this);
            captureButton.setVisibility(View.VISIBLE);
            if (switchCameraButton != null)
                switchCameraButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause()
    {
        // Stopping here closes any recording in progress when the screen leaves the foreground;
        // onResume then shows the starting buttons again.
        releaseRecorder();
        if (mode != 1)
        {
            // Restoring the listener while the button is hidden means it responds after onResume,
            // even if a capture or stop tap had cleared it.
            captureButton.setOnClickListener(this);
            captureButton.setVisibility(View.GONE);
            if (switchCameraButton != null)
                switchCameraButton.setVisibility(View.GONE);
            cameraController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        if (orientationListener != null)
            orientationListener.disable();
        super.onStop();
    }

    private void releaseRecorder()
    {
        if (mediaRecorder != null)
        {
            // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded, for
            // example just after start; the path is then cleared so result senders report no file.
            if (recording)
            {
                try
                {
                    mediaRecorder.stop();
                }
                catch (RuntimeException ex)
                {
                    outputPath = null;
                }
                recording = false;
            }
            if (recorderPrepared)
            {
                // reset() is only called after a successful prepare().
                mediaRecorder.reset();
                recorderPrepared = false;
            }
            mediaRecorder.release();
            mediaRecorder = null;
            // Undoes the keep-screen-on flag set in startVideoRecording.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private boolean startVideoRecording()
    {
        try
        {
            // Clicks stay off until beginRecording, or until a failure below. The controller calls
            // beginRecording after the recorder is prepared, so a second tap cannot stop a
            // recording that has not started.
            captureButton.setOnClickListener(null);

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mediaRecorder = new MediaRecorder();
            // The controller sets the sources and the output format; MediaRecorder needs the
            // format before setOutputFile and prepare.
            cameraController.configureRecorder(mediaRecorder);
            outputPath = Utils.createCacheFilePath("multimedia/video", ".mp4");
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            recorderPrepared = true;
            cameraController.onRecorderPrepared(mediaRecorder);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Releases whatever was created, and then turns clicks back on so the user can try
            // again.
            releaseRecorder();
            captureButton.setOnClickListener(this);
            return false;
        }
    }

    public void beginRecording()
    {
        // Starts the prepared video recorder; recording becomes true, so the next tap stops it.
        mediaRecorder.start();
        recording = true;
        captureButton.setOnClickListener(this);
    }

    private boolean startAudioRecording()
    {
        try
        {
            mediaRecorder = new MediaRecorder();
            // The sources, format, encoder, output file, prepare() and start() follow the order
            // MediaRecorder requires; the 3GPP container matches the audio/3gpp type sent in
            // sendAudioResult.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            outputPath = Utils.createCacheFilePath("multimedia/audio", ".3gp");
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
            recording = true;
            captureButton.setOnClickListener(this);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            releaseRecorder();
            return false;
        }
    }
}
