/*
 * Runs a full-screen capture screen that returns one chosen photo or video to its caller, which
 * gets a file path through setResult and finish. The screen hosts one of two AzaCameraFragment
 * instances in R.id.container, picked by position (0 builds newInstance(false), 1 builds
 * newInstance(true)). Above them sits a horizontal strip of device images read from MediaStore.
 * There are three routes to a result: tapping a strip item, picking from the system gallery
 * (request 1000), or recording and stopping a video. Recording relies on the static
 * AzaCameraFragment.mediaUri being set before record() and read again on stop or delete. The
 * values position and isVideo survive recreation through onSaveInstanceState.
 */
package com.prirovio.stand.alone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prirovio.stand.alone.BasicListAdapter.Entity;
import com.prirovio.stand.alone.BasicListAdapter.OnItemClickListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadPhotoActivity extends Activity {
	/**
	 * Static handle to the most recently created instance, assigned at the start of onCreate.
	 */
	static UploadPhotoActivity main;
	/**
	 * Indexed by FLASH_AUTO, FLASH_ON and FLASH_OFF; the flash popup disables its auto and on
	 * items when the matching entry is false, and reads no other entry.
	 */
	static boolean[] Flashes = new boolean[3];
	static boolean FRONTCAMERA = false;
	static int FLASH_AUTO = 0;
	static int FLASH_ON = 1;
	static int FLASH_OFF = 2;
	/**
	 * Holds "auto", "on" or "off" after a popup choice and is passed to current.setFlash; being
	 * static, it outlives this instance.
	 */
	static String currentFlash = "auto";
	BasicListAdapter mBasicListAdapter;
	/**
	 * 0 selects the fragment built with newInstance(false), 1 the one built with
	 * newInstance(true); switchCamera toggles it and it is saved under "Position".
	 */
	int position = 0;
	boolean previewing = false;
	boolean safeToTakePicture = false;
	LayoutInflater controlInflater = null;
	/**
	 * std and ffc are created lazily and then kept, so switching back reuses the same fragment
	 * object; current is whichever of them sits in the container and receives shoot, record, stop
	 * and flash calls.
	 */
	private AzaCameraFragment std = null;
	private AzaCameraFragment ffc = null;
	private AzaCameraFragment current = null;
	/**
	 * Evaluated once when the activity object is built; when false the camera switch button is
	 * made invisible.
	 */
	private boolean hasTwoCameras = (Camera.getNumberOfCameras() > 1);
	private boolean singleShot = false;
	/**
	 * Strip model, newest insertion first; the adapter always receives a fresh copy of it, so
	 * later edits here need another setData call to show.
	 */
	private List<Entity> mData = new ArrayList<Entity>();
	private int mEntityCounter = 0;
	final int RESULT_SAVEIMAGE = 0;
	/**
	 * True while the screen is in video mode; drives which buttons are shown after creation and is
	 * saved across recreation.
	 */
	boolean isVideo = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		getResources().getConfiguration();
		// requestWindowFeature must run before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.my_camera);
		// A fresh start takes isVideo from the launching intent and keeps position 0; a recreated
		// activity reads both values from the bundle written in onSaveInstanceState, so the same
		// camera side comes back.
		if (savedInstanceState == null) {
			isVideo = getIntent().getBooleanExtra("isVideo", false);
		}else{
			isVideo = savedInstanceState.getBoolean("isVideo", false);
			position = savedInstanceState.getInt("Position", 0);
		}		
		if (position == 0) {
			if (std == null)
				std = AzaCameraFragment.newInstance(false);
			current = std;
		} else {
			if (ffc == null)
				ffc = AzaCameraFragment.newInstance(true);
			current = ffc;
		}

		// replace removes any fragment already in the container, including one the framework
		// restored on recreation, so only current remains there.
		getFragmentManager().beginTransaction()
				.replace(R.id.container, current).commit();

		final ImageView		shootPhoto		=	(ImageView)findViewById(R.id.shootPhoto);	
		final ImageView 	shootVideo 		= 	(ImageView)findViewById(R.id.shootVideo);
		final ImageView 	switchVideo 	= 	(ImageView)findViewById(R.id.switchVideo);
		final ImageView 	switchCamera 	= 	(ImageView)findViewById(R.id.switchCamera);
		
		// The adapter must exist before the MediaStore loop below, because addSingleData pushes
		// each new list into mBasicListAdapter.
		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(getAdapter());

		// Every row's path is inserted at index 0, so the strip ends up in reverse cursor order
		// and photoPath is left holding the last row's path. With no rows, moveToFirst fails,
		// isAfterLast is true at once, the loop is skipped and photoPath stays null.
		Cursor myCursor = this.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {},
				null, null, null);

		String photoPath = null;
		myCursor.moveToFirst();
		while (myCursor.isAfterLast() == false) {
			int image_path_index = myCursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			photoPath = myCursor.getString(image_path_index);
			addSingleData(0, photoPath);
			myCursor.moveToNext();
		}
		myCursor.close();
		
		final ImageView previewImage = (ImageView) findViewById(R.id.previewImage);
		// Opens the strip panel with an animation and slides the bottom menu away. The reveal
		// circle is centred on the thumbnail: for example, a thumbnail width of 80 and a margin of
		// 16 give cx 56, and a panel height of 600 with a menu height of 120 gives cy 540.
		previewImage.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				final View myView = (View) findViewById(R.id.relativerecyclerview);
				// Circular reveal exists only from Lollipop on; older devices slide the panel up
				// from one full height of its own below its final place.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					RelativeLayout fullbottommenu = (RelativeLayout) findViewById(R.id.fullbottommenu); 
					int margin = (int)getResources().getDimension(R.dimen.preview_image_margin_left);
					int cx = (previewImage.getWidth()/2) + margin;
					int cy = myView.getHeight() - (fullbottommenu.getHeight()/2);
					int finalRadius = Math.max(myView.getWidth(), myView.getHeight());

					Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
					myView.setVisibility(View.VISIBLE);
					anim.start();
				} else {
					TranslateAnimation translateAnimation = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					translateAnimation.setDuration(250);
					// The panel is made visible before the animation starts so that the animation
					// is actually drawn.
					myView.setVisibility(View.VISIBLE);
					myView.startAnimation(translateAnimation);
				}
				
				//Hide the full bottom menu.
				
				RelativeLayout fullbottommenu = (RelativeLayout) findViewById(R.id.fullbottommenu); 
				
				// A TranslateAnimation moves only the drawing, not the layout, so the menu is made
				// INVISIBLE when the slide ends; otherwise it would snap back into view.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
				translateAnimation.setDuration(250);
				translateAnimation.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						RelativeLayout fullbottommenu = (RelativeLayout) findViewById(R.id.fullbottommenu); 
						fullbottommenu.setVisibility(View.INVISIBLE);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				
				fullbottommenu.startAnimation(translateAnimation);
			}
		});
		
		RelativeLayout relativerecyclerview = (RelativeLayout) findViewById(R.id.relativerecyclerview);
        // Setting a listener makes the panel clickable, so taps on it are consumed there rather
        // than reaching views behind it.
        relativerecyclerview.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		
			}
        });
		

		TextView galleryBtn = (TextView) findViewById(R.id.gallery);
		galleryBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 1000 is what onActivityResult matches to turn the picked item into
				// this activity's result.
				Intent pickPhoto = new Intent(Intent.ACTION_PICK,
						null);
				pickPhoto.setType("image/*, video/*");
				startActivityForResult(pickPhoto, 1000);
			}

		});
		final ImageView flashIcon = (ImageView) findViewById(R.id.flashIcon);
		// The icon is wrapped and tinted with the btn_colors state list so its colour follows the
		// view's state; the same treatment is repeated for each icon below.
		Drawable normalDrawable = flashIcon.getDrawable();
		Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
		DrawableCompat.setTintList(wrapDrawable,
				getResources().getColorStateList(R.color.btn_colors));
		flashIcon.setImageDrawable(wrapDrawable);
		flashIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageView flashIcon = (ImageView) findViewById(R.id.flashIcon);
				PopupMenu popup = new PopupMenu(UploadPhotoActivity.this,
						flashIcon);
				// Inflating the Popup using xml file
				popup.getMenuInflater().inflate(R.menu.flashmenu,
						popup.getMenu());
				MenuItem m = popup.getMenu().findItem(R.id.auto);
				// The auto and on items are disabled when their Flashes entries are false; the off
				// item is always left enabled.
				if (!Flashes[FLASH_AUTO]) {
					m.setEnabled(false);
				}
				Drawable drawable = m.getIcon();
				Drawable wrapDrawable = DrawableCompat.wrap(drawable);
				if (wrapDrawable != null) {
					DrawableCompat
							.setTintList(wrapDrawable,
									getResources().getColorStateList(
											R.color.btn_colors));
					m.setIcon(wrapDrawable);
				}
				m = popup.getMenu().findItem(R.id.on);
				if (!Flashes[FLASH_ON]) {
					m.setEnabled(false);
				}
				wrapDrawable = DrawableCompat.wrap(m.getIcon());
				if (wrapDrawable != null) {
					DrawableCompat
							.setTintList(wrapDrawable,
									getResources().getColorStateList(
											R.color.btn_colors));
					m.setIcon(wrapDrawable);
				}
				m = popup.getMenu().findItem(R.id.off);
				wrapDrawable = DrawableCompat.wrap(m.getIcon());
				if (wrapDrawable != null) {
					DrawableCompat
							.setTintList(wrapDrawable,
									getResources().getColorStateList(
											R.color.btn_colors));
					m.setIcon(wrapDrawable);
				}
				// PopupMenu does not draw item icons by default, so reflection finds its private
				// mPopup field and calls setForceShowIcon(true) on that helper. Any failure is
				// printed and the menu simply opens without icons.
				try {
					Field[] fields = popup.getClass().getDeclaredFields();
					for (Field field : fields) {
						if ("mPopup".equals(field.getName())) {
							field.setAccessible(true);
							Object menuPopupHelper = field.get(popup);
							Class<?> classPopupHelper = Class
									.forName(menuPopupHelper.getClass()
											.getName());
							Method setForceIcons = classPopupHelper
									.getMethod("setForceShowIcon",
											boolean.class);
							setForceIcons.invoke(menuPopupHelper, true);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// registering popup with OnMenuItemClickListener
				popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						ImageView flashIcon = (ImageView) findViewById(R.id.flashIcon);
						if (item.getItemId() == R.id.auto) {
							flashIcon
									.setImageResource(R.drawable.btn_flash_auto_selector);
							currentFlash = "auto";
						} else if (item.getItemId() == R.id.on) {
							flashIcon
									.setImageResource(R.drawable.btn_flash_on_selector);
							currentFlash = "on";
						} else if (item.getItemId() == R.id.off) {
							flashIcon
									.setImageResource(R.drawable.btn_flash_off_selector);
							currentFlash = "off";
						}
						// The choice is applied only to current; switchCamera does not call
						// setFlash on the fragment it brings in.
						current.setFlash(currentFlash);
						return false;
					}
				});
				popup.show();// showing popup menu
			}
		});
		
		// The thumbnail shows the image at photoPath, the last row read above, resized to a
		// side-by-side square and centre-cropped; with no images it is left as laid out.
		int side = (int)Application.app.getResources().getDimension(R.dimen.preview_image_dim);
		if (photoPath != null) {
			Picasso.with(this)
				 .load(new File(photoPath))
			     .resize(side, side).centerCrop()
			     .into(previewImage);
		}

		getWindow().setFormat(PixelFormat.UNKNOWN);

		// Keeps the display awake while the camera is shown; onStop clears the flag and onRestart
		// sets it again.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		controlInflater = LayoutInflater.from(getBaseContext());

		final TextView skipBtn = (TextView) findViewById(R.id.skipText);
		final TextView existingBtn = (TextView) findViewById(R.id.oldAccount);

		existingBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		skipBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		// Both text buttons are hidden with GONE, which also frees their layout space, whenever
		// Application.hasCredentials() reports true.
		if (Application.hasCredentials()) {
			skipBtn.setVisibility(View.GONE);
			existingBtn.setVisibility(View.GONE);
		}

		final ImageView switchBtn = (ImageView) findViewById(R.id.cameraIcon);
		wrapDrawable = DrawableCompat.wrap(switchBtn.getDrawable());
		DrawableCompat.setTintList(wrapDrawable,
				getResources().getColorStateList(R.color.btn_colors));

		switchBtn.setImageDrawable(wrapDrawable);
		// INVISIBLE keeps the button's space in the layout while hiding it on single-camera
		// devices.
		if (!hasTwoCameras)
			switchBtn.setVisibility(View.INVISIBLE);
		switchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A running recording is always stopped before switching; stop errors are only
				// logged. In the dialog, Yes deletes the file at AzaCameraFragment.mediaUri and No
				// keeps it, and both answers then switch the camera.
				if (current.isRecording()){
					
					try {
						current.stopRecording();
					} catch (Exception e) {
						Log.e(getClass().getSimpleName(),"Exception trying to record",e);
					}
					AlertDialog.Builder adialog = new AlertDialog.Builder(UploadPhotoActivity.this, R.style.AppCompatAlertDialogStyle);
			        adialog.setTitle(R.string.Warning);
			        adialog.setMessage(R.string.cancelVideoNoUpload);
			        adialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	File mediaFile = new File(AzaCameraFragment.mediaUri);
			            	if (mediaFile!=null){
				            	if (mediaFile.exists()){
				            		mediaFile.delete();
				            	}
			            	}
			            	switchCamera();
			            }
			        });
			        adialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	switchCamera();
			            }
			        });
			        adialog.show();  				
				}else{
					switchCamera();
				}
			}
		});

		shootPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shoot();
			}
		});

		// Returns to photo mode: the flash icon reappears showing the off-state drawable,
		// shootVideo and this button fade out over 300 ms, and shootPhoto and switchCamera fade in
		// after a 300 ms start offset, so the two sets do not overlap.
		switchVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isVideo=false;
				flashIcon.setVisibility(View.VISIBLE);
				Drawable normalDrawable = getResources().getDrawable(
						R.drawable.btn_flash_off_selector);
				Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
				DrawableCompat.setTintList(wrapDrawable,
						getResources().getColorStateList(R.color.btn_colors));
				flashIcon.setImageDrawable(wrapDrawable);
				final ImageView shootVideo = (ImageView) findViewById(R.id.shootVideo);
				final Animation fadeInRec = new AlphaAnimation(0, 1);
				fadeInRec.setInterpolator(new DecelerateInterpolator());
				fadeInRec.setStartOffset(300);
				fadeInRec.setDuration(300);

				Animation fadeOutRec = new AlphaAnimation(1, 0);
				fadeOutRec.setInterpolator(new AccelerateInterpolator());
				fadeOutRec.setDuration(300);
				fadeOutRec.setAnimationListener(new AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						shootVideo.setVisibility(View.INVISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}

				});

				shootVideo.startAnimation(fadeOutRec);

				final ImageView shootPhoto = (ImageView) findViewById(R.id.shootPhoto);

				shootPhoto.startAnimation(fadeInRec);

				// Set visible right after starting the fade-in so it is drawn; the fading-out
				// views become INVISIBLE only in their onAnimationEnd.
				shootPhoto.setVisibility(View.VISIBLE);

				final Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setInterpolator(new DecelerateInterpolator());
				fadeIn.setStartOffset(300);
				fadeIn.setDuration(300);

				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(300);
				fadeOut.setAnimationListener(new AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						// v is the tapped switchVideo button, captured by the listener so it can
						// be hidden once its fade completes.
						v.setVisibility(View.INVISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}

				});

				v.startAnimation(fadeOut);

				ImageView switchCamera = (ImageView) findViewById(R.id.switchCamera);

				switchCamera.startAnimation(fadeIn);

				switchCamera.setVisibility(View.VISIBLE);
			}
		});
		
		// Restores the video-mode button set after creation or recreation; in photo mode the
		// layout's own visibilities are left as they are.
		if (isVideo){
			switchVideo.setVisibility(View.VISIBLE);
			switchCamera.setVisibility(View.INVISIBLE);
			flashIcon.setVisibility(View.INVISIBLE);
			shootVideo.setVisibility(View.VISIBLE);
			shootPhoto.setVisibility(View.INVISIBLE);
		}

		// This listener does not call the switchCamera() method; it enters video mode, hiding the
		// flash icon and cross-fading shootPhoto and this button out while shootVideo and
		// switchVideo fade in.
		switchCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isVideo=true;
				flashIcon.setVisibility(View.INVISIBLE);
				Drawable normalDrawable = getResources().getDrawable(
						R.drawable.btn_flash_off_selector);
				Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
				DrawableCompat.setTintList(wrapDrawable,
						getResources().getColorStateList(R.color.btn_colors));
				flashIcon.setImageDrawable(wrapDrawable);
				final ImageView shootPhoto = (ImageView) findViewById(R.id.shootPhoto);
				final Animation fadeInRec = new AlphaAnimation(0, 1);
				fadeInRec.setInterpolator(new DecelerateInterpolator());
				fadeInRec.setStartOffset(300);
				fadeInRec.setDuration(300);

				Animation fadeOutRec = new AlphaAnimation(1, 0);
				fadeOutRec.setInterpolator(new AccelerateInterpolator());
				fadeOutRec.setDuration(300);
				fadeOutRec.setAnimationListener(new AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						shootPhoto.setVisibility(View.INVISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}

				});

				shootPhoto.startAnimation(fadeOutRec);

				final ImageView shootVideo = (ImageView) findViewById(R.id.shootVideo);

				shootVideo.startAnimation(fadeInRec);

				shootVideo.setVisibility(View.VISIBLE);

				final Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setInterpolator(new DecelerateInterpolator());
				fadeIn.setStartOffset(300);
				fadeIn.setDuration(300);

				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(300);
				fadeOut.setAnimationListener(new AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						v.setVisibility(View.INVISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}

				});

				v.startAnimation(fadeOut);

				ImageView switchVideo = (ImageView) findViewById(R.id.switchVideo);

				switchVideo.startAnimation(fadeIn);

				switchVideo.setVisibility(View.VISIBLE);
				
			}
			
		});
		
		final ImageView stopVideo = (ImageView) findViewById(R.id.stopVideo);
		
		// Swaps the record button for the stop button, then stores a new timestamped .mp4 path in
		// the static AzaCameraFragment.mediaUri before record(), because the stop, back and switch
		// paths later read the file from there. If getOutputMediaFile returns null, toString
		// throws, the exception is logged and record() is not reached.
		shootVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setInterpolator(new DecelerateInterpolator());
				fadeIn.setStartOffset(300);
				fadeIn.setDuration(300);

				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(300);
				fadeOut.setAnimationListener(new AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						v.setVisibility(View.INVISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}

				});

				v.startAnimation(fadeOut);
				
				final ImageView stopVideo = (ImageView) findViewById(R.id.stopVideo);
				
				stopVideo.startAnimation(fadeIn);
				
				stopVideo.setVisibility(View.VISIBLE);
				
				try {
					AzaCameraFragment.mediaUri = getOutputMediaFile(UploadPhotoActivity.MEDIA_TYPE_VIDEO).toString();
					current.record();
				}	catch (Exception e) {
					Log.e(getClass().getSimpleName(),"Exception trying to record",e);
				}
				
			}
		});
		
		// Swaps stop back to record and stops the recording. If stopping throws, the method logs
		// and returns, so no result is set and the activity stays open. Otherwise the file path
		// goes into the result and a dialog decides deleteAfter: Yes sets true, No sets false, and
		// either answer returns RESULT_OK and finishes.
		stopVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setInterpolator(new DecelerateInterpolator());
				fadeIn.setStartOffset(300);
				fadeIn.setDuration(300);

				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(300);
				fadeOut.setAnimationListener(new AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						v.setVisibility(View.INVISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}

				});

				v.startAnimation(fadeOut);
				
				final ImageView shootVideo = (ImageView) findViewById(R.id.shootVideo);
	
				shootVideo.startAnimation(fadeIn);
	
				shootVideo.setVisibility(View.VISIBLE);
				
				try {
					current.stopRecording();
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(),"Exception trying to record",e);
					return;
				}

				final Intent resultIntent = new Intent();
				File mediaFile = new File(AzaCameraFragment.mediaUri);
				if (mediaFile != null) {
					resultIntent.putExtra("fileString",
							mediaFile.getAbsolutePath());
					resultIntent.putExtra("isVideo", true);
				}
				
				// Records an analytics event through the Flurry library as soon as a recorded
				// video is offered as the result, before the user answers the dialog.
				FlurryAgent.logEvent("ProfileUploadVideo");
				
				AlertDialog.Builder adialog = new AlertDialog.Builder(UploadPhotoActivity.this, R.style.AppCompatAlertDialogStyle);
		        adialog.setTitle(R.string.Warning);
		        adialog.setMessage(R.string.cancelVideoUpload);
		        adialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	FlurryAgent.logEvent("ProfileDeleteLocalContentYES");
		            	resultIntent.putExtra("deleteAfter", true);
		            	setResult(RESULT_OK, resultIntent);
		            	finish();
		            }
		        });
		        adialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	FlurryAgent.logEvent("ProfileDeleteLocalContentNo");
		            	//Confirm video upload. Video remains on the device.
		            	resultIntent.putExtra("deleteAfter", false);
		            	setResult(RESULT_OK, resultIntent);
		            	finish();
		            }
		        });

		        adialog.show();
			}
		});
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Position", position);
		outState.putBoolean("isVideo", isVideo);
	}

	/**
	 * Toggles position between 0 and 1 (1 becomes 2, which wraps to 0) and swaps the matching
	 * fragment, creating it on first use. It changes neither isVideo nor the flash setting.
	 */
	public void switchCamera(){
		position++;
		if (position > 1)
			position = 0;

		if (position == 0){ // back, non-selfie
			if (std == null)
				std = AzaCameraFragment.newInstance(false);
			current = std;
		}else{
			if (ffc == null)
				ffc = AzaCameraFragment.newInstance(true);
			current = ffc;
		}

		getFragmentManager().beginTransaction()
		.replace(R.id.container, current).commit();
	}
	
	/**
	 * Decodes the whole array as an encoded image; BitmapFactory returns null when the bytes
	 * cannot be decoded.
	 */
	public static Bitmap toBitmap(byte[] in) {
		return BitmapFactory.decodeByteArray(in, 0, in.length);
	}

	/**
	 * Builds a new bitmap turned by angle degrees with filtering on; createBitmap sizes the result
	 * to the rotated bounds, so a 640x480 input turned by 90 comes back as 480x640.
	 */
	public static Bitmap rotate(Bitmap in, int angle) {
		Matrix mat = new Matrix();
		mat.postRotate(angle);
		return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(),
				mat, true);
	}

	/**
	 * Type codes accepted by getOutputMediaFile; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	/** Create a file Uri for saving an image or video */
	private static Uri getOutputMediaFileUri(int type){	
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	static File getOutputMediaFile(int type){
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaFile = null;
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "Pandora");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.
		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				Log.d("MyCameraApp", "failed to create directory");
				return mediaFile;
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +"IMG_"+ timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +"VID_"+ timeStamp + ".mp4");
		} else {
			return mediaFile;
		}
		return mediaFile;		
	}

	/**
	 * Delegates capture to whichever fragment is current; this activity does not process the
	 * picture itself.
	 */
	public void shoot() {
		current.takeSimplePicture();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * When the strip panel is open, back closes it, by a shrinking reveal circle on Lollipop and
	 * later or a slide down otherwise, and slides the bottom menu back up, making it visible when
	 * the slide ends. Otherwise, during a recording it asks before leaving; with no recording it
	 * falls through to the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		final View myView = findViewById(R.id.relativerecyclerview);
		// The panel's visibility is the only state that tells open from closed; each animation
		// sets INVISIBLE or VISIBLE in its end callback, so back presses made during an animation
		// see the old state.
		if (myView.getVisibility() == View.VISIBLE) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				ImageView previewImage = (ImageView) findViewById(R.id.previewImage);
				RelativeLayout fullbottommenu = (RelativeLayout) findViewById(R.id.fullbottommenu); 
				int margin = (int)getResources().getDimension(R.dimen.preview_image_margin_left);
				int cx = (previewImage.getWidth()/2) + margin;
				int cy = myView.getHeight() - (fullbottommenu.getHeight()/2);

				int finalRadius = Math.max(myView.getWidth(), myView.getHeight());

				Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, finalRadius, 0);
				anim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						myView.setVisibility(View.INVISIBLE);
					}
				});
				anim.start();
			} else {
				TranslateAnimation translateAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
				translateAnimation.setDuration(250);
				translateAnimation.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						myView.setVisibility(View.INVISIBLE);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				myView.startAnimation(translateAnimation);
			}
			
			RelativeLayout fullbottommenu = (RelativeLayout) findViewById(R.id.fullbottommenu); 
			TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			translateAnimation.setDuration(250);
			translateAnimation.setAnimationListener(new AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					RelativeLayout fullbottommenu = (RelativeLayout) findViewById(R.id.fullbottommenu); 
	        		fullbottommenu.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}
			});
			fullbottommenu.startAnimation(translateAnimation);
		} else {
			// Warn user that video recording is interrupted.
			if (current.isRecording()){
				// Yes stops the recording, deletes the file at AzaCameraFragment.mediaUri and
				// calls onBackPressed again, which repeats this check and reaches
				// super.onBackPressed() once current no longer reports recording. No only
				// dismisses the dialog, leaving recording untouched.
				AlertDialog.Builder adialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		        adialog.setTitle(R.string.Warning);
		        adialog.setMessage(R.string.interruptMediaRecording);
		        adialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	try {
		            		current.stopRecording();
		            	} catch (Exception e) {
		            		Log.e(getClass().getSimpleName(), "Exception trying to record", e);
		            	}
		            	File mediaFile = new File(AzaCameraFragment.mediaUri);
		            	if (mediaFile!=null){
			            	if (mediaFile.exists()){
			            		mediaFile.delete();
			            	}
		            	}
		            	onBackPressed();
		                dialog.cancel();
		            }
		        });
		        adialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            }
		        });
		        adialog.show();
		        
			}else{
				super.onBackPressed();				
			}
		}
	}
	
	/**
	 * Builds the strip adapter around a copy of mData. Tapping an item offers that file's absolute
	 * path with isVideo false, then a dialog sets deleteAfter to true on Yes or false on No;
	 * either answer returns RESULT_OK and finishes.
	 */
	private RecyclerView.Adapter getAdapter() {
		mBasicListAdapter = new BasicListAdapter(this);
		mBasicListAdapter.setData(new ArrayList<Entity>(mData));
		mBasicListAdapter
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(Entity item) {
						final Intent resultIntent = new Intent();
						File pictureFile = new File(item.getPath());
						if (pictureFile != null) {
							resultIntent.putExtra("fileString",
									pictureFile.getAbsolutePath());
							resultIntent.putExtra("isVideo", false);
						}						
						FlurryAgent.logEvent("ProfileUploadPic");
						
						AlertDialog.Builder adialog = new AlertDialog.Builder(UploadPhotoActivity.this, R.style.AppCompatAlertDialogStyle);
				        adialog.setTitle(R.string.Warning);
				        adialog.setMessage(R.string.cancelPhotoUpload);
				        adialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	FlurryAgent.logEvent("ProfileDeleteLocalContentYES");
				            	resultIntent.putExtra("deleteAfter", true);
				            	setResult(RESULT_OK, resultIntent);
				            	finish();
				            }
				        });
				        adialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	FlurryAgent.logEvent("ProfileDeleteLocalContentNo");
				            	//Confirm photo upload. Photo remains on the device.
				            	resultIntent.putExtra("deleteAfter", false);
				            	setResult(RESULT_OK, resultIntent);
				            	finish();
				            }
				        });
				        adialog.show();						
					}
				});

		return mBasicListAdapter;
	}
	
	/**
	 * First removes del entries at random indexes from 0 to size-1, then puts path at the head and
	 * pushes a copy to the adapter. With del 0, as in onCreate, nothing is removed; a positive del
	 * on an empty list makes remove(0) throw IndexOutOfBoundsException.
	 */
	private void addSingleData(int del, String path) {
		for (int i = 0; i < del; i++) {
			int r = (int) (Math.random() * mData.size());
			mData.remove(r);
		}
		mData.add(0, new Entity(path));
		mBasicListAdapter.setData(new ArrayList<Entity>(mData));
	}
	
	/**
	 * After del random removals, inserts add placeholder entities named "Item n", each at a random
	 * index from 0 to size-1; n comes from a pre-incremented counter, so names keep rising across
	 * calls. For example, with 3 entries and Math.random() of 0.5 the index is 1.
	 */
	private void addData(int add, int del) {

		for (int i = 0; i < del; i++) {
			int r = (int) (Math.random() * mData.size());
			mData.remove(r);
		}
		for (int i = 0; i < add; i++) {
			int r = (int) (Math.random() * mData.size());
			mData.add(r, new Entity("Item " + ++mEntityCounter));
		}
		mBasicListAdapter.setData(new ArrayList<Entity>(mData));
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("fileString", getRealPathFromURI(this, data.getData()));
			resultIntent.putExtra("isVideo", String.valueOf(getContentResolver().getType(data.getData())).startsWith("video"));
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	/**
	 * Reads the DATA column of the first row for contentUri, and the finally block closes the
	 * cursor on every path. A missing column makes getColumnIndexOrThrow throw
	 * IllegalArgumentException, and an empty result makes getString throw, because moveToFirst
	 * leaves no valid row.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * keepScreenOn and stopKeepingScreenOn only toggle the window flag; onRestart and onStop call
	 * them as a pair.
	 */
	void keepScreenOn() {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void stopKeepingScreenOn() {

		getWindow()
		.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * FLAG_KEEP_SCREEN_ON is set in onCreate and onRestart and cleared here, so the screen may sleep
	 * only while the activity is hidden.
	 */
	@Override
	public void onStop() {
		stopKeepingScreenOn();

		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		keepScreenOn();
	}

}
