/*
 * Base fragment for screens that receive backend replies through AsyncCallback. Subclasses
 * override onDisconnected and the onDataReceived overloads, which do nothing here, and call
 * showReconnect when a call fails so the user can repeat it with the same arguments or leave the
 * activity. A FragName set before onCreate is logged as an analytics event.
 */
package com.prirovio.stand.alone;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.Vector;

public abstract class AzaParseReceiverFrag extends Fragment {
  AsyncCallback callBack;
  int Type = 0;
  String FragName;

  public AzaParseReceiverFrag() {
    super();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (FragName != null) {
      FlurryAgent.logEvent(FragName);
    }
    super.onCreate(savedInstanceState);
  }

  void onDisconnected() {

  }

  void onDataReceived(XmlObject data, int type, String call, boolean force, int id) {

  }

  void onDataReceived(Vector<String> data, int type, String call, boolean force, int id) {

  }

  void onDataReceived(Vector<Boolean> state, int type, String call, Vector<String> fileStrings, Vector<String> fields, Uploader up, int id) {

  }

  /**
   * The dialog appears only while the fragment is attached and visible; otherwise the failed call
   * is not offered again.
   */
  public void showReconnect(final String url, final boolean force, final int type) {
    if (getActivity() != null && isVisible()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
      builder.setTitle(R.string.Conncetion_error);
      builder.setMessage(R.string.Conncetion_msg);
      builder.setPositiveButton(R.string.Retry,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // The callback is created on first use and bound to this fragment, so the
                  // repeated call's reply comes back to its onDataReceived.
                  if (callBack == null)
                    callBack = new AsyncCallback(AzaParseReceiverFrag.this);
                  callBack.makeCall(url, force, type);
                  dialog.cancel();
                }
              });
      builder.setNegativeButton(R.string.Cancel,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                  // Cancel closes the whole host activity, not only the dialog.
                  getActivity().finish();
                }
              });
      builder.show();
    }
  }

  /**
   * Selection-mode hooks with empty defaults: no checks are shown, and zero items count as
   * selected.
   */
  public void hideChecks() {
  }

  public boolean isShowingChecks() {
    return false;
  }

  public void deleteSelectedContent() {
  }

  public int selectedData() {
    return 0;
  }

}
