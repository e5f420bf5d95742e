/*
 * Camera screen fragment built on the CWAC camera library. newInstance stores the front-camera
 * choice in the arguments, onCreate installs AzaCameraHost, and onCreateView wraps the library's
 * preview in R.layout.fragment and keeps it in cView. onResume then reads the camera's supported
 * flash modes into the shared UploadPhotoActivity.Flashes flags. A picture started by
 * takeSimplePicture comes back through AzaCameraHost.saveImage, which writes the bytes to a file
 * from UploadPhotoActivity.getOutputMediaFile. On the UI thread it then asks whether to delete the
 * local copy and returns the file path as the activity result.
 */
package com.prirovio.stand.alone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AzaCameraFragment extends CameraFragment {
  private static final String KEY_USE_FFC =
      "com.commonsware.cwac.camera.aza.USE_FFC";
  /**
   * Output path handed to the MediaRecorder by configureRecorderOutput; it is static, so every
   * instance of the fragment shares one value.
   */
  static String mediaUri;

  CameraView cView;
  /**
   * Copied from UploadPhotoActivity.currentFlash each time the host adjusts the preview
   * parameters.
   */
  String flashMode = null;

  /**
   * Stores the front-camera choice under KEY_USE_FFC, where AzaCameraHost.useFrontFacingCamera
   * reads it back.
   */
  static AzaCameraFragment newInstance(boolean useFFC) {
    AzaCameraFragment f = new AzaCameraFragment();
    Bundle args = new Bundle();

    args.putBoolean(KEY_USE_FFC, useFFC);
    f.setArguments(args);

    return f;
  }

  private boolean singleShotProcessing = false;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    // Full-bleed preview is turned on in the builder that wraps AzaCameraHost, so the library's
    // host callbacks arrive in the inner class below.
    setCameraHost(new SimpleCameraHost.Builder(
        new AzaCameraHost(getActivity())).useFullBleedPreview(true).build());
  }
  Camera.Parameters params;

  @Override
  public void onResume() {
    super.onResume();
    // cView was assigned in onCreateView, which the fragment lifecycle runs before onResume.
    params = cView.getParameters();
    List<String> Flashes = params.getSupportedFlashModes();
    // All flags are cleared first so that no mode stays marked from an earlier camera. Only auto,
    // on and off are recognised and other modes are ignored; a null list leaves every flag false.
    for (int i = 0; i < UploadPhotoActivity.Flashes.length; i++)
      UploadPhotoActivity.Flashes[i] = false;
    if (Flashes != null)
      for (String s : Flashes) {
        if (s.equals("auto"))
          UploadPhotoActivity.Flashes[UploadPhotoActivity.FLASH_AUTO] = true;
        if (s.equals("on"))
          UploadPhotoActivity.Flashes[UploadPhotoActivity.FLASH_ON] = true;
        if (s.equals("off"))
          UploadPhotoActivity.Flashes[UploadPhotoActivity.FLASH_OFF] = true;
      }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View cameraView = super.onCreateView(inflater, container, savedInstanceState);
    View results = inflater.inflate(R.layout.fragment, container, false);
    ViewGroup previewStack = (ViewGroup) results.findViewById(R.id.camera);

    previewStack.addView(cameraView);
    cView = (CameraView) cameraView;
    return (results);
  }

  boolean isSingleShotProcessing() {
    return (singleShotProcessing);
  }

  void setFlash(String s) {
    setFlashMode(s);
  }

  Contract getContract() {
    return ((Contract) getActivity());
  }

  /**
   * The transaction is bound to the installed host, and the captured image arrives later in
   * AzaCameraHost.saveImage.
   */
  void takeSimplePicture() {
    PictureTransaction xact = new PictureTransaction(getCameraHost());
    takePicture(xact);
  }

  /**
   * Implemented by the hosting activity: getContract casts getActivity() to this type, so an
   * activity that lacks it makes the cast throw ClassCastException.
   */
  interface Contract {
    boolean isSingleShotMode();

    void setSingleShotMode(boolean mode);
  }

  class AzaCameraHost extends SimpleCameraHost implements
      Camera.FaceDetectionListener {
    /**
     * Set in adjustPreviewParameters when the camera reports a nonzero face limit; it gates
     * startFaceDetection in autoFocusAvailable.
     */
    boolean supportsFaces = false;

    public AzaCameraHost(Context _ctxt) {
      super(_ctxt);
    }

    @Override
    public boolean useFrontFacingCamera() {
      // A fragment created without newInstance has no arguments and falls back to the rear camera.
      if (getArguments() == null) {
        return (false);
      }

      return (getArguments().getBoolean(KEY_USE_FFC));
    }

    @Override
    public boolean useSingleShotMode() {
      return (true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void configureRecorderProfile(int cameraId,
        MediaRecorder recorder) {
      // Low quality is tried first and high quality only as a fallback; if the camera has neither
      // profile, the recorder is left unchanged here.
      if (CamcorderProfile.hasProfile(cameraId,
          CamcorderProfile.QUALITY_LOW)) {
        recorder.setProfile(CamcorderProfile.get(cameraId,
            CamcorderProfile.QUALITY_LOW));
      }
      else if (CamcorderProfile.hasProfile(cameraId,
          CamcorderProfile.QUALITY_HIGH)) {
        recorder.setProfile(CamcorderProfile.get(cameraId,
            CamcorderProfile.QUALITY_HIGH));
      }
    }

    @Override
    public void configureRecorderOutput(int cameraId, MediaRecorder recorder) {
      recorder.setOutputFile(mediaUri);
    }

    @Override
    public void saveImage(PictureTransaction xact, final byte[] image) {
      // A null file means no output location was available, so the picture is dropped before any
      // dialog is shown.
      File pictureFile = UploadPhotoActivity.getOutputMediaFile(UploadPhotoActivity.MEDIA_TYPE_IMAGE);
      if (pictureFile == null) {
        return;
      }
      FileOutputStream fos = null;
      // An open or write failure is printed and returns before the dialog, so the activity stays
      // open with no result set.
      try {
        fos = new FileOutputStream(pictureFile);
        fos.write(image);
      } catch (FileNotFoundException e) {
        System.out.println("File not found" + e);
        return;
      } catch (IOException e) {
        System.out.println("Exception while writing file " + e);
        return;
      } finally {
        // fos stays null when the constructor failed, hence the check; an error on close is only
        // printed and does not stop the result flow below.
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException ioe) {
            System.out.println("Error while closing stream: " + ioe);
          }
        }
      }
      final File azafinal = pictureFile;
      // The fragment may have been detached while the file was written, and the Runnable checks
      // again because the activity can go away before it runs.
      Activity activity = getActivity();
      if (activity == null) {
        return;
      }
      // Dialogs must be built on the UI thread, so all result handling is posted there.
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (getActivity() == null) {
            return;
          }
          // Both buttons return RESULT_OK with this path and isVideo false and then finish the
          // activity; they differ only in deleteAfter, which is true for Yes and false for No.
          final Intent returnIntent = new Intent();
          returnIntent.putExtra("fileString", azafinal.getAbsolutePath());
          returnIntent.putExtra("isVideo", false);
          FlurryAgent.logEvent("ProfileUploadPic");

          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
          builder.setTitle(R.string.Warning);
          builder.setMessage(R.string.cancelPhotoUpload);
          builder.setPositiveButton(R.string.Yes,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      FlurryAgent.logEvent("ProfileDeleteLocalContentYES");
                      returnIntent.putExtra("deleteAfter", true);
                      getActivity().setResult(Activity.RESULT_OK, returnIntent);
                      getActivity().finish();
                    }
                  });
          builder.setNegativeButton(R.string.No,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      FlurryAgent.logEvent("ProfileDeleteLocalContentNo");
                      returnIntent.putExtra("deleteAfter", false);
                      getActivity().setResult(Activity.RESULT_OK, returnIntent);
                      getActivity().finish();
                    }
                  });
          builder.show();

          // Cleared as soon as the dialog is shown, not when a button is pressed.
          singleShotProcessing = false;
        }
      });
    }

    @Override
    public void autoFocusAvailable() {
      // Face detection starts only if adjustPreviewParameters found support earlier.
      if (supportsFaces) {
        startFaceDetection();
      }
    }

    @Override
    public void autoFocusUnavailable() {
      stopFaceDetection();
    }

    @Override
    public void onCameraFail(CameraHost.FailureReason reason) {
      super.onCameraFail(reason);

      Toast.makeText(getActivity(),
          "Sorry, but you cannot use the camera now!", Toast.LENGTH_LONG)
          .show();
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
      flashMode = UploadPhotoActivity.currentFlash;
      // getMaxNumDetectedFaces returns 0 when the camera cannot detect faces; in that case a toast
      // is shown and supportsFaces stays false.
      if (parameters.getMaxNumDetectedFaces() > 0) {
        supportsFaces = true;
      }
      else {
        Toast.makeText(getActivity(),
            "Face detection not available for this camera", Toast.LENGTH_LONG).show();
      }

      return super.adjustPreviewParameters(parameters);
    }

    /**
     * Detected faces are received here but not used.
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
    }
  }
}
