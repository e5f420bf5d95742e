// Stand-in for the CWAC camera library's CameraView (com.commonsware.cwac.camera), which no registry
// serves. A camera is a device, so this plain view owns the android.hardware.Camera (opened and released
// by CameraFragment) and keeps its parameters, but draws no preview (it stays black). A picture is a
// solid frame of the camera's picture size compressed to a real JPEG. Recording configures a
// MediaRecorder through the host, but cannot encode video: when it stops, the file at the path the host
// set gets that still JPEG frame as its bytes.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraView extends View {
	private CameraHost host;
	private Camera camera;
	private int cameraId = 0;
	private PathRecorder recorder;

	public CameraView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	void setHost(CameraHost host) {
		this.host = host;
	}

	/**
	 * Opens the camera facing the way the host asks (the first one when none reports that facing)
	 * and lets the host adjust its parameters. A camera that cannot be opened is reported to the host.
	 */
	void open() {
		int facing = host.useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		cameraId = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
				break;
			}
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			camera = null;
			host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
			return;
		}
		camera.setParameters(host.adjustPreviewParameters(camera.getParameters()));
	}

	void close() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * The open camera's parameters, or null while no camera is open.
	 */
	public Camera.Parameters getParameters() {
		if (camera == null) {
			return null;
		}
		return camera.getParameters();
	}

	void setFlashMode(String mode) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(mode);
		camera.setParameters(parameters);
	}

	void takePicture(PictureTransaction xact) {
		xact.getHost().saveImage(xact, stillFrame());
	}

	void record() {
		if (camera == null) {
			throw new IllegalStateException("No camera is open");
		}
		if (recorder != null) {
			throw new IllegalStateException("Already recording");
		}
		PathRecorder r = new PathRecorder();
		r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		r.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		host.configureRecorderProfile(cameraId, r);
		host.configureRecorderOutput(cameraId, r);
		recorder = r;
	}

	void stopRecording() throws IOException {
		if (recorder == null) {
			return;
		}
		String path = recorder.path;
		recorder.release();
		recorder = null;
		if (path != null) {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(stillFrame());
			} finally {
				out.close();
			}
		}
	}

	boolean isRecording() {
		return recorder != null;
	}

	void startFaceDetection() {
		if (host instanceof Camera.FaceDetectionListener) {
			camera.setFaceDetectionListener((Camera.FaceDetectionListener) host);
		}
		camera.startFaceDetection();
	}

	void stopFaceDetection() {
		camera.stopFaceDetection();
	}

	/**
	 * A solid grey frame of the camera's picture size as JPEG bytes.
	 */
	private byte[] stillFrame() {
		Camera.Size size = camera.getParameters().getPictureSize();
		Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		frame.recycle();
		return out.toByteArray();
	}

	/**
	 * A MediaRecorder that remembers the output path the host gives it.
	 */
	private static class PathRecorder extends MediaRecorder {
		String path;

		@Override
		public void setOutputFile(String path) throws IllegalStateException {
			super.setOutputFile(path);
			this.path = path;
		}
	}
}
