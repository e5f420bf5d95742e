// Stand-in for the CWAC camera library's CameraFragment (com.commonsware.cwac.camera), which no registry
// serves: a framework fragment whose view is a CameraView. The camera is opened on resume and released
// on pause; pictures, flash, recording and face detection are passed to the view (see CameraView for
// what the stand-in can and cannot capture).
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class CameraFragment extends Fragment {
	private CameraHost host;
	private CameraView cameraView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cameraView = new CameraView(getActivity());
		cameraView.setHost(host);
		return cameraView;
	}

	@Override
	public void onResume() {
		super.onResume();
		cameraView.open();
	}

	@Override
	public void onPause() {
		cameraView.close();
		super.onPause();
	}

	public void setCameraHost(CameraHost host) {
		this.host = host;
		if (cameraView != null) {
			cameraView.setHost(host);
		}
	}

	public CameraHost getCameraHost() {
		return host;
	}

	public void takePicture(PictureTransaction xact) {
		cameraView.takePicture(xact);
	}

	public void setFlashMode(String mode) {
		cameraView.setFlashMode(mode);
	}

	public void record() {
		cameraView.record();
	}

	public void stopRecording() throws IOException {
		cameraView.stopRecording();
	}

	public boolean isRecording() {
		return cameraView.isRecording();
	}

	public void startFaceDetection() {
		cameraView.startFaceDetection();
	}

	public void stopFaceDetection() {
		cameraView.stopFaceDetection();
	}
}
