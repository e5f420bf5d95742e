/*
 * Base activity that screens such as One2OneActivity extend. On create and on every resume it
 * registers itself through Application.setInstance, and paused stays true from onPause until the
 * next onResume. Server answers reach the two onDataReceived hooks through one AsyncCallback made
 * on first need. Both hooks do nothing here, so a subclass overrides the ones for its call types.
 * Flurry sessions follow onStart and onStop. The Facebook log-in needs setListenerFB to be called
 * before onClickLoginFB, since the user found goes only to that listener.
 */
package com.prirovio.stand.alone;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Vector;

/**
 * Base of the app's activities: registers itself as the current activity, tracks whether it is
 * paused, receives the AsyncCallback answers and offers the Facebook log-in.
 */
public class AzaParseReceiverAct extends AppCompatActivity {
  public boolean paused = false;
  /**
   * Event name logged to Flurry in onCreate; a subclass has to set it before calling
   * super.onCreate, or nothing is logged.
   */
  String ActivityName;
  /**
   * Shared by getCallback, showReconnect and subclass calls, so once it is made one AsyncCallback
   * serves every request of this activity.
   */
  AsyncCallback callBack;
  FBListener listenerFB;

  public interface FBListener {
    void getUser(GraphUser user);
  }

  public AzaParseReceiverAct() {
    super();
  }

  // Sets no content and leaves the window alone: subclasses request window features before
  // calling this.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (ActivityName != null) {
      FlurryAgent.logEvent(ActivityName);
    }
    super.onCreate(savedInstanceState);
    Application.setInstance(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered again on every resume, not only in onCreate, so returning to this screen makes it
    // the registered instance once more.
    Application.setInstance(this);
    paused = false;
  }

  @Override
  protected void onPause() {
    paused = true;
    super.onPause();
  }

  @Override
  protected void onStop() {
    FlurryAgent.onEndSession(this);
    super.onStop();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The Facebook SDK finishes opening a session only when the result of its log-in activity is
    // forwarded here; with no active session the result is not passed on.
    Session session = Session.getActiveSession();
    if (session != null)
      session.onActivityResult(this, requestCode, resultCode, data);
  }

  AsyncCallback getCallback() {
    if (callBack == null)
      callBack = new AsyncCallback(this);
    return callBack;
  }

  // Called on the worker thread of the failed call.
  void onDisconnected() {

  }

  void onDataReceived(XmlObject data, int type, String call, boolean force, int id) {

  }

  void onDataReceived(Vector<Boolean> state, int type, String call, Vector<String> files, Vector<String> params, Uploader up, int id) {

  }

  /**
   * Offers to repeat a failed call with the same url, force flag and type, while Cancel closes the
   * activity instead. Nothing is shown once the activity is finishing.
   */
  public void showReconnect(final String url, final boolean force, final int type) {
    if (!isFinishing()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
      builder.setTitle(R.string.Conncetion_error);
      builder.setMessage(R.string.Conncetion_msg);
      builder.setPositiveButton(R.string.Retry,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  if (callBack == null)
                    callBack = new AsyncCallback(AzaParseReceiverAct.this);
                  callBack.makeCall(url, force, type);
                  dialog.cancel();
                }
              });
      builder.setNegativeButton(R.string.Cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                  finish();
                }
              });
      builder.show();
    }
  }

  public void showSnackBar(int resId, int duration) {
    // Anchored on the coordinator view when the layout has one, otherwise on the content root, so
    // any subclass layout can show the snackbar.
    View anchor = findViewById(R.id.coordinator);
    if (anchor == null)
      anchor = findViewById(android.R.id.content);
    Snackbar snackbar = Snackbar.make(anchor, resId, duration);
    snackbar.getView().setBackgroundColor(Color.parseColor("" + getResources().getString(R.string.redpandoraString)));
    snackbar.show();
  }

  void SendToMarket() {
    try {
      // The market scheme needs a store app; without one, ActivityNotFoundException sends the user
      // to the store's web page instead.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }
  }

  void setListenerFB(FBListener listener) {
    listenerFB = listener;
  }

  void onClickLoginFB() {
    Session session = Session.getActiveSession();
    // An open session skips the log-in and asks for the user at once; otherwise the session is
    // opened with log-in UI allowed and those three read permissions.
    if (session != null && session.isOpened()) {
      requestUserFB(session);
    } else {
      Session.openActiveSession(this, true, Arrays.asList("public_profile", "email", "user_birthday"),
              new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                  if (state.isOpened()) {
                    // One user per log-in: later state changes of this session are not followed.
                    session.removeCallback(this);
                    requestUserFB(session);
                  }
                }
              });
    }
  }

  // The answer arrives on the main thread, after setListenerFB has been called.
  private void requestUserFB(Session session) {
    Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
      @Override
      public void onCompleted(GraphUser user, Response response) {
        if (user != null && listenerFB != null)
          listenerFB.getUser(user);
      }
    });
    Bundle parameters = new Bundle();
    // Limits the Graph answer to these user fields.
    parameters.putString("fields", "id,first_name,last_name,gender,birthday,locale,email");
    request.setParameters(parameters);
    request.executeAsync();
  }

}
