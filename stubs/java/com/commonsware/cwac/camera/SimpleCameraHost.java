// Stand-in for the CWAC camera library's SimpleCameraHost (com.commonsware.cwac.camera), which no
// registry serves: a CameraHost with plain defaults (back camera, single shot, no recorder settings,
// pictures dropped) that the app subclasses. Subclasses are inner classes of the app's fragment, so
// this class declares no other public methods (such as getActivity or startFaceDetection) whose
// names would capture their unqualified calls.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;

public class SimpleCameraHost implements CameraHost {

	/**
	 * The defaults below need no context; the parameter is kept for the app's constructor call.
	 */
	public SimpleCameraHost(Context context) {
	}

	public boolean useFrontFacingCamera() {
		return false;
	}

	public boolean useSingleShotMode() {
		return false;
	}

	public void configureRecorderProfile(int cameraId, MediaRecorder recorder) {
	}

	public void configureRecorderOutput(int cameraId, MediaRecorder recorder) {
	}

	public void saveImage(PictureTransaction xact, byte[] image) {
	}

	public void autoFocusAvailable() {
	}

	public void autoFocusUnavailable() {
	}

	public void onCameraFail(CameraHost.FailureReason reason) {
		Log.e("SimpleCameraHost", "Camera failure: " + reason);
	}

	public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
		return parameters;
	}

	public static class Builder {
		private final SimpleCameraHost host;

		public Builder(SimpleCameraHost host) {
			this.host = host;
		}

		/**
		 * The stand-in's CameraView draws no preview image, so there is no preview to stretch or
		 * letterbox and the choice changes nothing.
		 */
		public Builder useFullBleedPreview(boolean useFullBleedPreview) {
			return this;
		}

		public SimpleCameraHost build() {
			return host;
		}
	}
}
