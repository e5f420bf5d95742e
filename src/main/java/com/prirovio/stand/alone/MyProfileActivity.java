/*
 * Shows and edits the user's own profile: the toolbar title holds the name, an editable field
 * holds the description, and a square preview image is drawn from the profile list saved in
 * Application. Tapping the image offers the camera or the gallery. Each one first asks for the
 * permissions it needs, and its result ends in onActivityResult, which uploads the chosen file.
 * Tapping the title opens a rename dialog. Leaving the screen with a changed description asks
 * whether to send it. All server requests share one lazily created AsyncCallback, and their
 * replies come back to onDataReceived keyed by call type.
 */
package com.prirovio.stand.alone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * Extends AzaParseReceiverAct, which supplies the callBack field and showSnackBar used below, and
 * which receives the network replies through onDataReceived.
 */
public class MyProfileActivity extends AzaParseReceiverAct {
	
	XmlObject data;
	EditText editDesc;
	MenuItem modify;
	/**
	 * Parsed once in onCreate from the list stored by Application.saveArrayList; the image shown
	 * comes from its first "preview" entry.
	 */
	XmlObject profile;

	Handler handler = new Handler();
	/**
	 * Builds the screen. The order matters: the content-transition feature is requested before
	 * super.onCreate and setContentView, and the toolbar must be the support action bar before the
	 * title and icon are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.ActivityName="My Profile";
		// Window features can only be requested before any content is added, so this must stay
		// ahead of setContentView. It enables the transitions later played by
		// finishAfterTransition.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprofileact);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setIcon(R.drawable.kiss);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(Application.getMyName());
		editDesc = (EditText) findViewById(R.id.editDesc);
		// A null or empty stored description leaves the field with whatever text the layout gives
		// it.
		if (Application.getMyDesc() != null && !Application.getMyDesc().equals("")){
			editDesc.setText(Application.getMyDesc());
		}

		final ImageView profileimage = (ImageView) findViewById(R.id.profileimage);
		profileimage.setOnClickListener(new View.OnClickListener(){

			public void onClick(View anchor) {
				// The popup is anchored to the tapped image. Its menu has a camera item, and any
				// other item is handled as the gallery.
				PopupMenu popup = new PopupMenu(MyProfileActivity.this, anchor, Gravity.CENTER);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.mediamenu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId()==R.id.camera){
							// The camera needs all three permissions. If any is missing, all three
							// are requested under CAMERA_PERMISSION, and onRequestPermissionsResult
							// opens the camera only if every one is granted.
							if ((ActivityCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)){
								// Shows the camera overlay with the photo icon and hides the video
								// icon. UploadPhotoActivity then opens with isVideo false, and its
								// result arrives under OPEN_MEDIA.
								RelativeLayout ll = (RelativeLayout) findViewById(R.id.cameraBg);
								ll.setVisibility(View.VISIBLE);
								ImageView imgView = (ImageView) findViewById(R.id.centerCamera);
								imgView.setVisibility(View.VISIBLE);
								ImageView imgView2 = (ImageView) findViewById(R.id.centerVideo);
								imgView2.setVisibility(View.INVISIBLE);
								final Intent intent = new Intent(MyProfileActivity.this, UploadPhotoActivity.class);
								intent.putExtra("isVideo", false);
								// The new activity scales up from the centre of the camera icon,
								// starting at 1x1 pixels. For example, an icon at x=100 with width
								// 48 gives a start x of 124.
								ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(imgView, (int) (imgView.getX() + imgView.getWidth() / 2), (int) (imgView.getY() + imgView.getHeight() / 2), 1, 1);
								ActivityCompat.startActivityForResult(MyProfileActivity.this, intent, Application.OPEN_MEDIA, opts.toBundle());
							}
							else{
								ActivityCompat.requestPermissions(MyProfileActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, Application.CAMERA_PERMISSION);

							}
						}
						else{
							// The gallery picker needs only storage. Request code WRITE_PERMISSION
							// resumes the picker once access is granted.
							if (ActivityCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(MyProfileActivity.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Application.WRITE_PERMISSION);
							}
							else{
								// The picker accepts a photo or a video, but only one item. The
								// warning, cancel-upload message and Yes/No labels are passed to
								// it, and its result returns under GET_MEDIA.
								MediaOptions.Builder builder = new MediaOptions.Builder();
								MediaOptions options = builder.canSelectBothPhotoVideo()
										.canSelectMultiPhoto(false)
										.canSelectMultiVideo(false)
										.build();
								String w = getResources().getString(R.string.Warning);
								String m = getResources().getString(R.string.cancelGenericUpload);
								String y = getResources().getString(R.string.Yes);
								String n = getResources().getString(R.string.No);
								MediaPickerActivity.open(MyProfileActivity.this, Application.GET_MEDIA, options, w, m, y, n);
							}

						}
						// Returning true for every item marks the click as handled, whichever
						// branch ran.
						return true;
					}
				});

				popup.show();
			}

		});

		try {

			Field titleField;
			// The toolbar's private title TextView is read by reflection. If the field is missing
			// or cannot be read, the exception is printed and the title simply does not react to
			// taps.
			titleField = Toolbar.class.getDeclaredField("mTitleTextView");
			titleField.setAccessible(true);

			// Tapping the toolbar title lets the user change the name
			TextView barTitleView = (TextView) titleField.get(toolbar);
			barTitleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileActivity.this);
					final View view = getLayoutInflater().inflate(R.layout.changname, null);
					TextView msg = (TextView) view.findViewById(R.id.msg);
					msg.setText(R.string.ChangeUserName);
					EditText name = (EditText) view.findViewById(R.id.name);
					name.setText(Application.getMyName());
					builder.setView(view);
					builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							EditText name = (EditText) view.findViewById(R.id.name);
							// An empty name sends no request and leaves Application.MyName
							// unchanged.
							if (!name.getText().toString().equals("")) {

								// The session id rides as a ;jsessionid path parameter. The new
								// alias passes through Application.prepareText before it is
								// appended to the query string.
								String httpget = "https://service.example/odp-editprofile.jsp;jsessionid="+Application.getJSessionId()+"?cmd=ODPUpdateProfile&cx-profile-id="+Application.getMyId()+"&cx-profile-alias="+Application.prepareText(name.getText().toString());
								// One AsyncCallback is created lazily and shared by every request.
								// Replies come back through onDataReceived, keyed by the type
								// number passed here (CALL_TYPE_CHANGEUSERNAME for the name change).
								if (callBack==null){
									callBack=new AsyncCallback(MyProfileActivity.this);
								}
								callBack.makeCall(httpget, false, Application.CALL_TYPE_CHANGEUSERNAME);

								// The keyboard is hidden using the input field's window token
								// before the dialog closes.
								InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
								dialog.cancel();
								// The local name is updated straight away. The toolbar title only
								// changes once the server confirms under CALL_TYPE_CHANGEUSERNAME.
								Application.MyName=name.getText().toString();
								FlurryAgent.logEvent("Changed username");

							}
						}
					});
					builder.show();




				}});
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// The profile is rebuilt from the saved string list. elementAt(0) takes the first preview,
		// and its "url" is the image shown.
		profile =  XmlObject.toXmlObject(Application.loadArrayList());
		XmlObject preview = profile.getDataClassSearchTree("preview").elementAt(0);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		  Point size = new Point();
		  display.getSize(size);
		  // The screen width is used for both sides, so the image is square. On a 1080-pixel-wide
		  // screen it is cropped from the centre to 1080x1080, and onlyScaleDown keeps a smaller
		  // source from being enlarged.
		  int width = size.x;
		Picasso.with(this)
	    .load(preview.getDataString("url"))
	    .resize(width, width)
	    .placeholder(R.drawable.default_loading)
	    .onlyScaleDown()
	    .centerCrop()
	    .into(profileimage);

	}
	/**
	 * Handles two request codes. GET_MEDIA comes from the gallery picker and OPEN_MEDIA from
	 * UploadPhotoActivity. Both post the chosen file to the preview-upload endpoint under
	 * CALL_TYPE_UPLOADPREVIEW and then show a snackbar saying the preview awaits moderation.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Application.GET_MEDIA:
			if (resultCode == RESULT_OK) {
				ArrayList<MediaItem> arr = data.getParcelableArrayListExtra("extra_media_selected");
				// Only the first selected item is uploaded. The picker was set to allow a single
				// item anyway.
				if (!arr.isEmpty()) {
					Application.setPhotoUploaded(true);
					String httpget = "https://service.example/odp-uploadprofilepreview.jsp;jsessionid="
							+ Application.getJSessionId();
					if (callBack == null) {
						callBack = new AsyncCallback(this);
					}
					Vector<String> files = new Vector<String>();
					// params holds alternating names and values, so this sends
					// cmd=ODPManageUserPreview and action=ADD.
					Vector<String> params = new Vector<String>();
					params.add("cmd");
					params.add("ODPManageUserPreview");
					params.add("action");
					params.add("ADD");

					// The file entry is the path with its kind appended after a bar. For example,
					// a photo at /x/a.jpg becomes "/x/a.jpg|image".
					files.add(arr.get(0).getPathOrigin(this) + (arr.get(0).isVideo() ? "|video"
							: "|image"));
					// The sixth argument is false, so for a gallery file it never comes from the
					// result, unlike the camera case.
					callBack.multipleCallPost(httpget, Application.CALL_TYPE_UPLOADPREVIEW, files, params,
							null, false, "imagedata");
					
					// The snackbar background is parsed from the colour string resource
					// redpandoraString. The image on screen is not reloaded here.
					final Snackbar s=  Snackbar.make(findViewById(R.id.coordinator), R.string.uploadPreviewNeedModeration, Snackbar.LENGTH_SHORT);
					View sbview = s.getView();
					sbview.setBackgroundColor(Color.parseColor(getResources().getString(R.string.redpandoraString)));
					s.show();

				}
			}
			break;
		case Application.OPEN_MEDIA:
			// The camera overlay is hidden whatever the result code, so a cancelled capture also
			// clears it.
			RelativeLayout ll = (RelativeLayout) findViewById(R.id.cameraBg);
			ll.setVisibility(View.GONE);
			if (resultCode == RESULT_OK) {

				Application.setPhotoUploaded(true);
				String httpget = "https://service.example/odp-uploadprofilepreview.jsp;jsessionid="
						+ Application.getJSessionId();
				if (callBack == null) {
					callBack = new AsyncCallback(this);
				}
				Vector<String> files = new Vector<String>();
				Vector<String> params = new Vector<String>();
				params.add("cmd");
				params.add("ODPManageUserPreview");
				params.add("action");
				params.add("ADD");

				// The path, the video flag and the deleteAfter flag all come from extras set by
				// UploadPhotoActivity. A missing flag counts as false.
				files.add(data.getStringExtra("fileString") + (data.getBooleanExtra("isVideo", false) ? "|video"
						: "|image"));
				callBack.multipleCallPost(httpget, Application.CALL_TYPE_UPLOADPREVIEW, files, params,
						null, data.getBooleanExtra("deleteAfter", false), "imagedata");
				
				final Snackbar s=  Snackbar.make(findViewById(R.id.coordinator), R.string.uploadPreviewNeedModeration, Snackbar.LENGTH_SHORT);
				View sbview = s.getView();
				sbview.setBackgroundColor(Color.parseColor(getResources().getString(R.string.redpandoraString)));
				s.show();
			}
			break;

		default:
			break;
	}
}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request code WRITE_PERMISSION comes from the gallery branch, which asks only for storage,
		// so just the first result is checked.
		case Application.WRITE_PERMISSION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				MediaOptions.Builder builder = new MediaOptions.Builder();
				MediaOptions options = builder.canSelectBothPhotoVideo()
						.canSelectMultiPhoto(false)
						.canSelectMultiVideo(false)
						.build();
				String w = getResources().getString(R.string.Warning);
				String m = getResources().getString(R.string.cancelGenericUpload);
				String y = getResources().getString(R.string.Yes);
				String n = getResources().getString(R.string.No);
				MediaPickerActivity.open(this, Application.GET_MEDIA, options, w, m, y, n);
			}
			break;
		}
		// Request code CAMERA_PERMISSION comes from the camera branch. If any one of the three
		// permissions is denied, nothing opens.
		case Application.CAMERA_PERMISSION:{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0){

				// Open the camera only when every requested permission was granted
				boolean allGranted = true;
				// Every entry must be granted. For example, results {granted, denied, granted} set
				// allGranted to false at the second entry, and the loop stops there.
				for (int granted : grantResults) { 
		            if (granted != PackageManager.PERMISSION_GRANTED) { 
		            	allGranted = false;
		            	break;
		            } 
		        }
				if (allGranted) {
	            	// Repeats the camera launch from the popup, so the camera opens straight after
	            	// a successful grant with no second tap.
	            	RelativeLayout ll = (RelativeLayout) findViewById(R.id.cameraBg);
					ll.setVisibility(View.VISIBLE);
	            	ImageView imgView = (ImageView) findViewById(R.id.centerCamera);
					imgView.setVisibility(View.VISIBLE);
					ImageView imgView2 = (ImageView) findViewById(R.id.centerVideo);
					imgView2.setVisibility(View.INVISIBLE);
					final Intent intent = new Intent(MyProfileActivity.this, UploadPhotoActivity.class);
					intent.putExtra("isVideo", false);
					ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(imgView, (int) (imgView.getX() + imgView.getWidth() / 2), (int) (imgView.getY() + imgView.getHeight() / 2), 1, 1);
					ActivityCompat.startActivityForResult(MyProfileActivity.this, intent, Application.OPEN_MEDIA, opts.toBundle());
				}
			}
			break;
		} 
		default:{
			
			break;
		}
	}
}
	
	/**
	 * Only delegates. This activity adds no menu items of its own.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The description counts as changed when the stored one is null and the field is not empty, or
	 * when the stored one differs from the field. For example, stored "hi" against a field holding
	 * "hi " counts as changed and shows the dialog. An unchanged description takes the normal back
	 * behaviour.
	 */
	@Override
	public void onBackPressed() {
		if ((Application.getMyDesc() == null && !editDesc.getText().toString().equals(""))||(Application.getMyDesc() != null && !Application.getMyDesc().equals(editDesc.getText().toString()))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
			builder.setTitle(R.string.Warning);
			builder.setMessage(getResources().getString(R.string.CancelEditProfile));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FlurryAgent.logEvent("ProfileUpateDescription");
				// Yes sends the current stored name together with the edited description under
				// CALL_TYPE_UPDATEDESC. It stores the description locally at once, without waiting
				// for the reply.
				String httpget = "https://service.example/odp-editprofile.jsp;jsessionid="+Application.getJSessionId()+"?cmd=ODPUpdateProfile&cx-profile-id="+Application.getMyId()+"&cx-profile-alias="+Application.prepareText(Application.getMyName())+"&cx-profile-description="+Application.prepareText(editDesc.getText().toString());
				if (callBack==null){
					callBack=new AsyncCallback(MyProfileActivity.this);
				}
				callBack.makeCall(httpget, false, Application.CALL_TYPE_UPDATEDESC);
				Application.MyDesc=editDesc.getText().toString();

				Intent resultIntent = new Intent();
				// Both dialog answers report cancel. Only the unchanged path below reports
				// RESULT_OK.
				setResult(RESULT_CANCELED, resultIntent);
				// From Lollipop on, finishAfterTransition plays the content transition enabled in
				// onCreate. Older versions just finish.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishAfterTransition();
				} else {
					finish();
				}

			}});
			// No discards the edit. Application.MyDesc keeps its old value and the activity
			// closes.
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishAfterTransition();
				} else {
					finish();
				}
			}});
			builder.show();
		}else
			super.onBackPressed();
	}

	/**
	 * Receives replies for calls made through callBack. data is null-checked before use, so a null
	 * reply does nothing.
	 */
	@Override
	public void onDataReceived(XmlObject data, int type, String call, boolean force, int currentCallback) {
		// CALL_TYPE_CHANGEUSERNAME is the name change and CALL_TYPE_LOGINFULL is the profile reload it
		// triggers. Any other type is ignored here.
		switch (type){

		case Application.CALL_TYPE_CHANGEUSERNAME:{
			if (data != null){
				// Application.check decides whether the server accepted the change. If it did not,
				// no snackbar is shown and the title stays as it was.
				if (Application.check(data)) {

					showSnackBar(R.string.usernameChanged, Snackbar.LENGTH_SHORT);
			
					// The title comes from Application.getMyName(), which the rename dialog
					// already set to the new name.
					getSupportActionBar().setTitle(Application.getMyName());
					
					if (callBack==null){
						callBack=new AsyncCallback(MyProfileActivity.this);
					}
					// Reloading the profile under CALL_TYPE_LOGINFULL replaces the stored profile list
					// and saved credentials with the server's copy.
					callBack.makeCall("https://service.example/odp-profile.jsp;jsessionid="+Application.getJSessionId()+"?cx-profile-id="+Application.getMyId(), false, Application.CALL_TYPE_LOGINFULL);

					
					}
				}
				break;
			}
		case Application.CALL_TYPE_LOGINFULL:{
			if (data != null){
				// The reply is flattened into strings and saved as the same list that onCreate
				// reads through loadArrayList. Its "alias" is then passed to saveCredentials.
				ArrayList<String> arr = data.toStringArray();
				Application.saveArrayList(arr);
				String name = data.getDataString("alias");
				Application.saveCredentials(name);
			}
			break;
			}

	}
}

	/**
	 * Runs for any selected item, including the Up arrow. It uses the same changed-description
	 * test and dialog as onBackPressed. With no change it reports RESULT_OK and finishes. In every
	 * case the superclass result is returned after the dialog is shown or the finish has started.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((Application.getMyDesc() == null && !editDesc.getText().toString().equals(""))||(Application.getMyDesc() != null && !Application.getMyDesc().equals(editDesc.getText().toString()))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
			builder.setTitle(R.string.Warning);
			builder.setMessage(getResources().getString(R.string.CancelEditProfile));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FlurryAgent.logEvent("ProfileUpateDescription");
				// Builds the same update request as the back-button dialog: the stored name plus
				// the field's description, each passed through prepareText.
				String httpget = "https://service.example/odp-editprofile.jsp;jsessionid="+Application.getJSessionId()+"?cmd=ODPUpdateProfile&cx-profile-id="+Application.getMyId()+"&cx-profile-alias="+Application.prepareText(Application.getMyName())+"&cx-profile-description="+Application.prepareText(editDesc.getText().toString());
				if (callBack==null){
					callBack=new AsyncCallback(MyProfileActivity.this);
				}
				callBack.makeCall(httpget, false, Application.CALL_TYPE_UPDATEDESC);
				Application.MyDesc=editDesc.getText().toString();

				Intent resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishAfterTransition();
				} else {
					finish();
				}

			}});
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishAfterTransition();
				} else {
					finish();
				}
			}});
			builder.show();
		}
		else{
			Intent resultIntent = new Intent();
			// Only this unchanged path reports RESULT_OK to the caller.
			setResult(RESULT_OK, resultIntent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
