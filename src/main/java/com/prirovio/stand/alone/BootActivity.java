/*
 * Startup screen that decides where the app goes first. onCreate logs the signing-key hashes, then
 * either requests permissions and resumes in onRequestPermissionsResult, or continues directly.
 * Both paths read the location when it is permitted and, after 500 ms, either post a login with
 * the saved credentials or open IntroActivity. The login reply and the follow-up profile request
 * both return through onDataReceived. It saves the data and opens MainActivity, goes back to
 * IntroActivity when the status is not OK, or offers a reconnect when no usable reply arrived.
 */
package com.prirovio.stand.alone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;

import com.parse.ParsePush;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Vector;

public class BootActivity extends AzaParseReceiverAct {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityName = null;
    setContentView(R.layout.mainpage);
    try {
      PackageInfo info = getPackageManager().getPackageInfo(
              "com.prirovio.stand.alone",
              PackageManager.GET_SIGNATURES);
      // Each signing certificate is hashed with SHA and logged in Base64; a missing package or
      // algorithm skips the logging, and startup continues.
      for (Signature signature : info.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
      }
    } catch (PackageManager.NameNotFoundException e) {

    } catch (NoSuchAlgorithmException e) {

    }
    // Permissions are requested only when neither fine nor coarse location is granted; the request
    // also asks for audio recording, and startup resumes in onRequestPermissionsResult.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO}, Application.GPS_PERMISSION);
    } else {
      getLocation();
      if (Application.hasCredentials()) {
        // The login runs 500 ms later on the application handler; arr holds the alias at index 0
        // and the password at index 1, and the password goes as a separate post field, not in the
        // URL.
        Application.handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (callBack == null)
              callBack = new AsyncCallback(BootActivity.this);
            String[] arr = Application.getCredentials();
            callBack.makeCallPost("https://backend.example/odp-login.jsp" +
                    "?emailvalidated=true" +
                    "&alias=" + Application.prepareText(arr[0]) +
                    "&cmd=ODPLogin" +
                    "&localization=it", false, Application.CALL_TYPE_LOGIN, "password", arr[1]);
          }
        }, 500);
      } else {
        // Without saved credentials the user goes to IntroActivity, and finish removes this screen
        // from the back stack.
        Application.handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            Intent newIntent = new Intent(BootActivity.this, IntroActivity.class);
            startActivity(newIntent);
            finish();
          }
        }, 500);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case Application.GPS_PERMISSION: {
        // grantResults[0] belongs to coarse location, the first permission requested; startup
        // continues below whether or not anything was granted, and only the location read depends
        // on it.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) getLocation();
        if (Application.hasCredentials()) {
          Application.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (callBack == null)
                callBack = new AsyncCallback(BootActivity.this);
              String[] arr = Application.getCredentials();
              callBack.makeCallPost("https://backend.example/odp-login.jsp" +
                      "?emailvalidated=true" +
                      "&alias=" + Application.prepareText(arr[0]) +
                      "&cmd=ODPLogin" +
                      "&localization=it", false, Application.CALL_TYPE_LOGIN, "password", arr[1]);
            }
          }, 500);
        } else {
          Application.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              Intent newIntent = new Intent(BootActivity.this, IntroActivity.class);
              startActivity(newIntent);
              finish();
            }
          }, 500);
        }
        break;
      }
    }
  }

  /**
   * Reads only the cached last known fixes and requests no updates; nothing happens when both the
   * GPS and the network providers are disabled.
   */
  private void getLocation() {
    LocationManager manager = (LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
    if (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
      LocationManager lm = (LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
      Location posN = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      Location posG = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (posN == null && posG == null) {
        // Shown when a provider is enabled but neither has a cached fix; the location stored in
        // Application is left unchanged.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.MainLayout), R.string.UnableFindPos, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(Color.parseColor("" + getResources().getString(R.string.redpandoraString)));
        snackbar.show();
      } else {
        // The GPS fix wins whenever it exists: with both fixes present posG is used, and with only
        // the network fix posN is used.
        Location thisLoc;
        if (posN == null)
          thisLoc = posG;
        else
          thisLoc = posN;
        if (posG != null)
          thisLoc = posG;
        Application.setLocation(thisLoc.getLatitude(), thisLoc.getLongitude());
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onDataReceived(XmlObject data, int type, String call, boolean force,
                      int id) {
    // The login counts as successful only when the first status element has the text OK; a null
    // reply, or one without a status, offers a retry of the same call through showReconnect.
    if (type == Application.CALL_TYPE_LOGIN) {
      if (data != null) {
        long time = System.currentTimeMillis();
        Vector<XmlObject> statuses = data.getDataClass("status");
        if (statuses != null && !statuses.isEmpty()) {
          XmlObject succ = statuses.elementAt(0);
          if (Application.Debug && Application.DebugTime) {
            System.out.println("AZA onDataReceived1 time "
                    + (System.currentTimeMillis() - time));
          }
          if (succ != null && succ.text.equals("OK")) {
            ArrayList<String> arr = data.toStringArray();
            // The login data and session id are saved first; the profile URL below is then built
            // from Application.getJSessionId and getMyId.
            Application.saveLoginArrayList(arr);
            Application.JSessionId = data.getDataString("sessionid");
            // Associate the device with a user
            ParsePush.subscribeInBackground("global");
            ParsePush.subscribeInBackground("");
            ParsePush.subscribeInBackground("Channel_User_"
                    + Application.getMyId());
            if (callBack == null)
              callBack = new AsyncCallback(this);
            callBack.makeCall("https://backend.example/odp-profile.jsp;jsessionid="
                            + Application.getJSessionId()
                            + "?cx-profile-id="
                            + Application.getMyId(), false, Application.CALL_TYPE_LOGINFULL);
          } else {
            // A reply whose status is not OK sends the user back to IntroActivity instead of
            // retrying.
            Intent newIntent = new Intent(this, IntroActivity.class);
            startActivity(newIntent);
            finish();
          }
        } else showReconnect(call, force, type);
      } else showReconnect(call, force, type);
    }
    // Second step: the full profile reply is saved and MainActivity opens. When the launching
    // intent has a Type extra, Type, name, url and id are carried over; a null reply offers a
    // retry.
    if (type == Application.CALL_TYPE_LOGINFULL) {
      if (data != null) {
        ArrayList<String> arr = data.toStringArray();
        Application.saveArrayList(arr);
        Intent newIntent = new Intent(this, MainActivity.class);
        if (getIntent().hasExtra("Type")) {
          newIntent.putExtra("Type", getIntent().getIntExtra("Type", -1));
          newIntent.putExtra("name", getIntent().getStringExtra("name"));
          newIntent.putExtra("url", getIntent().getStringExtra("url"));
          newIntent.putExtra("id", getIntent().getStringExtra("id"));
        }
        startActivity(newIntent);
        finish();
      } else showReconnect(call, force, type);
    }
  }

}
