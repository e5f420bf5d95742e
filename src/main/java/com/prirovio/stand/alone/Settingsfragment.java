/*
 * Builds the settings screen: a master notification switch gates three sub-switches, and each
 * row's click flips its switch, logs an analytics event and saves the flag through Application.
 * The password, email and logout rows send requests through the host MainActivity's shared
 * AsyncCallback, which is created on first use. Logout also clears the stored credentials and
 * finishes the activity. onCreateView must run before onStart, because onStart uses the activity
 * toolbar captured there to make it scroll away and come back. The screen ends with a label
 * showing the app name and its version.
 */
package com.prirovio.stand.alone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class Settingsfragment extends AzaParseReceiverFrag {
    /**
     * Belongs to the host activity's layout, not this fragment's; it is set in onCreateView and
     * only read in onStart.
     */
    Toolbar toolbar;

    /**
     * Stores the given value in the inherited Type field; the no-argument constructor leaves that
     * field untouched.
     */
    public Settingsfragment(int type) {
        Type =type;
    }

    public Settingsfragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the name is already set if the superclass reads
        // it there.
        FragName="Settings";
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();
        // The cast requires the toolbar to be a direct child of an AppBarLayout; SCROLL with
        // ENTER_ALWAYS lets it scroll off and reappear on any upward scroll.
        AppBarLayout.LayoutParams params =(AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        // Setting the params again makes the layout pick up the changed flags.
        toolbar.setLayoutParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settingpage, container, false); toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.SettingsTitle);
        LinearLayout notificationLayout=(LinearLayout) rootView.findViewById(R.id.notificationLayout);
        final Switch switchNot=(Switch) rootView.findViewById(R.id.switchNot);
        switchNot.setChecked(Application.getNot());

        LinearLayout kissnotificationLayout=(LinearLayout) rootView.findViewById(R.id.kissnotificationLayout);
        final Switch switchNotKiss=(Switch) rootView.findViewById(R.id.switchNotKiss);
        // Shown checked only when both the master flag and its own flag are true, so with the
        // master off it appears off even if its own stored flag is true.
        switchNotKiss.setChecked(Application.getNot() && Application.getKissNot());


        kissnotificationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The click lands on the row layout, not the switch, so disabling the switch alone
                // would not stop a tap; this check does.
                if( !switchNotKiss.isEnabled())
                    return;
                // The switch is flipped first, so the log text and the saved flag both use the new
                // state.
                switchNotKiss.setChecked(!switchNotKiss.isChecked());
                FlurryAgent.logEvent("Kiss Notification "+(switchNotKiss.isChecked() ? "on" : "off"));
               Application.saveKissNot(switchNotKiss.isChecked());
            }
        });



        LinearLayout msgnotificationLayout=(LinearLayout) rootView.findViewById(R.id.msgnotificationLayout);
        final Switch switchNotMsg=(Switch) rootView.findViewById(R.id.switchNotMsg);
        switchNotMsg.setChecked(Application.getNot() && Application.getNotMsg());

        msgnotificationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if( !switchNotMsg.isEnabled())
                    return;
                switchNotMsg.setChecked(!switchNotMsg.isChecked());
                FlurryAgent.logEvent("Msg Notification "+(switchNotMsg.isChecked() ? "on" : "off"));
               Application.saveNotMsg(switchNotMsg.isChecked());
            }
        });

        LinearLayout matchnotificationLayout=(LinearLayout) rootView.findViewById(R.id.matchnotificationLayout);
        final Switch switchNotMatch=(Switch) rootView.findViewById(R.id.switchNotMatch);
        switchNotMatch.setChecked(Application.getNot() && Application.getNotMatch());

        matchnotificationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if( !switchNotMatch.isEnabled())
                    return;
                switchNotMatch.setChecked(!switchNotMatch.isChecked());
                FlurryAgent.logEvent("Match Notification "+(switchNotMatch.isChecked() ? "on" : "off"));
               Application.saveNotMatch(switchNotMatch.isChecked());
            }
        });
        // All three sub-switches start enabled only when the master flag is on, matching what the
        // master row sets on each click.
        switchNotMatch.setEnabled(Application.getNot());
        switchNotMsg.setEnabled(Application.getNot());
        switchNotKiss.setEnabled(Application.getNot());



        notificationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The master row has no enabled check and always toggles.
                switchNot.setChecked(!switchNot.isChecked());
                FlurryAgent.logEvent("Notification "+(switchNot.isChecked() ? "on" : "off"));
               Application.saveNot(switchNot.isChecked());
                // Only the master flag is saved here, and the sub-switches are read back from
                // storage. With the master off, all three show unchecked. Turning it back on
                // restores each one's own stored flag, because those flags are never overwritten
                // in this handler.
                switchNotMatch.setChecked(Application.getNot() && Application.getNotMatch());
                switchNotMsg.setChecked(Application.getNot() && Application.getNotMsg());
                switchNotKiss.setChecked(Application.getNot() && Application.getKissNot());

                switchNotMatch.setEnabled(Application.getNot());
                switchNotMsg.setEnabled(Application.getNot());
                switchNotKiss.setEnabled(Application.getNot());

            }
        });


        LinearLayout passLayout=(LinearLayout) rootView.findViewById(R.id.passLayout);
        passLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View view = getActivity().getLayoutInflater().inflate(R.layout.changepassword, null);
                // For a guest, the old-password field is filled and locked, so the emptiness check
                // below passes without any input there.
                if(Application.isGuest())
                {
                    EditText oldp = (EditText) view.findViewById(R.id.oldpass);
                    oldp.setText("temp");
                    oldp.setEnabled(false);
                }
                builder.setView(view);
                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText oldp = (EditText) view.findViewById(R.id.oldpass);
                        EditText newp = (EditText) view.findViewById(R.id.newpass);
                        EditText conp = (EditText) view.findViewById(R.id.confpass);

                        // If any field is empty, no request is sent and the dialog simply closes,
                        // since AlertDialog buttons dismiss by default.
                        if (oldp.getText().toString().equals("") || newp.getText().toString().equals("") || conp.getText().toString().equals("")) {

                        } else {
                            // The passwords go in the POST body, not the url. The session id goes
                            // in as a ;jsessionid path parameter.
                            String url = "https://api.service.example/odp-changepassword.jsp;jsessionid=" + Application.getJSessionId() + "?cmd=ODPChangePassword";
                            // The callback lives on MainActivity and is created only on first use,
                            // and the email and logout handlers share it. The new password is also
                            // stored in the activity's tempPass before the request starts.
                            if (((MainActivity) getActivity()).callBack == null)
                                ((MainActivity) getActivity()).callBack = new AsyncCallback(((MainActivity) getActivity()));
                            ((MainActivity) getActivity()).tempPass = newp.getText().toString();
                            ((MainActivity) getActivity()).callBack.makeCallPost(url, false, Application.CALL_TYPE_CHANGEPASSOWRD, "pwd", oldp.getText().toString(), "pwd1", newp.getText().toString(), "pwd2", conp.getText().toString());
                            dialog.cancel();
                            FlurryAgent.logEvent("Change Password");
                        }

                    }});
                builder.show();
            }
        });


        LinearLayout mailLayout=(LinearLayout) rootView.findViewById(R.id.mailLayout);
        mailLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View view = getActivity().getLayoutInflater().inflate(R.layout.changemail, null);
                builder.setView(view);
                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText conp = (EditText) view.findViewById(R.id.confmail);
                        if (conp.getText().toString().equals("")) {

                        } else {
                            // Uri.encode keeps the address from breaking the query string, so for
                            // example "a+b@x" is sent as "a%2Bb%40x".
                            String url = "https://api.service.example/odp-validateemail.jsp;jsessionid=" + Application.getJSessionId() + "?cmd=ODPValidateEmail&email=" + Uri.encode(conp.getText().toString());
                            if (((MainActivity) getActivity()).callBack == null)
                                ((MainActivity) getActivity()).callBack = new AsyncCallback(((MainActivity) getActivity()));
                            ((MainActivity) getActivity()).callBack.makeCall(url, false, Application.CALL_TYPE_CHANGEEMAIL);
                            dialog.cancel();
                            FlurryAgent.logEvent("Added Email");
                        }

                    }});
                builder.show();
            }
        });



        LinearLayout privacyLayout=(LinearLayout) rootView.findViewById(R.id.privacyLayout);
        privacyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the page in whatever app handles ACTION_VIEW; the terms row below opens
                // the same address.
                String url = "http://www.website.example/settings.html#second";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        LinearLayout termsLayout=(LinearLayout) rootView.findViewById(R.id.termsLayout);
        termsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String url = "http://www.website.example/settings.html#second";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });



        LinearLayout disconnectLayout=(LinearLayout) rootView.findViewById(R.id.disconnectLayout);
        disconnectLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog asks for confirmation; nothing is cleared unless Yes is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.Warning);
                builder.setMessage(R.string.LoggingOut);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The logoff request is built while the session id is still set; the
                        // stored credentials are cleared afterwards.
                        String url = "https://api.service.example/odp-logoff.jsp;jsessionid=" + Application.getJSessionId() + "?cmd=ODPLogout";
                        Application.clearCredentials();
                        Application.saveCredentials(null, null);
                        if (((MainActivity) getActivity()).callBack == null)
                            ((MainActivity) getActivity()).callBack = new AsyncCallback(((MainActivity) getActivity()));
                        ((MainActivity) getActivity()).callBack.makeCall(url, false, Application.CALL_TYPE_LOGOUT);

                        // The activity finishes right after the logout call starts, without
                        // waiting for its response.
                        dialog.cancel();
                        ((MainActivity) getActivity()).finish();
                    }});
                // A null listener means No just dismisses the dialog.
                builder.setNegativeButton(R.string.No, null);
                builder.show();
            }
        });

        // The label combines the app name and versionName, so an app named "App" at version "1.2"
        // shows "App 1.2".
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        TextView pandoraVersion=(TextView ) rootView.findViewById(R.id.pandoraVersion);
        String name =getActivity().getResources().getString(R.string.app_name);

        pandoraVersion.setText(name+" "+version);
        return rootView;
    }

}
