/*
 * Drives a device camera through the camera2 API for a capture activity: static helpers check
 * whether cameras exist, find a camera id by lens direction and list JPEG sizes, and an instance
 * runs one capture screen. onResume starts a background handler thread and opens the camera under
 * a one-permit semaphore, and the opened device is then handed to the preview view on the UI
 * thread. createPreviewSession starts a repeating preview request whose results feed the
 * focusState machine. startCapture arms autofocus, the callback steps through focus lock and
 * exposure precapture to captureStillPicture, and onImageAvailable rotates or mirrors the JPEG as
 * needed and writes it to the activity's stream. For video, configureRecorder closes the preview
 * session and onRecorderPrepared opens a session that feeds both the preview and the recorder.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraNewImpl
	implements
	com.e1c.mobile.CaptureActivity.CameraController,
	ImageReader.OnImageAvailableListener
{
	/**
	 * Dereferences App.sActivity before the try block, so it needs that activity to be set. It
	 * returns false when there is no service or no camera, or when any exception occurs.
	 */
	@Keep
	public static boolean isCamera2ApiSupported()
	{
		final CameraManager manager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		if(manager != null)
		{
			try
			{
				final String[] cameras = manager.getCameraIdList();
				if(cameras.length <= 0)
					return false;
				final CameraCharacteristics cc = manager.getCameraCharacteristics(cameras[0]);				
				final Integer hl = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				Utils.logInfo("CameraNewImpl.isCamera2ApiSupported() INFO_SUPPORTED_HARDWARE_LEVEL = " + hl);
				// Only the first listed camera is checked. Any hardware level but LEGACY (the old
				// camera behind camera2) is accepted; any exception is treated as unsupported.
				return (hl != null && hl != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
			}
			catch(CameraAccessException e)
			{
			}
			catch(Exception e)
			{
			}
		}
		return false;
	}

	/**
	 * True when at least one camera id is listed. Only CameraAccessException is caught here, so
	 * other exceptions reach the caller.
	 */
	@Keep
	public static boolean isCameraSupported()
	{
		final CameraManager manager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		if(manager != null)
		{
			try
			{
				return manager.getCameraIdList().length > 0;
			}
			catch(CameraAccessException e)
			{
			}
		}
		return false;
	}

	/**
	 * Face 0 looks for a back lens and 1 for a front lens. Any other code leaves findFacing null,
	 * which matches the first listed camera: with ids "0" and "1" and face 2, the result is "0".
	 * Returns the first matching id in list order, or null if none matches or access fails.
	 */
	private static String findCameraIdForFacing(int face)
	{
		final CameraManager manager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		if(manager != null)
		{
			Integer findFacing = null;
			switch(face)
			{
			case 0:
				findFacing = CameraCharacteristics.LENS_FACING_BACK;
				break;
			case 1:
				findFacing = CameraCharacteristics.LENS_FACING_FRONT;
				break;
			}
			try
			{
				for(String cameraId : manager.getCameraIdList())
				{
					final CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
					if(findFacing == null || findFacing.compareTo(chars.get(CameraCharacteristics.LENS_FACING)) == 0)
						return cameraId;
				}
			}
			catch(CameraAccessException e)
			{
			}
		}
		return null;
	}

	/**
	 * Because of the null-facing rule in findCameraIdForFacing, a face code other than 0 or 1
	 * succeeds whenever any camera is listed.
	 */
	@Keep
	public static boolean isSpecificDeviceCameraSupported(int face)
	{
		final String cameraId = findCameraIdForFacing(face);	
		return cameraId != null;
	}

	/**
	 * The result is a count followed by width and height pairs. For example, sizes 4032x3024 and
	 * 1920x1080 give {2, 4032, 3024, 1920, 1080}. It is null when no camera matches, when there is
	 * no configuration map, or when an exception is logged.
	 */
	@Keep
	public static int[] getSupportedCameraResolutions(int face)
	{
		int[] result = null;
		final String cameraId = findCameraIdForFacing(face);
		if(cameraId != null)
		{
			final CameraManager manager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
			if(manager != null)
			{
				try
				{
					final CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
					final StreamConfigurationMap configMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					if(configMap != null)
					{
						final Size[] sizes = configMap.getOutputSizes(ImageFormat.JPEG);
						// Length is 2n+1: slot 0 holds n, and pair i sits at 2i+1 and 2i+2.
						result = new int[sizes.length * 2 + 1];
						result[0] = sizes.length;
						for(int i = 0; i < sizes.length; i++)
						{
							result[i * 2 + 1] = sizes[i].getWidth();
							result[i * 2 + 2] = sizes[i].getHeight();
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * switchCamera applies the same more-than-one rule before it cycles.
	 */
	@Keep
	public static boolean hasSeveralCameras()
	{
		final CameraManager manager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		if(manager != null)
		{
			try
			{
				return manager.getCameraIdList().length > 1;
			}
			catch(CameraAccessException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	// Instance
	
	@Keep
	public CameraNewImpl()
	{
		this.cameraLock = new Semaphore(1);
		this.focusState = STATE_PREVIEW;
	}

	/**
	 * Orders sizes by pixel count. The products are taken in long, and signum maps the difference
	 * to -1, 0 or 1. For example, 4000x3000 (12,000,000) against 1920x1080 (2,073,600) gives 1.
	 * The raw Comparator casts each argument to Size.
	 */
	static class SizeAreaComparator implements Comparator
	{
		public int compareSizesByArea(Size lhs, Size rhs)
		{
			return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
		}
		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareSizesByArea((Size)lhs, (Size)rhs);
		}
	}

	// States of the still-capture sequence kept in focusState
	private static final int STATE_PREVIEW = 0;
	/**
	 * Set by startCapture: results are checked until autofocus reports a locked state.
	 */
	private static final int STATE_WAITING_LOCK = 1;
	/**
	 * Set by triggerAePrecapture: waits for auto-exposure to report that precapture has started.
	 */
	private static final int STATE_WAITING_PRECAPTURE = 2;
	/**
	 * Waits for auto-exposure to leave the precapture state before the still is taken.
	 */
	private static final int STATE_WAITING_NON_PRECAPTURE = 3;
	/**
	 * processCaptureResult has no case for this value, so later results are ignored until
	 * startCapture sets a new state.
	 */
	private static final int STATE_PICTURE_TAKEN = 4;

	private CaptureActivity activity;
	private FrameLayout previewContainer;
	private AutoFitTextureView previewView;
	/**
	 * Value 0 is still-photo mode, the only mode in which openCamera creates imageReader. Other
	 * values leave it null.
	 */
	private int captureMode;
	/**
	 * Serves as the JPEG quality for the still request and for compress. In configureRecorder,
	 * zero selects the high camcorder profile.
	 */
	private byte jpegQuality;
	/**
	 * If either value is zero, openCamera takes the largest JPEG size instead of calling
	 * chooseSize.
	 */
	private int requestedWidth, requestedHeight;
	private boolean applyEffect;
	/**
	 * Resolved from the face code in init, then replaced with the opened device's id. switchCamera
	 * compares against it, and configureRecorder parses it as a number.
	 */
	private String cameraId;
	private boolean flashSupported;
	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	/**
	 * Set once a preview session is configured and cleared first thing in release. switchCamera
	 * does nothing while it is false.
	 */
	private boolean previewReady;
	private ImageReader imageReader;
	private Semaphore cameraLock;
	private CameraDevice cameraDevice;
	/**
	 * Holds the current preview or record template. startCapture and triggerAePrecapture put their
	 * triggers on this same builder before sending one capture.
	 */
	private CaptureRequest.Builder captureRequestBuilder;
	private CaptureRequest previewRequest;
	private int focusState;
	private CameraCaptureSession captureSession;
	/**
	 * Also true when the lens direction is unreported, so getMatrix adds no mirror in that case.
	 */
	private boolean backFacing;
	/**
	 * False means a fixed-focus lens, for which an inactive autofocus state is taken as locked.
	 */
	private boolean hasMinFocusDistance;
	
	/**
	 * Stores the settings and puts the preview view centered at child index 0, beneath any other
	 * children. The camera is not opened here; that waits for onResume. The quality is cast to
	 * byte, so values in 0..127 stay unchanged.
	 */
	@Override
	public void init(CaptureActivity activity, FrameLayout previewContainer, int face, int captureMode, int quality, int width, int height, boolean applyEffect)
	{
		this.activity = activity;
		this.previewContainer = previewContainer;
		this.captureMode = captureMode;
		this.jpegQuality = (byte)quality;
		this.requestedWidth = width;
		this.requestedHeight = height;
		this.applyEffect = applyEffect;
		this.previewView = new AutoFitTextureView(activity, this);
	    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    lp.gravity = Gravity.CENTER;		
		this.previewContainer.addView(this.previewView, 0, lp);
		this.cameraId = findCameraIdForFacing(face);
	}

	/**
	 * Camera device, capture and image callbacks are posted to this looper. It has to run before
	 * openCamera, which passes backgroundHandler on.
	 */
	private void startBackgroundThread()
	{
        this.backgroundThread = new HandlerThread("CameraHandlerThread");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
	}

	/**
	 * quitSafely lets messages already queued run, and join waits for the thread to end. An
	 * interrupt is ignored, and the handler is cleared afterwards.
	 */
	private void stopBackgroundThread()
	{
		this.backgroundThread.quitSafely();
		try
		{
			this.backgroundThread.join();
		}
		catch(InterruptedException e)
		{
		}
		this.backgroundThread = null;
		this.backgroundHandler = null;
	}

	/**
	 * Returns an exact match if one is listed. Otherwise it takes the size within 0.1 of the
	 * requested ratio whose width is closest to the requested width, and failing that the closest
	 * width at any ratio. Example: a request of 1000x1000 from {1920x1080, 1280x720} has no size
	 * near ratio 1.0, so the fallback gives 1280x720 (off by 280, against 920). Needs a nonzero
	 * requested height, which openCamera ensures.
	 */
	private Size chooseSize(Size[] choices)
	{
	    final int  w = this.requestedWidth;
	    final int  h = this.requestedHeight;

        final double ASPECT_TOLERANCE = 0.1;
        // The target and each candidate ratio are width over height: with a request of 1920x1080
        // the target is 1.777, which a 1280x720 size meets.
        final double targetRatio = (double)w / h;
        if(choices == null) 
        	return null;
        // Try to find an size match aspect ratio and size
        Size optimalSize = null;
        double optimalDiff = Double.MAX_VALUE; 
        int targetWidth = w;
        for(Size size : choices)
        {
            int width = size.getWidth();
            int height = size.getHeight();
            if(width == w && height == h)
                return size;
            double ratio = (double)width / height;
            if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The comparison is strict, so on a tie the earlier size in the array wins.
            if(Math.abs(width - targetWidth) < optimalDiff)
            {
                optimalSize = size;
                optimalDiff = Math.abs(width - targetWidth);
            }
        }
        // Cannot find the one match the aspect ratio. 
        if(optimalSize == null)
        {
            optimalDiff = Double.MAX_VALUE;
            for (Size size : choices)
            {
                if (Math.abs(size.getWidth() - targetWidth) < optimalDiff)
                {
                    optimalSize = size;
                    optimalDiff = Math.abs(size.getWidth() - targetWidth);
                }
            }
        }
        return optimalSize;
	}

	/**
	 * Works in two phases. First it reads the characteristics, creates the image reader and sets
	 * the flags. Then it takes the permit and asks the manager to open the device. Each failure
	 * path reports a partial result to the activity.
	 */
	@SuppressLint("MissingPermission") 
	private void openCamera(final String selectId)
	{
		final CameraManager manager = (CameraManager)this.activity.getSystemService(Context.CAMERA_SERVICE);
		if(manager != null)
		{
			try
			{
				final CameraCharacteristics chars = manager.getCameraCharacteristics(selectId);
				final StreamConfigurationMap configMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);					
				if(configMap == null)
				{
					this.activity.sendPartialResult();
					return;
				}
				final Size[] jpegSizes = configMap.getOutputSizes(ImageFormat.JPEG);
				// This is the fallback size when no size was requested. An empty size list makes
				// Collections.max throw, which the catch below turns into a partial result.
				final Size maxSize = Collections.max(Arrays.asList(jpegSizes), new CameraNewImpl.SizeAreaComparator());
				if(this.captureMode == 0)
				{
					final Size choiceSize = (this.requestedWidth != 0 && this.requestedHeight != 0) ? chooseSize(jpegSizes) : maxSize;
					// The reader holds one image; onImageAvailable copies each image and closes
					// it.
					this.imageReader = ImageReader.newInstance(choiceSize.getWidth(), choiceSize.getHeight(), ImageFormat.JPEG, 1);
					this.imageReader.setOnImageAvailableListener(this, this.backgroundHandler);
				}
				// The preview view gets the sizes the camera can stream to a SurfaceTexture.
				this.previewView.setSizes(configMap.getOutputSizes(SurfaceTexture.class));
				Boolean fiAvail = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				this.flashSupported = (fiAvail == null) ? false : fiAvail;
				final Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
				this.backFacing = (lensFacing == null) || (lensFacing == CameraCharacteristics.LENS_FACING_BACK);
				final Float minFocusDist = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
				this.hasMinFocusDistance = (minFocusDist != null) && (minFocusDist > 0.0f);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				this.activity.sendPartialResult();
				return;
			}
			try
			{
				// Waits at most 2.5 s for a release or an earlier open to give back the permit.
				// After that it reports a partial result instead of blocking.
				if(this.cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
				{
					try
					{
						manager.openCamera(
							selectId,
							new CameraDevice.StateCallback()
							{
								@Override
								public void onOpened(@NonNull CameraDevice cd)
								{
									// The permit is given back in every device callback and on a
									// synchronous failure, so it is held only while the open is
									// pending.
									CameraNewImpl.this.cameraLock.release();
									CameraNewImpl.this.cameraDevice = cd;
									CameraNewImpl.this.cameraId = CameraNewImpl.this.cameraDevice.getId();
									// The preview view must be touched on the UI thread. The
									// device is checked again because a release may run between
									// posting and running.
									CameraNewImpl.this.activity.runOnUiThread(
										new Runnable()
										{
											@Override
											public void run()
								    		{
												if(CameraNewImpl.this.cameraDevice != null) 
													CameraNewImpl.this.previewView.prepare();
								    		}
								    	}
									);
								}
								@Override
								public void onDisconnected(@NonNull CameraDevice cd)
								{
									// A disconnect closes the device without reporting. onError
									// below also sends a partial result.
									CameraNewImpl.this.cameraLock.release();
									cd.close();
									CameraNewImpl.this.cameraDevice = null;
								}
								@Override
								public void onError(@NonNull CameraDevice cd, int error)
								{
									CameraNewImpl.this.cameraLock.release();
									cd.close();
									CameraNewImpl.this.cameraDevice = null;
									CameraNewImpl.this.activity.sendPartialResult();
								}
							},
							this.backgroundHandler
						);	
					}
					catch(Exception e)
					{
						this.cameraLock.release();
						e.printStackTrace();
						this.activity.sendPartialResult();
					}
				}
				else
					this.activity.sendPartialResult();
			}
			catch(InterruptedException e)
			{
				this.cameraLock.release();
				e.printStackTrace();
				this.activity.sendPartialResult();
			}
		}
		else
			this.activity.sendPartialResult();
	}

	/**
	 * Clears previewReady first so isReady and switchCamera refuse at once. It then waits for the
	 * permit, so a pending open finishes before the session, device and reader are closed in that
	 * order.
	 */
	@Override
	public void release()
	{
		this.previewReady = false;
		if(this.cameraLock != null)
		{
			try
			{
				this.cameraLock.acquire();
				this.closeCaptureSession();
				if(this.cameraDevice != null)
				{
					this.cameraDevice.close();
					this.cameraDevice = null;
				}
				if(this.imageReader != null)
				{
					this.imageReader.close();
					this.imageReader = null;
				}
			}
			catch(InterruptedException e)
			{
			}
			finally
			{
				this.cameraLock.release();
			}
		}		
	}

	@Override
	public boolean isReady()
	{
		return this.previewReady;
	}

	/**
	 * Moves to the next id in list order and wraps around: with ids "0", "1", "2" and current "2",
	 * it opens "0". Nothing happens if the preview isn't ready, there is only one camera, or the
	 * current id is not listed. The background thread is reused.
	 */
	@Override
	public void switchCamera()
	{
		if(this.previewReady)
		{
			final CameraManager manager = (CameraManager)this.activity.getSystemService(Context.CAMERA_SERVICE);
			if(manager != null)
			{
				try
				{
					final String[] cams = manager.getCameraIdList();
					if(cams.length > 1)
					{
						for(int i = 0; i < cams.length; i++)
						{
							if(cams[i].compareTo(this.cameraId) == 0)
							{
								this.release();
								openCamera(cams[(i + 1) % cams.length]);
								break;
							}
						}
					}
				}
				catch(CameraAccessException e)
				{
				}
			}
		}
	}

	/**
	 * The state is set before the capture is sent, so the first result that comes back is read as
	 * precapture progress.
	 */
	private void triggerAePrecapture()
	{
        try
        {
        	this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			this.focusState = STATE_WAITING_PRECAPTURE;
	        this.captureSession.capture(this.captureRequestBuilder.build(), this.captureCallback, this.backgroundHandler);
        }
        catch(CameraAccessException e)
        {
        	e.printStackTrace();
        }
	}

	/**
	 * Without flash the builder is left as it is, so the template's exposure mode stays in force.
	 */
	private void applyFlashMode(CaptureRequest.Builder builder)
	{
		if(this.flashSupported)
		{
	        // Auto flash is on.
	        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
		}
	}

	/**
	 * Builds a separate still request aimed only at the image reader, so it needs still mode,
	 * where imageReader exists. The completion callback does nothing; the JPEG arrives through
	 * onImageAvailable.
	 */
	private void captureStillPicture()
	{
		if(this.cameraDevice != null)
		{
			try
			{				
                CaptureRequest.Builder captureBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(this.imageReader.getSurface());
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                applyFlashMode(captureBuilder);
                captureBuilder.set(CaptureRequest.JPEG_QUALITY, this.jpegQuality);
                captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, this.applyEffect ? CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);
                
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
                {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
                    {
                    	;
                    }
                };
                // The repeating preview is stopped so that the still runs alone. It is not
                // restarted here.
                this.captureSession.stopRepeating();
                this.captureSession.capture(captureBuilder.build(), captureCallback, null);
            }
        	catch(CameraAccessException e)
        	{
        		e.printStackTrace();
        	}
		}
	}

	/**
	 * Receives the results of the repeating preview and of each trigger capture on the background
	 * thread, and advances focusState.
	 */
	private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
	{
	    private void processCaptureResult(CaptureResult result)
	    {
	        switch(CameraNewImpl.this.focusState)
	        {
	        case STATE_PREVIEW:
	            break;
	        case STATE_WAITING_LOCK:
	            {
	                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
	                // If the device reports no autofocus state, focus is not awaited and the
	                // picture is taken at once.
	                if(afState == null)
	                {
	                	CameraNewImpl.this.focusState = STATE_PICTURE_TAKEN;
	                	captureStillPicture();
	                }
	                else
	                {
	                    // Focus is locked, whether or not it succeeded, or a fixed-focus lens is
	                    // idle. Any other state waits for a later result.
	                    if ((afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) || (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) || (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE && !CameraNewImpl.this.hasMinFocusDistance))
	                    {
	                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
	                        // Exposure is settled or unreported, so the still is taken now.
	                        // Otherwise the precapture sequence is started first.
	                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)
	                        {
	                            CameraNewImpl.this.focusState = STATE_PICTURE_TAKEN;
	                            captureStillPicture();
	                        }
	                        else
	                        {
	            				triggerAePrecapture();
	                        }
	                    }
	                }
	            }
	            break;
	        case STATE_WAITING_PRECAPTURE:
	            {
	                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
	                // Waits until exposure reports that precapture is running or that flash is
	                // required, or reports nothing, before waiting for it to end.
	                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED)
	                	CameraNewImpl.this.focusState = STATE_WAITING_NON_PRECAPTURE;
	            }
	            break;
	        case STATE_WAITING_NON_PRECAPTURE:
	            {
	                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
	                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
	                {
	                    CameraNewImpl.this.focusState = STATE_PICTURE_TAKEN;
	                    captureStillPicture();
	                }
	            }
	            break;
	        }
	    }
	    @Override
	    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult)
	    {	
	    }
	    @Override
	    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
	    {
	        processCaptureResult(result);
	    }
	};

	/**
	 * Returns without action if the device isn't open yet or the view has no preview size. In
	 * still mode the session also carries the reader surface, so a still can later target it
	 * without a new session. A null handler makes the session callbacks use the calling thread's
	 * looper.
	 */
	void createPreviewSession()
	{
		if(this.cameraDevice == null)
			return;
		final Size previewSize = this.previewView.getPreviewSize();
		if(previewSize == null)
			return;
		try
		{
			SurfaceTexture surfaceTexture = this.previewView.getSurfaceTexture();
			surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			final Surface previewSurface = new Surface(surfaceTexture);
			this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			this.captureRequestBuilder.addTarget(previewSurface);
			this.cameraDevice.createCaptureSession(
				this.imageReader != null ? Arrays.asList(previewSurface, this.imageReader.getSurface()) : Arrays.asList(previewSurface),
				new CameraCaptureSession.StateCallback()
				{
					@Override
					public void onConfigured(@NonNull CameraCaptureSession cs)
					{
						// A release may close the device before configuration finishes; the new
						// session is then not kept.
						if(CameraNewImpl.this.cameraDevice == null)
							return;
						CameraNewImpl.this.captureSession = cs;
						try
						{
							CameraNewImpl.this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
							CameraNewImpl.this.applyFlashMode(CameraNewImpl.this.captureRequestBuilder);
							CameraNewImpl.this.previewRequest = CameraNewImpl.this.captureRequestBuilder.build();
							CameraNewImpl.this.captureSession.setRepeatingRequest(CameraNewImpl.this.previewRequest, CameraNewImpl.this.captureCallback, CameraNewImpl.this.backgroundHandler);
						}					
						catch(CameraAccessException e)
						{
							e.printStackTrace();
						}
						// Set after the try, so it becomes true even if starting the repeating
						// request failed.
						CameraNewImpl.this.previewReady = true;					
					}
					@Override
					public void onConfigureFailed(@NonNull CameraCaptureSession cs)
					{
						CameraNewImpl.this.activity.sendPartialResult();
					}
				},
				null
			);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	private void closeCaptureSession()
	{
		if(this.captureSession != null)
		{
			this.captureSession.close();
			this.captureSession = null;
		}
	}

	/**
	 * Needs a configured preview session, since it uses captureRequestBuilder and captureSession.
	 * Flow: WAITING_LOCK, then possibly WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE, then
	 * PICTURE_TAKEN and captureStillPicture.
	 */
	@Override
	public void startCapture()
	{
		try
		{
			this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			this.focusState = STATE_WAITING_LOCK;
	        this.captureSession.capture(this.captureRequestBuilder.build(), this.captureCallback, this.backgroundHandler);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		startBackgroundThread();
		// The thread starts first because openCamera passes backgroundHandler to the reader and
		// the device.
		openCamera(this.cameraId);
	}

	/**
	 * The device is released before the handler thread stops, so camera callbacks that post to
	 * backgroundHandler are not sent to a dead looper.
	 */
	@Override
	public void onPause()
	{
		release();
		stopBackgroundThread();
	}

	/**
	 * Runs on the background thread. When getMatrix is identity, the JPEG bytes are written as
	 * they are; otherwise they are decoded, rotated and re-encoded at jpegQuality. On each
	 * allocation failure it notifies native code, collects garbage and retries once, and a second
	 * failure sends an abort result.
	 */
	@Override
	public void onImageAvailable(ImageReader reader)
	{
		Image image = reader.acquireNextImage();
		// After release, imageReader is null and late images are dropped.
		if(this.imageReader == null || image == null)
			return;
		ByteBuffer srcBuffer = image.getPlanes()[0].getBuffer();	
		final Matrix rotMat = getMatrix();

		if(!rotMat.isIdentity())
		{
			byte[] buffer = null;
			try
			{
				buffer = new byte[srcBuffer.remaining()];
			}
			catch(OutOfMemoryError e)
			{
				App.NativeOnLowMemory();
				System.gc();
				try
				{				
					buffer = new byte[srcBuffer.remaining()];				
				}
				catch(OutOfMemoryError e2)
				{
					image.close();
					this.activity.sendAbortResult();
					return;
				}			
			}
			// The bytes are copied and the image is closed at once, so the reader's single buffer
			// is free before the costly decode.
			srcBuffer.get(buffer);
			image.close();
			srcBuffer = null;
			image = null;
			Bitmap bitmap = null;
			try
			{
				bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			}
			catch(OutOfMemoryError e)
			{
				App.NativeOnLowMemory();
				System.gc();
				try
				{
					bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
				}
				catch(OutOfMemoryError e2)
				{
					this.activity.sendAbortResult();
					return;
				}			
			}
			buffer = null;
			System.gc();
			// rotateBitmap recycles the decoded bitmap; it returns null only when it cannot
			// allocate, which is reported as a stop result.
			Bitmap rotated = rotateBitmap(bitmap, rotMat);
			if(rotated != null)
			{
				final NativeFileOutputStream stream = this.activity.getStream();
				if(stream != null)
				{
					try 
					{
						// The rotated bitmap is recycled after compress to free memory before the
						// flush and the image result.
						rotated.compress(Bitmap.CompressFormat.JPEG, this.jpegQuality, stream);
						rotated.recycle();
						rotated = null;
						stream.flush();
						this.activity.sendImageResult();
					} 
					catch(IOException e) 
					{
						e.printStackTrace();
						this.activity.sendStopResult();
					}
					finally 
					{
						try
						{
							stream.close();
						} 
						catch(IOException e) 
						{
						}
					}
				}
			}
			else
				this.activity.sendStopResult();
		}
		else
		{
			byte[] buffer = null;
			try
			{
				buffer = new byte[srcBuffer.remaining()];
			}
			catch(OutOfMemoryError e)
			{
				App.NativeOnLowMemory();
				System.gc();
				try
				{				
					buffer = new byte[srcBuffer.remaining()];				
				}
				catch(OutOfMemoryError e2)
				{
					image.close();
					this.activity.sendAbortResult();
					return;
				}			
			}
			srcBuffer.get(buffer);
			image.close();
			srcBuffer = null;
			image = null;
			final NativeFileOutputStream stream = this.activity.getStream();
			if(stream != null)
			{
				try 
				{
					stream.write(buffer);
					buffer = null;
					stream.close();
					this.activity.sendImageResult();
				} 
				catch(IOException e) 
				{
					e.printStackTrace();
					this.activity.sendStopResult();
				}
				finally 
				{
					try
					{
						stream.close();
					} 
					catch(IOException e) 
					{
					}
				}
			}
		}
	}

	/**
	 * The output size comes from mapping the source rectangle through the matrix, so a 90 degree
	 * turn of 4000x3000 gives 3000x4000. If allocation fails, the passed matrix is scaled by 0.75
	 * and the loop tries again. The third failure returns null, so the last attempt is at 0.5625
	 * scale, giving 1688x2250 for that example.
	 */
	private Bitmap rotateBitmap(Bitmap src, Matrix matrix)
	{
		Bitmap bitmap = null;
		int w = src.getWidth();
		int h = src.getHeight();
		RectF targetRect = null;
        RectF rect = new RectF(0, 0, w, h);
		int fails = 0;		
		do
		{
			if(matrix.isIdentity()) 
			{
				targetRect = null;
			} 
			else
			{
				targetRect = new RectF();
				matrix.mapRect(targetRect, rect);
				w = Math.round(targetRect.width());
				h = Math.round(targetRect.height());
			}
	        try 
	        {
				bitmap = Bitmap.createBitmap(w, h, src.getConfig());
			} 
	        catch(OutOfMemoryError e) 
			{
		        if(++fails > 2)
		        	return null;
		        App.NativeOnLowMemory();
		        System.gc();
		        matrix.postScale(0.75f, 0.75f);
			}
		}
		while(bitmap == null);
		bitmap.setDensity(src.getDensity());
        Canvas c = new Canvas(bitmap);
        if(targetRect != null) 
        {
            // Rotating 4000x3000 by 90 degrees about the origin puts x in -3000..0, so shifting by
            // -left (3000) brings the image inside the bitmap.
            c.translate(-targetRect.left, -targetRect.top);
            c.concat(matrix);
        }
        c.drawBitmap(src, 0, 0, null);
        // The source is recycled here, so the caller must not use it afterwards.
        src.recycle();
        c.setBitmap(null);
        return bitmap;
	}

	private Matrix getMatrix()
	{
		final Matrix matrix = new Matrix();
		if(!this.backFacing)
		{
            // Row-major 3x3 values that negate x, which flips the front-lens image left to right.
            float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
            Matrix matrixMirrorY = new Matrix();
            matrixMirrorY.setValues(mirrorY);
        	matrix.postConcat(matrixMirrorY);
		}
		// preRotate keeps the mirror and rotates before it, by the angle the activity reports for
		// this lens direction; the result is identity only for a back lens at angle zero, which is
		// what lets onImageAvailable pass the JPEG through unchanged.
		matrix.preRotate(this.activity.getCameraRotation(this.backFacing));
		return matrix;
	}

	/**
	 * Closes the preview session so that onRecorderPrepared can open a recording session. Sources
	 * are set before setProfile, as MediaRecorder requires. The camera id is parsed as the profile
	 * camera index, with 0 if it is not numeric.
	 */
	@Override
	public void configureRecorder(MediaRecorder recorder)
	{
		closeCaptureSession();
		
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		
		int profId = 0;
		try
		{
			profId = Integer.parseInt(this.cameraId);
		}
		catch(NumberFormatException e)
		{
		}
		CamcorderProfile profile = CamcorderProfile.get(profId, this.jpegQuality == 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW);
		if(profile == null)
		{
			// The fallback uses camera 0's low profile, forced to MPEG-4 at 15 frames per second.
			profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
			profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
			profile.videoFrameRate = 15;
		}
		recorder.setProfile(profile);
		recorder.setOrientationHint(this.activity.getCameraRotation(this.backFacing));
	}

	/**
	 * Runs after the recorder is prepared, since the surface source has to exist before it is
	 * added as a target. The new session feeds both the preview and the recorder surface. Its
	 * callbacks run on the background handler, and a failure sends a partial result.
	 */
	@Override
	public void onRecorderPrepared(MediaRecorder recorder)
	{
		final Size previewSize = this.previewView.getPreviewSize();
		if(previewSize == null) 
			return;
		SurfaceTexture surfaceTexture = this.previewView.getSurfaceTexture();
		surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());		
		try
		{
            this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            final Surface previewSurface = new Surface(surfaceTexture);
            this.captureRequestBuilder.addTarget(previewSurface);
            this.captureRequestBuilder.addTarget(recorder.getSurface());
            this.cameraDevice.createCaptureSession(
            	Arrays.asList(previewSurface, recorder.getSurface()),
            	new CameraCaptureSession.StateCallback()
            	{
            		@Override
                    public void onConfigured(@NonNull CameraCaptureSession cc)
            		{
                        CameraNewImpl.this.captureSession = cc;
                        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                        CameraNewImpl.this.previewRequest = captureRequestBuilder.build();
    					try
    					{
    						// No capture callback is passed, so recording frames never move
    						// focusState.
    						CameraNewImpl.this.captureSession.setRepeatingRequest(CameraNewImpl.this.previewRequest, null, CameraNewImpl.this.backgroundHandler);
    					} 
    					catch(CameraAccessException e)
    					{
    						e.printStackTrace();
    					}
    					// beginRecording runs on the UI thread only after the repeating record
    					// request has been issued.
    					CameraNewImpl.this.activity.runOnUiThread(
    						new Runnable()
    						{
    							@Override
    							public void run()
    							{
    								CameraNewImpl.this.activity.beginRecording();
    							}
    						}
    					);
                    }
                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession cc)
                    {
                		CameraNewImpl.this.activity.sendPartialResult();
                	}
                },
                this.backgroundHandler
            );
		} 
        catch(CameraAccessException e)
		{
            e.printStackTrace();
		}
	}
}
