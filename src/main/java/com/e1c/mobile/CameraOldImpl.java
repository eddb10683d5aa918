/*
 * Drives a device camera through the legacy android.hardware.Camera API for a CaptureActivity,
 * offering both static capability probes and a per-session controller. init stores the capture
 * settings and opens the camera, which adds a preview view to the overlay container and sets
 * ready; release and onPause tear both down, and onResume reopens the last camera id. A still
 * capture runs startCapture, then onAutoFocus calls takePicture, and onPictureTaken either writes
 * the JPEG bytes unchanged or decodes, flips, rotates and optionally desaturates them before
 * recompressing into the activity's stream. For video, configureRecorder hands the unlocked camera
 * and the preview surface to a MediaRecorder.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class CameraOldImpl implements Camera.AutoFocusCallback, Camera.PictureCallback, CaptureActivity.CameraController {
	private CaptureActivity activity = null;
	private Camera camera = null;
	private FrameLayout container = null;
	private CameraPreviewSurface preview = null;

	private boolean ready = false;
	private int mode = 0;
	private int cameraId = 0;
	private int jpegQuality = 0;
	private int targetWidth = 0;
	private int targetHeight = 0;
	private boolean grayscale = false;

	@Keep
	static public boolean isCameraSupported() {
		return Camera.getNumberOfCameras() > 0;
	}

	/**
	 * Maps a caller id to a facing constant: 0 gives back, 1 gives front, and any other value
	 * gives back if the device has a camera feature, else front if it has a front camera feature,
	 * else -1.
	 */
	static private int resolveCameraId(int expectedId) {
		switch (expectedId) {
		case 0:
			return Camera.CameraInfo.CAMERA_FACING_BACK;
		case 1:
			return Camera.CameraInfo.CAMERA_FACING_FRONT;
		default:
			final PackageManager packageManager = App.sActivity.getPackageManager();
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
				return Camera.CameraInfo.CAMERA_FACING_BACK;
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
				return Camera.CameraInfo.CAMERA_FACING_FRONT;
			break;
		}
		return -1;
	}

	@Keep
	public static boolean isSpecificDeviceCameraSupported(int id) {
		// An unresolved id of -1 matches no case and yields false.
		switch (resolveCameraId(id)) {
		case Camera.CameraInfo.CAMERA_FACING_BACK:
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		case Camera.CameraInfo.CAMERA_FACING_FRONT:
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		}
		return false;
	}

	@Keep
	public static int[] getSupportedCameraResolutions(int id) {
		int[] result = null;
		int cameraId = resolveCameraId(id);
		try {
			Camera camera = null;
			try {
				camera = Camera.open(cameraId);
			}
			catch (Exception e) {
				// A device with only a front camera may expose it at index 0
				if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT &&
						App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					camera = Camera.open(0);
			}
			if (camera != null) {
				final List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
				if (sizes != null) {
					// Element 0 holds the count n, followed by n width/height pairs; for example,
					// sizes 640x480 and 1280x720 give [2, 640, 480, 1280, 720]. The result stays
					// null if no camera opens, the size list is null, or anything throws.
					result = new int[sizes.size() * 2 + 1];
					result[0] = sizes.size();
					for (int i = 0; i < sizes.size(); ++i) {
						result[i * 2 + 1] = sizes.get(i).width;
						result[i * 2 + 2] = sizes.get(i).height;
					}
				}
				camera.release();
			}
		}
		catch (Exception e) {
		}
		return result;
	}

	@Keep
	public static boolean hasSeveralCameras() {
		// Needs both a front camera feature and more than one camera.
		return isSpecificDeviceCameraSupported(1) && Camera.getNumberOfCameras() > 1;
	}

	@Keep
	public CameraOldImpl() {
	}

	@Override
	public void init(CaptureActivity activity, FrameLayout overlay_container, int camera, int mode, int jpegQuality, int targetWidth, int targetHeight, boolean grayscale) {
		this.activity = activity;
		container = overlay_container;
		this.mode = mode;
		this.jpegQuality = jpegQuality;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.grayscale = grayscale;

		openCamera(resolveCameraId(camera));
	}

	private void openCamera(int cameraId) {
		// Cleared first so that a failed open leaves camera null, which is what onResume checks
		// before reopening.
		camera = null;
		try {
			if (Camera.getNumberOfCameras() > 0) {
				try {
					camera = Camera.open(cameraId);
				}
				catch (Exception e) {
					// A device with only a front camera may expose it at index 0
					if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT &&
							App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
						camera = Camera.open(0);
				}
				if (camera != null) {
					this.cameraId = cameraId;
					// Rotates the preview 90 degrees for portrait display.
					camera.setDisplayOrientation(90);
					// Only when mode is 0 are the JPEG quality and picture size applied; other
					// modes keep the camera's defaults.
					if (mode == 0) {
						Camera.Parameters cameraParams = camera.getParameters();
						cameraParams.setJpegQuality(jpegQuality);
						if (targetWidth != 0 && targetHeight != 0) {
							Camera.Size optimalSize = chooseOptimalSize(cameraParams.getSupportedPictureSizes());
							cameraParams.setPictureSize(optimalSize.width, optimalSize.height);
						}
						camera.setParameters(cameraParams);
					}
					addPreview();
					ready = true;
					return;
				}
			}
		}
		catch (Exception e) {
		}
		// Reached when there is no camera, the open failed, or anything threw; ready stays false
		// and the activity gets a partial result.
		activity.sendPartialResult();
	}

	@Override
	public void release() {
		// Cleared before teardown so isReady and switchCamera see the controller as closed.
		ready = false;
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		if (container != null && preview != null) {
			container.removeView(preview);
			preview = null;
		}
	}

	private void addPreview() {
		preview = new CameraPreviewSurface(activity, camera);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		layoutParams.gravity = Gravity.CENTER;
		// Index 0 places the preview beneath the container's other overlay children.
		container.addView(preview, 0, layoutParams);
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void switchCamera() {
		// Toggles between the back and front facings only while a camera is open; if the reopen
		// fails, openCamera reports a partial result.
		if (ready) {
			release();
			openCamera((cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ?
					Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		}
	}

	/**
	 * An exact size match returns at once. Otherwise, among sizes whose width/height ratio lies
	 * within 0.1 of the target, the one with the closest width wins, and with no such size the
	 * closest width wins regardless of ratio. Example: for a 1600x1200 target (1.333), 1920x1080
	 * (1.778) is skipped, 1280x960 differs by 320 and 2048x1536 by 448, so 1280x960 is chosen.
	 * Strict less-than keeps the first of tied sizes.
	 */
	private Camera.Size chooseOptimalSize(List<Camera.Size> sizes) {
		final double ASPECT_TOLERANCE = 0.1;
		// The target ratio, like each candidate ratio below, is width over height.
		double targetRatio = (double) targetWidth / targetHeight;
		if (sizes == null) return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Candidates are ranked by how close their width is to targetWidth.
		for (Camera.Size size : sizes) {
			if (size.width == targetWidth && size.height == targetHeight)
				return size;

			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			if (Math.abs(size.width - targetWidth) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.width - targetWidth);
			}
		}

		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.width - targetWidth) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.width - targetWidth);
				}
			}
		}
		return optimalSize;
	}

	@Override
	public void startCapture() {
		// The autofocus callback continues the capture in onAutoFocus.
		camera.autoFocus(this);
	}

	@Override
	public void onAutoFocus(boolean result, Camera camera) {
		try {
			// The picture is taken whatever the focus result; the JPEG arrives in onPictureTaken.
			this.camera.takePicture(null, null, this);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			activity.sendPartialResult();
		}
	}

	/**
	 * The output size comes from mapping the source rectangle through the matrix, so a 4000x3000
	 * image under a 90 degree rotation becomes 3000x4000. On OutOfMemoryError it asks native code
	 * to free memory, runs GC and shrinks the matrix by 0.75, giving scales 1, 0.75 and 0.5625; a
	 * third failure returns null. Grayscale uses RGB_565, two bytes per pixel instead of four.
	 */
	private Bitmap transformBitmap(Bitmap bitmap, Matrix matrix, boolean grayscale) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		RectF dst = null;
		RectF src = new RectF(0, 0, w, h);
		int retries = 0;
		Bitmap transformed;

		do {
			// With an identity matrix, dst stays null and the canvas is drawn without translation.
			if (!matrix.isIdentity()) {
				dst = new RectF();
				matrix.mapRect(dst, src);
				w = Math.round(dst.width());
				h = Math.round(dst.height());
			}
			try {
				transformed = Bitmap.createBitmap(w, h, grayscale ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			}
			catch (OutOfMemoryError e) {
				if (++retries > 2)
					return null;
				App.NativeOnLowMemory();
				System.gc();
				matrix.postScale(0.75f, 0.75f);
				transformed = null;
			}
		} while (transformed == null);
		transformed.setDensity(bitmap.getDensity());

		Canvas canvas = new Canvas(transformed);
		Paint paint = null;
		if (grayscale) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		if (dst != null) {
			// Shifts the mapped bounding box to the origin, since rotating or flipping about the
			// origin moves the image to negative coordinates.
			canvas.translate(-dst.left, -dst.top);
			canvas.concat(matrix);
		}
		canvas.drawBitmap(bitmap, 0, 0, paint);
		// The input bitmap is recycled, so callers must not use it afterwards.
		bitmap.recycle();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			canvas.setBitmap(null);
		return transformed;
	}

	private Matrix getMatrix() {
		Matrix matrix = new Matrix();
		// Mirrors images from the front camera, or from a device that has only a front camera
		// feature. preRotate makes the activity's rotation apply to points before the flip.
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || !isSpecificDeviceCameraSupported(0) && isSpecificDeviceCameraSupported(1)) {
			float[] flip = {
					-1, 0, 0,
					0, 1, 0,
					0, 0, 1
			};
			Matrix flipHorizontally = new Matrix();
			flipHorizontally.setValues(flip);
			matrix.postConcat(flipHorizontally);
		}
		matrix.preRotate(activity.getCameraRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK));
		return matrix;
	}

	@Override
	public void onPictureTaken(byte[] rawBytes, Camera camera) {
		Utils.logInfo(this+".onPictureTaken()");
		camera.cancelAutoFocus();
		camera.stopPreview();
		if (activity == null)
			return;
		Matrix matrix = getMatrix();
		// With no rotation, flip or grayscale, the camera's JPEG bytes are stored unchanged.
		if (matrix.isIdentity() && !grayscale) {
			// No transformation needed: store the JPEG data as is
			NativeFileOutputStream stream = activity.getStream();
			if (stream != null) {
				try {
					stream.write(rawBytes);
					stream.close();
					activity.sendImageResult();
				}
				catch (IOException e) {
					e.printStackTrace();
					activity.sendStopResult();
				}
				finally {
					try {
						// A second close after the one in the try block; its error is ignored.
						stream.close();
					}
					catch (IOException e) {
					}
				}
			}
			return;
		}

		try {
			Bitmap bitmap;
			try {
				// Decoding is retried once after native low-memory handling and GC; a second
				// failure aborts the capture.
				bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
			}
			catch (OutOfMemoryError e) {
				App.NativeOnLowMemory();
				System.gc();
				try {
					bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
				}
				catch (OutOfMemoryError e2) {
					rawBytes = null;
					activity.sendAbortResult();
					return;
				}
			}
			// Dropping the JPEG buffer lets GC reclaim it before transformBitmap allocates the
			// output.
			rawBytes = null;
			System.gc();
			bitmap = transformBitmap(bitmap, matrix, grayscale);
			if (bitmap != null) {
				NativeFileOutputStream stream = activity.getStream();
				// With no stream, nothing is written and no result is sent.
				if (stream != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
					bitmap.recycle();
					stream.close();
					activity.sendImageResult();
				}
			}
			else {
				activity.sendAbortResult();
			}
		}
		catch (IOException e) {
			activity.sendStopResult();
		}
	}

	@Override
	public void onResume() {
		// The camera is null after a pause or a failed open; cameraId still holds the last
		// successfully opened facing, or back if none was opened.
		if (camera == null)
			openCamera(cameraId);
	}

	@Override
	public void onPause() {
		release();
	}

	@Override
	public void configureRecorder(MediaRecorder recorder) {
		camera.stopPreview();
		// The camera must be unlocked before MediaRecorder can take it over.
		camera.unlock();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// A jpegQuality of 0 selects the high quality profile, using the profile for camera 1 when
		// not on the back camera; otherwise the low profile is used. If no low profile exists,
		// camera 0's profile is used instead, forced to MPEG-4 at 15 fps.
		if (jpegQuality == 0) {
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
				recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
			else
				recorder.setProfile(CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH));
		} else {
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			if (profile == null) {
				profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
				profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
				profile.videoFrameRate = 15;
			}
			recorder.setProfile(profile);
		}
		recorder.setOrientationHint(activity.getCameraRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK));
		// Needs the preview created by a successful openCamera.
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
	}

	@Override
	public void onRecorderPrepared(MediaRecorder recorder) {
		activity.beginRecording();
	}
}
