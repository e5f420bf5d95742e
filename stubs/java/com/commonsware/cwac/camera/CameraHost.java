// Stand-in for the CWAC camera library's CameraHost (com.commonsware.cwac.camera), which no registry
// serves: the callbacks through which CameraFragment asks the app how to use the camera and hands it
// the results.
package com.commonsware.cwac.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;

public interface CameraHost {

	enum FailureReason {
		UNKNOWN
	}

	boolean useFrontFacingCamera();

	boolean useSingleShotMode();

	void configureRecorderProfile(int cameraId, MediaRecorder recorder);

	void configureRecorderOutput(int cameraId, MediaRecorder recorder);

	void saveImage(PictureTransaction xact, byte[] image);

	void autoFocusAvailable();

	void autoFocusUnavailable();

	void onCameraFail(FailureReason reason);

	Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);
}
