package com.prirovio.stand.alone;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * callBack and the two onDataReceived hooks are not declared here, so they come from the
 * superclass; every request in this class reuses that one callBack and creates it lazily when it
 * is still null.
 */
public class MainActivity extends AzaParseReceiverAct {

	private NavigationView mDrawer;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Both titles start as the activity title in onCreate; mDrawerTitle is shown while the drawer
	 * is open and mTitle is put back when the home section is shown again.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	/**
	 * fabGallery is the main toggle: fabShoot, fabVideo and fabOpenGallery are the children it
	 * opens and closes, fabShare and fabDelete appear only while the box section is selecting
	 * items, and fabDeleteMsgFriends belongs to the friends/messages selection. Whether fab is
	 * showing is read as "the match section has unsaved data" by gotoFragment and onBackPressed.
	 */
	FloatingActionButton fab,fabGallery,fabShoot,fabShare,fabOpenGallery,fabDeleteMsgFriends,fabDelete,fabVideo;

	/**
	 * Built from the string list saved by Application at start-up and swapped for the fresh reply
	 * on a profile refresh; the drawer header name and both profile images read from it.
	 */
	XmlObject profile;

	/**
	 * Count of outstanding profile and meta edit replies. Only OK replies lower it, and only
	 * reaching exactly zero triggers one profile refresh; for example with edit at 2, the first OK
	 * reply leaves 1 and nothing happens, the second leaves 0 and the refresh is sent. A reply
	 * without OK status leaves it unchanged.
	 */
	public int edit=0;

	/**
	 * The section fragments are created on first use and kept, so returning to a section shows the
	 * same instance; after a restore they are looked up again by their transaction tags.
	 */
	MatchFragment MyMatchfragment = null;
	Settingsfragment settingsfragment = null;
	SlidePhotoFragment Homefragment = null;
	BoxFragment MyBoxFragment = null;
	FriendsMessageFragment MyFriendsMessageFragment = null;

	/**
	 * True while the three capture buttons under fabGallery are collapsed; every path that shows
	 * or hides them must also flip this flag so the next click goes the other way.
	 */
	boolean addMenuClosed = true;

	/**
	 * Made at construction on the main thread, so every delayed runnable posted through it touches
	 * views on that thread; the staggered show and hide timings all rely on it.
	 */
	Handler handler = new Handler();

	/**
	 * Holds the new password between sending the change request and receiving its reply; it is
	 * only persisted if the reply passes Application.check.
	 */
	String tempPass;

	// Encodes a user-entered value for use as a query parameter
	private static String encodeParam(String value) {
		// UTF-8 is a charset every Java platform has to support, so the catch branch, which sends
		// the value unencoded, is not expected to run.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before any content is added, so this precedes both
		// super.onCreate and setContentView; the shared-element launch of the profile image
		// depends on it.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.slidemenu);

		// The guest prompt appears only on the creation where the counter reads exactly 1; the
		// counter is raised to 2 before anything else, so dismissing or ignoring the prompt still
		// keeps it from coming back on later creations.
		if(Application.userIsBack()==1) {
			Application.saveuserIsBack(Application.userIsBack() + 1);
			if(Application.isGuest()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = getLayoutInflater();

				builder.setTitle(R.string.Change_Pass_Title);
				final View view = inflater.inflate(R.layout.changepassword, null);
				EditText oldp = (EditText)view.findViewById(R.id.oldpass);
				// The old-password field is prefilled with a fixed value and locked, so the user
				// only types the new password and its confirmation; that fixed value is what gets
				// sent as the old password.
				oldp.setText("temp");
				oldp.setEnabled(false);
				TextView msg = (TextView)view.findViewById(R.id.msg);
				msg.setText(R.string.OnBoardingPassword);
				builder.setView(view);
				builder.setPositiveButton(R.string.SecureNow, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						EditText oldp = (EditText)view.findViewById(R.id.oldpass);
						EditText newp = (EditText)view.findViewById(R.id.newpass);
						EditText conp = (EditText)view.findViewById(R.id.confpass);
						// All three fields must be non-empty or nothing is sent; the standard
						// dialog button still closes the dialog either way. Matching the new
						// password against its confirmation is not done here, both are posted as
						// pwd1 and pwd2 for the server to judge.
						if(!oldp.getText().toString().equals("") && !newp.getText().toString().equals("") && !conp.getText().toString().equals("")) {

							String httpget = "https://api.service.example/odp-changepassword.jsp;jsessionid=" + Application.getJSessionId() + "?cmd=ODPChangePassword";
							if (callBack == null) {
								callBack = new AsyncCallback(MainActivity.this);
							}
							// Stored before the call so the CHANGEPASSOWRD branch of
							// onDataReceived can save it once the reply succeeds.
							tempPass = newp.getText().toString();
							callBack.makeCallPost(httpget, false, Application.CALL_TYPE_CHANGEPASSOWRD, "pwd", oldp.getText().toString(), "pwd1", newp.getText().toString(), "pwd2", conp.getText().toString());
							dialog.cancel();
							FlurryAgent.logEvent("Added Password");

							// If the guest also has no confirmed email, a second dialog is chained
							// right after the password request, without waiting for its reply;
							// otherwise the flow ends here.
							if(Application.isGuestEmail()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								final View view = getLayoutInflater().inflate(R.layout.changemail, null);
								TextView msg = (TextView) view.findViewById(R.id.msg);
								msg.setText(R.string.OnBoardingEmail);
								builder.setView(view);
								builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										EditText conp = (EditText) view.findViewById(R.id.confmail);
										if (!conp.getText().toString().equals("")) {
											// The address goes into the query string, so it is
											// percent-encoded first; for example a plus sign
											// becomes %2B instead of being read as a space.
											String httpget = "https://api.service.example/odp-validateemail.jsp;jsessionid=" + Application.getJSessionId() + "?cmd=ODPValidateEmail&email=" + encodeParam(conp.getText().toString());
											if (callBack == null) {
												callBack = new AsyncCallback(MainActivity.this);
											}
											callBack.makeCall(httpget, false, Application.CALL_TYPE_CHANGEEMAIL);
											dialog.cancel();
											FlurryAgent.logEvent("Added Email");
										}
									}
								});
								builder.show();
							} else {
								dialog.cancel();
							}
						}
					}
				});
				// "Not now" only dismisses; since the counter was already advanced, the prompt is
				// not offered again on the next creation.
				builder.setNegativeButton(R.string.NotNow, null);
				builder.show();
			}
			
		}

		if(Application.Debug && Application.Debug_Admin) {
			LinearLayout admin = (LinearLayout)findViewById(R.id.adminLayout);
			admin.setVisibility(View.VISIBLE);
		}

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fabGallery = (FloatingActionButton) findViewById(R.id.fabgallery);
		fabShoot = (FloatingActionButton) findViewById(R.id.fabshoot);
		fabVideo = (FloatingActionButton) findViewById(R.id.fabvideo);
		fabShare = (FloatingActionButton) findViewById(R.id.fabshare);
		fabDelete = (FloatingActionButton) findViewById(R.id.fabdelete);
		fabOpenGallery = (FloatingActionButton) findViewById(R.id.fabopengallery);
		fabDeleteMsgFriends = (FloatingActionButton) findViewById(R.id.fabDeleteMsgFriends);

		fabDeleteMsgFriends.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {

				if(MyFriendsMessageFragment!=null) {
					// Every floating-button long press shows a tooltip anchored to its left that
					// closes on an outside touch or after 3000 ms, arms after 800 ms and is at
					// most 500 px wide. Here the text depends on the fragment's page: page 0 means
					// friends, any other page means messages.
					TooltipManager.getInstance()
							.create(MainActivity.this,
									2)
							.anchor(view, TooltipManager.Gravity.LEFT)
							.closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000)
							.activateDelay(800).text(MyFriendsMessageFragment.getPage()==0?R.string.tooltipDeleteFriends:R.string.tooltipDeleteMsg).maxWidth(500).show();
				}

				return true;
			}
		});


		fabDeleteMsgFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Acts only while the friends/messages fragment is on screen and in check mode;
				// any other click does nothing.
				if(MyFriendsMessageFragment!=null && MyFriendsMessageFragment.isVisible() && MyFriendsMessageFragment.isShowingChecks()) {


					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
					builder.setTitle(R.string.Warning);
					// One selected item uses the singular text; otherwise the count replaces
					// **VAL** in the plural text, so three selected entries read as "3".
					if(MyFriendsMessageFragment.selectedData()==1)
						builder.setMessage(MyFriendsMessageFragment.getPage()==0?R.string.deleteThisFriend:R.string.deleteThisMsg);
					else
						builder.setMessage(getResources().getString(MyFriendsMessageFragment.getPage()==0?R.string.deleteThisFriends:R.string.deleteThisMsgs).replace("**VAL**", "" + MyFriendsMessageFragment.selectedData()));
					builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The fragment deletes its own selection; the button is hidden at once
							// because there is nothing left selected to delete.
							MyFriendsMessageFragment.deleteSelectedContent();
							fabDeleteMsgFriends.hide();

							dialog.cancel();
						}
					});
					builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.show();

				}


			}
		});

		fabShoot.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {

				TooltipManager.getInstance()
						.create(MainActivity.this,
								Application.TOOLTIP_TAKESNAPSHOOT)
						.anchor(view, TooltipManager.Gravity.LEFT)
						.closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000)
						.activateDelay(800).text(R.string.tooltipSnapshoot).maxWidth(500).show();

				return true;
			}
		});

		fabShoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                // Capturing needs storage, audio and camera together. If any is missing, all three
                // are requested under CAMERA_PERMISSION and onRequestPermissionsResult repeats
                // this same launch once every one is granted.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    // The overlay and the camera icon are shown behind the launch animation;
                    // onActivityResult hides the overlay and both icons again whatever the result.
                    RelativeLayout cameraBg = (RelativeLayout)findViewById(R.id.cameraBg);
                    cameraBg.setVisibility(View.VISIBLE);
                    ImageView centerCamera = (ImageView)findViewById(R.id.centerCamera);
                    centerCamera.setVisibility(View.VISIBLE);
                    ImageView centerVideo = (ImageView)findViewById(R.id.centerVideo);
                    centerVideo.setVisibility(View.INVISIBLE);

                    Intent intent = new Intent(MainActivity.this,UploadPhotoActivity.class);
                    intent.putExtra("isVideo",false);
                    // The new screen scales up from a 1x1 area at the button's centre, computed
                    // from its position in its parent; a button at x 900 and 112 wide starts at
                    // 900 + 56 = 956.
                    ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(
                            view, (int) (view.getX()+view.getWidth()/2), (int) (view.getY()+view.getHeight()/2), 1, 1);
                    // The capture screen's reply returns as OPEN_MEDIA and is uploaded there.
                    ActivityCompat.startActivityForResult(
                            MainActivity.this,
                            intent,
                            Application.OPEN_MEDIA, opts.toBundle());
                } else
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},Application.CAMERA_PERMISSION);

			}
		});


        fabShare.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                TooltipManager.getInstance()
                        .create(MainActivity.this,
                                2)
                        .anchor(view, TooltipManager.Gravity.LEFT)
                        .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000)
                        .activateDelay(800).text(R.string.tooltipShare).maxWidth(500).show();

                return true;
            }
        });
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        fabDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                TooltipManager.getInstance()
                        .create(MainActivity.this,
                                2)
                        .anchor(view, TooltipManager.Gravity.LEFT)
                        .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000)
                        .activateDelay(800).text(R.string.tooltipDelete).maxWidth(500).show();

                return true;
            }
        });

        fabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only meaningful while the box fragment is visible and selecting; otherwise the
                // click is ignored.
                if(MyBoxFragment!=null && MyBoxFragment.isVisible() && MyBoxFragment.showChecks == true) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(R.string.Warning);
                    // Same singular/plural choice as the friends delete, with the selected list
                    // size put in place of **VAL**.
                    if(MyBoxFragment.selectedData.size()==1)
                        builder.setMessage(R.string.deleteThisMedia);
                    else
                        builder.setMessage(getResources().getString(R.string.deleteThisMedias).replace("**VAL**", "" + MyBoxFragment.selectedData.size()));
                    builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // After deleting, the fabGallery click handler is reused to leave
                            // selection mode; when the box is still in check mode that hides share
                            // and delete, resets the icon and clears the selection.
                            MyBoxFragment.deleteSelected();
                            fabGallery.performClick();

                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();



                }
            }
        });
        fabVideo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                TooltipManager.getInstance()
                        .create(MainActivity.this,
                                Application.TOOLTIP_TAKEVIDEO)
                        .anchor(view, TooltipManager.Gravity.LEFT)
                        .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000)
                        .activateDelay(800).text(R.string.tooltipVideo).maxWidth(500).show();

                return true;
            }
        });
        fabVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same gate as the photo button but the video icon is shown and isVideo is true; a
                // missing permission is requested under VIDEO_PERMISSION so the retry launches
                // video.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    RelativeLayout cameraBg = (RelativeLayout)findViewById(R.id.cameraBg);
                    cameraBg.setVisibility(View.VISIBLE);
                    ImageView centerVideo = (ImageView)findViewById(R.id.centerVideo);
                    centerVideo.setVisibility(View.VISIBLE);
                    ImageView centerCamera = (ImageView)findViewById(R.id.centerCamera);
                    centerCamera.setVisibility(View.INVISIBLE);

                    Intent intent = new Intent(MainActivity.this,UploadPhotoActivity.class);
                    intent.putExtra("isVideo", true);
                    ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(
                            view, (int) (view.getX()+view.getWidth()/2), (int) (view.getY()+view.getHeight()/2), 1, 1);
                    ActivityCompat.startActivityForResult(
                            MainActivity.this, intent, Application.OPEN_MEDIA, opts.toBundle());
                } else
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},Application.VIDEO_PERMISSION);

            }
        });

		fabOpenGallery.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				TooltipManager.getInstance()
						.create(MainActivity.this,
								Application.TOOLTIP_GALLERYLIST)
						.anchor(view, TooltipManager.Gravity.LEFT)
						.closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000)
						.activateDelay(800).text(R.string.tooltipOpenGallery).maxWidth(500).show();

				return true;
			}
		});

		fabOpenGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker only needs storage access; when it is granted later,
                // onRequestPermissionsResult opens the same picker with the same options.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Application.WRITE_PERMISSION);

                } else {


					// Photos and videos may both be picked, several of each; the four strings are
					// the title, message and yes/no labels the picker gets for its cancel
					// confirmation.
					MediaOptions.Builder builder = new MediaOptions.Builder();
					MediaOptions options = builder.canSelectBothPhotoVideo()
							.canSelectMultiPhoto(true)
							.canSelectMultiVideo(true)
							.build();

					String w = getResources().getString(R.string.Warning);
					String m = getResources().getString(R.string.cancelGenericUpload);
					String y = getResources().getString(R.string.Yes);
					String n = getResources().getString(R.string.No);

					// The chosen items come back as GET_MEDIA and are uploaded there.
					MediaPickerActivity.open(MainActivity.this, Application.GET_MEDIA, options, w, m, y, n);

                }
            }
        });

        fabGallery.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {


                TooltipManager.getInstance()
                        .create(MainActivity.this,
                                Application.TOOLTIP_GALLERY)
                        .anchor(view, TooltipManager.Gravity.LEFT)
                        .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000)
                        .activateDelay(800).text(R.string.tooltipGallery).maxWidth(500).show();

                return true;
            }
        });
        fabGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button has three behaviours. In box selection mode it ends selection: share
                // hides after 300 ms and delete after 200 ms, the icon morphs back, check mode is
                // turned off, the adapter redraws and the selection is cleared.
                if(MyBoxFragment!=null && MyBoxFragment.isVisible() && MyBoxFragment.showChecks == true) {

					handler.postDelayed(new Runnable() {
						public void run() {
							fabShare.hide();
						}
					}, 300);

					handler.postDelayed(new Runnable() {
						public void run() {
							fabDelete.hide();
						}
					}, 200);

					// On Lollipop and later the icon is an animated morph that must be started
					// after it is set; the cast assumes those resources are animatable there,
					// while older versions get a static icon.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						fabGallery.setImageResource(R.drawable.icn_morph_reverse);
						Animatable mAnimatable = (Animatable)fabGallery.getDrawable();
						mAnimatable.start();
					} else {
						fabGallery.setImageResource(R.drawable.icn_add);
					}

                    addMenuClosed = true;


                    MyBoxFragment.showChecks = false;
                    MyBoxFragment.mAdapter.notifyDataSetChanged();
                    MyBoxFragment.selectedData.clear();
					forceHomeActionBar();



                } else {

                    // Outside selection mode it opens or closes the capture buttons. Opening shows
                    // video, gallery and shoot at 200, 300 and 400 ms so they pop in one after
                    // another; closing uses the reverse order, shoot first at 200 ms and video
                    // last at 400 ms.
                    if(addMenuClosed) {

						handler.postDelayed(new Runnable() {
							public void run() {
								fabVideo.show();
							}
						}, 200);

						handler.postDelayed(new Runnable() {
							public void run() {
								fabOpenGallery.show();
							}
						}, 300);

						handler.postDelayed(new Runnable() {
							public void run() {
								fabShoot.show();
							}
						}, 400);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							fabGallery.setImageResource(R.drawable.icn_morph);
							Animatable mAnimatable = (Animatable) fabGallery.getDrawable();
							mAnimatable.start();
						} else {
							fabGallery.setImageResource(R.drawable.icn_done);
						}

                        addMenuClosed = false;
                    } else {

						handler.postDelayed(new Runnable() {
							public void run() {
								fabVideo.hide();
							}
						}, 400);

						handler.postDelayed(new Runnable() {
							public void run() {
								fabOpenGallery.hide();
							}
						}, 300);

						handler.postDelayed(new Runnable() {
							public void run() {
								fabShoot.hide();
							}
						}, 200);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							fabGallery.setImageResource(R.drawable.icn_morph_reverse);
							Animatable mAnimatable = (Animatable)fabGallery.getDrawable();
							mAnimatable.start();
						} else {
							fabGallery.setImageResource(R.drawable.icn_add);
						}

                        addMenuClosed = true;
                    }
                }

            }
        });

		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawer = (NavigationView) findViewById(R.id.navView);

		Toolbar toolbar =  (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Scroll flags of 0 pin the toolbar so it never scrolls out of view; the home paths in
		// gotoFragment, refreshMenu and onBackPressed set the same value again.
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		params.setScrollFlags(0);
		toolbar.setLayoutParams(params);

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// The profile is rebuilt from the list that a profile refresh saves with saveArrayList, so
		// both must keep the same format.
		profile = XmlObject.toXmlObject(Application.loadArrayList());

		TextView name = (TextView)findViewById(R.id.name);
		name.setText(profile.getDataString("alias"));
		ImageView cover = (ImageView)findViewById(R.id.cover);
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MyProfileActivity.class);
				ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(
						v, (int) (v.getX()+v.getWidth()/2), (int) (v.getY()+v.getHeight()/2), 1, 1);
				ActivityCompat.startActivity(
						MainActivity.this,
						intent,
						opts.toBundle());
			}
		});
		final ImageView profileimage = (ImageView)findViewById(R.id.profileimage);

		profileimage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ActivityOptionsCompat opts = ActivityOptionsCompat.makeSceneTransitionAnimation(
						MainActivity.this,
						Pair.create(v, "picture"));
				// Needs the profile to hold at least one preview element; elementAt(0) on an empty
				// vector throws ArrayIndexOutOfBoundsException. The same holds for the two loads
				// below.
				XmlObject preview = profile.getDataClassSearchTree("preview").elementAt(0);
				Intent intent = new Intent(MainActivity.this, FullPageImageActivity.class);
				intent.putExtra("url",preview.getDataString("url"));

				// The current drawable is put in a shared static field before the launch for the
				// opened screen to use; the image view and the "picture" name form the
				// shared-element pair.
				Application.temp = ((ImageView)v).getDrawable();

				ActivityCompat.startActivityForResult(
						MainActivity.this,
						intent,
						Application.REFRESH_DRAWER, opts.toBundle());

				// Animating the toggle's slide offset from 0 to 1 over 350 ms turns the drawer
				// icon into its open state without opening the drawer; the REFRESH_DRAWER result
				// runs it back from 1 to 0.
				ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate (ValueAnimator valueAnimator){
						float slideOffset = (Float)valueAnimator.getAnimatedValue();
						getToggle().onDrawerSlide(null, slideOffset);
					}
				});
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(350);
				anim.start();
			}
		});


		// The cover is filled right away with a blurred copy of the same preview, through
		// targetBlur.
		XmlObject preview = profile.getDataClassSearchTree("preview").elementAt(0);
		Picasso.with(this).load(preview.getDataString("url")).into(targetBlur);

		ViewTreeObserver vto = profileimage.getViewTreeObserver();
		// The sharp profile image waits until the view is about to draw; removing the listener in
		// finally makes it run once even if the load throws, and returning true lets that draw go
		// ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				try {

					XmlObject preview = profile.getDataClassSearchTree("preview").elementAt(0);
					Picasso.with(MainActivity.this).load(preview.getDataString("url")).into(target);

				} finally {
					profileimage.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return true;
			}
		});

		// enable ActionBar app icon to behave as action to toggle nav drawer
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.kiss);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		getSupportActionBar().setTitle(mTitle);
		// The open/close texts are accessibility descriptions; opening also swaps in mDrawerTitle
		// and both callbacks rebuild the options menu.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
				R.string.drawer_close  /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				// calling onPrepareOptionsMenu() to show action bar icons
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				// calling onPrepareOptionsMenu() to hide action bar icons
				invalidateOptionsMenu();
			}

		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);


		mDrawer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Each drawer row just calls gotoFragment with its section id; highlighting, fragment
		// swaps and closing the drawer all happen there.
		LinearLayout homeLayout = (LinearLayout) findViewById(R.id.homeLayout);
		homeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFragment(Application.ID_HOME);
			}
		});

		LinearLayout matchingLayout = (LinearLayout) findViewById(R.id.matchingLayout);
		matchingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFragment(Application.ID_MATCHING);
			}
		});

		LinearLayout messageLayout = (LinearLayout) findViewById(R.id.messageLayout);
		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFragment(Application.ID_MESSAGE);
			}
		});

		LinearLayout boxLayout = (LinearLayout) findViewById(R.id.boxLayout);
		boxLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFragment(Application.ID_BOX);
			}
		});

		LinearLayout settingLayout = (LinearLayout) findViewById(R.id.settingLayout);
		settingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFragment(Application.ID_SETTINGS);
			}
		});

		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFragment(Application.ID_SHARE);
			}
		});

		LinearLayout donateLayout = (LinearLayout) findViewById(R.id.donateLayout);
		donateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFragment(Application.ID_DONATE);
			}
		});

		LinearLayout adminLayout = (LinearLayout) findViewById(R.id.adminLayout);
		adminLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFragment(Application.ID_ADMIN);
			}
		});

		// A fresh start adds Home under the tag "HomeView". gotoFragment uses the same tags, which
		// is what lets the restore branch below find each fragment again.
		if (savedInstanceState == null) {

			Homefragment = new SlidePhotoFragment(Application.ID_HOME);

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ftx = fragmentManager.beginTransaction();


			ftx.add(R.id.content_frame, Homefragment, "HomeView").commit();
		} else {
			// The framework has put back the fragments that were shown; the fields point at them
			// again, and Home is made anew when it was not among them.
			FragmentManager fragmentManager = getFragmentManager();
			Homefragment = (SlidePhotoFragment) fragmentManager.findFragmentByTag("HomeView");
			if (Homefragment == null)
				Homefragment = new SlidePhotoFragment(Application.ID_HOME);
			MyMatchfragment = (MatchFragment) fragmentManager.findFragmentByTag("MatchingView");
			MyFriendsMessageFragment = (FriendsMessageFragment) fragmentManager.findFragmentByTag("FriendsMessageView");
			MyBoxFragment = (BoxFragment) fragmentManager.findFragmentByTag("BoxView");
			settingsfragment = (Settingsfragment) fragmentManager.findFragmentByTag("settingsfragment");
		}

		// Four lists are requested at start: up to 100 previews, then friends, grouped inbox and
		// pandora inbox at 15 each. Each reply is told apart by its call type in onDataReceived
		// and stored on Application; the repeated null checks only ever create callBack once.
		String httpget = "https://api.service.example/odp-pandorapreviews.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId() + "&upi=0&page-maxamount=100";
		if(callBack==null) {
			callBack = new AsyncCallback(this);
		}
		callBack.makeCall(httpget,false,Application.CALL_TYPE_MYPANDORABOX);

		httpget = "https://api.service.example/odp-pandorafriends.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId() + "&cx-profile-buddy-ind=0&page-maxamount=15";
		if(callBack==null) {
			callBack = new AsyncCallback(this);
		}
		callBack.makeCall(httpget, false, Application.CALL_TYPE_FRIENDLIST);

		httpget = "https://api.service.example/odp-inboxgrouped.jsp;jsessionid=" + Application.getJSessionId() + "?cx-page-ind=0&page-maxamount=15";
		if(callBack==null) {
			callBack = new AsyncCallback(this);
		}
		callBack.makeCall(httpget, false, Application.CALL_TYPE_MSGLIST);

		httpget = "https://api.service.example/odp-pandorainbox.jsp;jsessionid=" + Application.getJSessionId() + "?cx-page-ind=0&page-maxamount=15";
		if(callBack==null) {
			callBack = new AsyncCallback(this);
		}
		callBack.makeCall(httpget, false, Application.CALL_TYPE_PANDORAINBOX);

		// An int extra Type picks a starting point: TYPE_MSG opens a one-to-one chat using the id
		// and name extras with an empty url, TYPE_PANDORAMATCH opens the message section, and any
		// other value does nothing.
		if(getIntent().hasExtra("Type")) {
			int t = getIntent().getIntExtra("Type", -1);
			if(t == Application.TYPE_MSG) {
				Intent newintent = new Intent(this, One2OneActivity.class);
				newintent.putExtra("id", getIntent().getStringExtra("id"));
				newintent.putExtra("name", getIntent().getStringExtra("name"));
				newintent.putExtra("url", "");
				startActivity(newintent);
			} else if(t == Application.TYPE_PANDORAMATCH) {
				gotoFragment(Application.ID_MESSAGE);
			}
			// Overwriting Type with -1 keeps the extra present but matching neither branch, so a
			// later pass over this same intent does nothing.
			getIntent().putExtra("Type",-1);
		}

	}

	/**
	 * Kept in a field because Picasso holds targets only weakly; a local anonymous target could be
	 * collected before the load finishes. A failed load blurs the bundled placeholder image
	 * instead, so the cover is never left without an image.
	 */
	private Target targetBlur = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			ImageView cover = (ImageView) findViewById(R.id.cover);
			cover.setImageBitmap(Application.BlurBuilder.blur(MainActivity.this, bitmap));
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			ImageView cover = (ImageView) findViewById(R.id.cover);

			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
			Bitmap b = Application.BlurBuilder.blur(MainActivity.this, bm);
			cover.setImageBitmap(b);

		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Resumes whatever action asked for the permission, keyed by request code; a denied or
		// cancelled request simply does nothing.
		switch (requestCode) {
            case Application.WRITE_PERMISSION: {
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					MediaOptions.Builder builder = new MediaOptions.Builder();
					MediaOptions options = builder.canSelectBothPhotoVideo()
							.canSelectMultiPhoto(true)
							.canSelectMultiVideo(true)
							.build();

					String w = getResources().getString(R.string.Warning);
					String m = getResources().getString(R.string.cancelGenericUpload);
					String y = getResources().getString(R.string.Yes);
					String n = getResources().getString(R.string.No);

					MediaPickerActivity.open(MainActivity.this, Application.GET_MEDIA, options, w, m, y, n);
                }
                break;
            }
            case Application.CAMERA_PERMISSION: {
                // Every requested permission must be granted; the first denial returns without
                // launching. Because the original button is not at hand here, the scale-up starts
                // from the centre of the camera icon.
                if(grantResults.length > 0) {
                    for(int i = 0; i < grantResults.length; i++) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    RelativeLayout cameraBg = (RelativeLayout)findViewById(R.id.cameraBg);
                    cameraBg.setVisibility(View.VISIBLE);
                    ImageView centerCamera = (ImageView)findViewById(R.id.centerCamera);
                    centerCamera.setVisibility(View.VISIBLE);
                    ImageView centerVideo = (ImageView)findViewById(R.id.centerVideo);
                    centerVideo.setVisibility(View.INVISIBLE);

                    Intent intent = new Intent(this,UploadPhotoActivity.class);
                    intent.putExtra("isVideo",false);
                    ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(
                            centerCamera, (int)(centerCamera.getX()+centerCamera.getWidth()/2), (int)(centerCamera.getY()+centerCamera.getHeight()/2), 1, 1);
                    ActivityCompat.startActivityForResult(
                            this,
                            intent,
                            Application.OPEN_MEDIA, opts.toBundle());
                }
                break;
            }
            // Same flow as the camera case, with the video icon shown and isVideo true.
            case Application.VIDEO_PERMISSION: {
                if(grantResults.length > 0) {
                    for(int i = 0; i < grantResults.length; i++) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    RelativeLayout cameraBg = (RelativeLayout)findViewById(R.id.cameraBg);
                    cameraBg.setVisibility(View.VISIBLE);
                    ImageView centerVideo = (ImageView)findViewById(R.id.centerVideo);

                    ImageView centerCamera = (ImageView)findViewById(R.id.centerCamera);
                    centerCamera.setVisibility(View.INVISIBLE);
                    centerVideo.setVisibility(View.VISIBLE);

                    Intent intent = new Intent(this,UploadPhotoActivity.class);
                    intent.putExtra("isVideo", true);
                    ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(
                            centerCamera, (int)(centerCamera.getX()+centerCamera.getWidth()/2), (int)(centerCamera.getY()+centerCamera.getHeight()/2), 1, 1);
                    ActivityCompat.startActivityForResult(
                            this, intent, Application.OPEN_MEDIA, opts.toBundle());
                }
            }
        }


	}

	/**
	 * Before the load starts, loadCropped is called with null on the profile image; the loaded
	 * bitmap is then passed to the same helper. A failed load leaves the image as it was.
	 */
	private Target target = new Target() {
		@Override
		public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from){

			ImageView profileimage = (ImageView) findViewById(R.id.profileimage);

			Application.loadCropped(bitmap,profileimage);


		}

		@Override
		public void onBitmapFailed (Drawable errorDrawable){
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable){
			ImageView profileimage = (ImageView) findViewById(R.id.profileimage);

			Application.loadCropped(null,profileimage);
		}
	};


	@Override
	void onDataReceived(Vector<Boolean> obj, int type, String call, Vector<String> file, Vector<String> params, Uploader up, int id) {

		if(type==Application.CALL_TYPE_UPLOADPANDORA) {
            int failed = 0;
            for(Boolean b : obj) {
                if(!b)
                    failed++;
            }

            // When every file failed, an error dialog is shown and the box is not refreshed. An
            // empty result vector lands here too, since 0 failures equals a size of 0.
            if(failed==obj.size()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.Warning);
                builder.setMessage(R.string.mediaUploadBug);
                builder.setPositiveButton(R.string.Ok, null);
                builder.show();
                return;
            }

            // Partial failure fills both counts, so 5 results with 2 failures reads 3 for **VAL1**
            // and 2 for **VAL2**; with none failed only a snackbar is shown. In both cases the
            // preview list is then fetched as MYPANDORABOXREFRESH, which pushes it into a visible
            // box.
            if(failed!=0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.Warning);

                String msg = getResources().getString(R.string.uploadNotCompleted);
                msg = msg.replace("**VAL1**", "" + (obj.size() - failed));
                msg = msg.replace("**VAL2**", "" + failed);
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.Ok, null);
                builder.show();
            } else {
                showSnackBar(R.string.uploadedMedia, Snackbar.LENGTH_SHORT);
            }
            String httpget = "https://api.service.example/odp-pandorapreviews.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId() + "&upi=0&page-maxamount=100";
                          if(callBack==null) {
                                callBack = new AsyncCallback(this);
                            }
                           callBack.makeCall(httpget,false,Application.CALL_TYPE_MYPANDORABOXREFRESH);

        }
	}

	@Override
	public void onDataReceived(XmlObject data, int type, String call, boolean force, int id) {

		if(type==Application.CALL_TYPE_DELETEPANDORAIMAGE) {//DELETE PREVIEW

			// Application.check judges the reply; after a successful delete the preview list is
			// fetched again as a plain MYPANDORABOX call, so the onboarding check below runs on
			// the new list as well.
			if(data!=null && Application.check(data)) {
				String httpget = "https://api.service.example/odp-pandorapreviews.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId() + "&upi=0&page-maxamount=100";
				if(callBack==null) {
					callBack = new AsyncCallback(this);
				}
				callBack.makeCall(httpget,false,Application.CALL_TYPE_MYPANDORABOX);

				showSnackBar(R.string.mediaDeletedCorrectly, Snackbar.LENGTH_SHORT);

			} else {

				showSnackBar(R.string.mediaDeletedBadly, Snackbar.LENGTH_SHORT);

			}
		} else if(type==Application.CALL_TYPE_ADDPANDORAFRIENDS) {

			// After adding friends the list is fetched again as REFRESHFRIENDLIST, whose branch
			// stores it and shows the match-found snackbar; this branch does not inspect its own
			// reply.
			String httpget = "https://api.service.example/odp-pandorafriends.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId() + "&cx-profile-buddy-ind=0&page-maxamount=15";
			if(callBack==null) {
				callBack = new AsyncCallback(this);
			}
			callBack.makeCall(httpget, false, Application.CALL_TYPE_REFRESHFRIENDLIST);

		} else if(type==Application.CALL_TYPE_CHANGEEMAIL) {

			// A null reply shows nothing; a successful one also drops the guest-email flag so the
			// email prompt is not offered again.
			if(data!=null) {
				if((Application.check(data))) {
					if(Application.isGuestEmail())
						Application.saveGuestEmail(false);
					showSnackBar(R.string.mailChanged,Snackbar.LENGTH_SHORT);
				} else {
					showSnackBar(R.string.mailFailed,Snackbar.LENGTH_SHORT);
				}
			}

		} else if(type==Application.CALL_TYPE_CHANGEPASSOWRD) {

            // On success the guest flag is cleared and the new password from tempPass is saved; on
            // failure the stored password stays as it was.
            if(data!=null) {
				if((Application.check(data))) {
					if(Application.isGuest())
						Application.saveGuest(false);
					Application.savePass(tempPass);
					showSnackBar(R.string.passChanged,Snackbar.LENGTH_SHORT);
				} else {
					showSnackBar(R.string.passFailed,Snackbar.LENGTH_SHORT);
				}
            }

        } else if(type==Application.CALL_TYPE_REFRESHFRIENDLIST) {
			if(data!=null) {
				showSnackBar(R.string.matchFound,Snackbar.LENGTH_SHORT);
				Application.MyPandoraFriends = data;
			}
		} else if(type==Application.CALL_TYPE_DELETEPANDORAFRIENDS) {
			if(data!=null && Application.check(data)) {

				String httpget = "https://api.service.example/odp-pandorafriends.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId() + "&cx-profile-buddy-ind=0&page-maxamount=15";
				if(callBack==null) {
					callBack = new AsyncCallback(this);
				}
				callBack.makeCall(httpget,false,Application.CALL_TYPE_FRIENDLIST);

				showSnackBar(R.string.friendsDeletedCorrectly,Snackbar.LENGTH_SHORT);

			} else {
				showSnackBar(R.string.friendsDeletedBadly,Snackbar.LENGTH_SHORT);
			}
		} else if(type==Application.CALL_TYPE_MYPANDORABOX) {
			// The list is always stored. If it holds no preview, the back counter is at least 3
			// and the onboarding flag is unset, the flag is set before the dialog shows, so the
			// box onboarding appears at most once; OK opens the box section.
			if(data!=null) {
				Application.MyPandoraBox = data;
				boolean haveAtLeastAnImage = false;
				Vector<XmlObject> preview = data.getDataClass("preview");
				if(preview!=null && !preview.isEmpty())
					haveAtLeastAnImage = true;
				if(!haveAtLeastAnImage && Application.userIsBack()>=3 && !Application.getPhotoUploaded()) {
					Application.setPhotoUploaded(true);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							gotoFragment(Application.ID_BOX);
							dialog.cancel();
						}
					});
					builder.setNegativeButton(R.string.Cancel,null);
					builder.setMessage(R.string.OnBoardingBox);
					builder.show();
				}
			}
		} else if(type==Application.CALL_TYPE_FRIENDLIST) {
			if(data!=null) {
				Application.MyPandoraFriends = data;
			}
		} else if(type==Application.CALL_TYPE_MSGLIST) {
			if(data!=null) {
				Application.MyPandoraMsg = data;
			}
		} else if(type==Application.CALL_TYPE_PANDORAINBOX) {
            // The inbox is stored and also forwarded to Home, but only when Home is attached, so a
            // reply arriving while another section is shown is only stored.
            if(data!=null) {
                Application.MyPandoraPandoraMsg = data;

                if(Homefragment!=null && Homefragment.isAdded()) {
                    Homefragment.sendPandoraRequest(data);
                }

            }
        }


		// The refreshed list replaces the stored one and is pushed into the box only if it is on
		// screen, passed as a MYPANDORABOX update with the same request URL the box would use.
		if(type==Application.CALL_TYPE_MYPANDORABOXREFRESH) {
			if(data!=null) {
				Application.MyPandoraBox = data;
				if(MyBoxFragment!=null && MyBoxFragment.isVisible()) {

					String httpget = "https://api.service.example/odp-pandorapreviews.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId() + "&upi=0&page-maxamount=100";
					MyBoxFragment.onUpdate(data,Application.CALL_TYPE_MYPANDORABOX,httpget,false);

                }
			}
        }

		// Profile and meta edits share the edit counter; the profile refresh is sent only when the
		// last pending OK reply brings it to zero.
		if(type==Application.CALL_TYPE_EDITPROFILE) {

			if(data!=null) {
				if((data.getDataString("status").equals("OK"))) {

					edit--;

					if(edit==0) {

						if(callBack==null) {
							callBack = new AsyncCallback(MainActivity.this);
						}
						String httpget = "https://api.service.example/odp-profile.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId();
						callBack.makeCall(httpget, false, Application.CALL_TYPE_REFRESHPROFILE);

					}

				}
			}

		}

		if(type==Application.CALL_TYPE_REFRESHPROFILE) {

			if(data!=null) {



				// The reply is flattened to a string list and saved, which is what onCreate
				// rebuilds the profile from on the next start; the list is printed only in debug
				// logging builds.
				ArrayList<String> arr = data.toStringArray();

				if(Application.Debug && Application.DebugLog) {
					for(String str : arr) {
						System.out.println(str);
					}
				}

				Application.saveArrayList(arr);

				profile = data;

				TextView name = (TextView)findViewById(R.id.name);
				name.setText(profile.getDataString("alias"));

				this.showSnackBar(R.string.profileEdited, Snackbar.LENGTH_SHORT);

			}

		}

		if(type==Application.CALL_TYPE_EDITMETA) {

			if(data!=null) {
				if((data.getDataString("status").equals("OK"))) {

					edit--;

					if(edit==0) {

						if(callBack==null) {
							callBack = new AsyncCallback(MainActivity.this);
						}
						String httpget = "https://api.service.example/odp-profile.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + Application.getMyId();
						callBack.makeCall(httpget, false, Application.CALL_TYPE_REFRESHPROFILE);

					}

				}
			}

		}

	}

	/**
	 * Resets Home's paging to page 0 and drops its data so its next load starts over; does nothing
	 * before Home exists.
	 */
	public void refreshSlideMenu() {

		if(Homefragment!=null) {

			Homefragment.page = 0;
			Homefragment.data = null;
		}



	}

	/**
	 * Share and donate are actions rather than places, so they return early and the current
	 * highlight stays. Otherwise every row is greyed first and then only the chosen one turns red,
	 * so exactly one row stays highlighted.
	 */
	public void refreshMenu(int s) {

		if(s==Application.ID_SHARE || s==Application.ID_DONATE)
			return;

		ImageView home = (ImageView)findViewById(R.id.home);
		ImageView matching = (ImageView)findViewById(R.id.matching);
		ImageView message = (ImageView)findViewById(R.id.message);
		ImageView box = (ImageView)findViewById(R.id.box);
		ImageView settings = (ImageView)findViewById(R.id.settings);
		ImageView share = (ImageView)findViewById(R.id.share);
		ImageView donate = (ImageView)findViewById(R.id.donate);

		TextView homeSubTitle = (TextView)findViewById(R.id.homeSubTitle);
		TextView matchingSubTitle = (TextView)findViewById(R.id.matchingSubTitle);
		TextView messageSubTitle = (TextView)findViewById(R.id.messageSubTitle);
		TextView boxSubTitle = (TextView)findViewById(R.id.boxSubTitle);
		TextView settingsSubTitle = (TextView)findViewById(R.id.settingsSubTitle);
		TextView shareSubTitle = (TextView)findViewById(R.id.shareSubTitle);
		TextView donateSubTitle = (TextView)findViewById(R.id.donateSubTitle);

		TextView homeTitle = (TextView)findViewById(R.id.homeTitle);
		TextView matchingTitle = (TextView)findViewById(R.id.matchingTitle);
		TextView messageTitle = (TextView)findViewById(R.id.messageTitle);
		TextView boxTitle = (TextView)findViewById(R.id.boxTitle);
		TextView settingsTitle = (TextView)findViewById(R.id.settingsTitle);
		TextView shareTitle = (TextView)findViewById(R.id.shareTitle);
		TextView donateTitle = (TextView)findViewById(R.id.donateTitle);

		homeSubTitle.setTextColor(getResources().getColor(R.color.graytext));
		matchingSubTitle.setTextColor(getResources().getColor(R.color.graytext));
		messageSubTitle.setTextColor(getResources().getColor(R.color.graytext));
		boxSubTitle.setTextColor(getResources().getColor(R.color.graytext));
		settingsSubTitle.setTextColor(getResources().getColor(R.color.graytext));
		shareSubTitle.setTextColor(getResources().getColor(R.color.graytext));
		donateSubTitle.setTextColor(getResources().getColor(R.color.graytext));

		homeTitle.setTextColor(getResources().getColor(R.color.graytext));
		matchingTitle.setTextColor(getResources().getColor(R.color.graytext));
		messageTitle.setTextColor(getResources().getColor(R.color.graytext));
		boxTitle.setTextColor(getResources().getColor(R.color.graytext));
		settingsTitle.setTextColor(getResources().getColor(R.color.graytext));
		shareTitle.setTextColor(getResources().getColor(R.color.graytext));
		donateTitle.setTextColor(getResources().getColor(R.color.graytext));

		// Each icon is wrapped with DrawableCompat so setTint works on older versions too; the
		// wrapped drawable has to be set back on the view to take effect.
		Drawable nd1 = home.getDrawable();
		Drawable wd1 = DrawableCompat.wrap(nd1);
		DrawableCompat.setTint(wd1, getResources().getColor(R.color.graytext));
		home.setImageDrawable(wd1);
		Drawable nd2 = matching.getDrawable();
		Drawable wd2 = DrawableCompat.wrap(nd2);
		DrawableCompat.setTint(wd2, getResources().getColor(R.color.graytext));
		matching.setImageDrawable(wd2);
		Drawable nd3 = message.getDrawable();
		Drawable wd3 = DrawableCompat.wrap(nd3);
		DrawableCompat.setTint(wd3, getResources().getColor(R.color.graytext));
		message.setImageDrawable(wd3);
		Drawable nd4 = box.getDrawable();
		Drawable wd4 = DrawableCompat.wrap(nd4);
		DrawableCompat.setTint(wd4, getResources().getColor(R.color.graytext));
		box.setImageDrawable(wd4);
		Drawable nd5 = settings.getDrawable();
		Drawable wd5 = DrawableCompat.wrap(nd5);
		DrawableCompat.setTint(wd5, getResources().getColor(R.color.graytext));
		settings.setImageDrawable(wd5);
		Drawable nd6 = share.getDrawable();
		Drawable wd6 = DrawableCompat.wrap(nd6);
		DrawableCompat.setTint(wd6, getResources().getColor(R.color.graytext));
		share.setImageDrawable(wd6);
		Drawable nd7 = donate.getDrawable();
		Drawable wd7 = DrawableCompat.wrap(nd7);
		DrawableCompat.setTint(wd7, getResources().getColor(R.color.graytext));
		donate.setImageDrawable(wd7);

		switch (s) {
		case Application.ID_HOME:
			homeSubTitle.setTextColor(getResources().getColor(R.color.redtext));
			homeTitle.setTextColor(getResources().getColor(R.color.redtext));
			Drawable snd1 = home.getDrawable();
			Drawable swd1 = DrawableCompat.wrap(snd1);
			DrawableCompat.setTint(swd1, getResources().getColor(R.color.redtext));
			home.setImageDrawable(swd1);
			// Choosing home also pins the toolbar and expands the app bar, so the home screen
			// always opens with the bar fully shown.
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
			params.setScrollFlags(0);
			toolbar.setLayoutParams(params);
			AppBarLayout aza = (AppBarLayout) findViewById(R.id.appbar);
			aza.setExpanded(true);
			break;
		case Application.ID_MATCHING:
			matchingSubTitle.setTextColor(getResources().getColor(R.color.redtext));
			matchingTitle.setTextColor(getResources().getColor(R.color.redtext));
			Drawable snd2 = matching.getDrawable();
			Drawable swd2 = DrawableCompat.wrap(snd2);
			DrawableCompat.setTint(swd2, getResources().getColor(R.color.redtext));
			matching.setImageDrawable(swd2);
			break;
		case Application.ID_MESSAGE:
			messageSubTitle.setTextColor(getResources().getColor(R.color.redtext));
			messageTitle.setTextColor(getResources().getColor(R.color.redtext));
			Drawable snd3 = message.getDrawable();
			Drawable swd3 = DrawableCompat.wrap(snd3);
			DrawableCompat.setTint(swd3, getResources().getColor(R.color.redtext));
			message.setImageDrawable(swd3);
			break;
		case Application.ID_BOX:
			boxSubTitle.setTextColor(getResources().getColor(R.color.redtext));
			boxTitle.setTextColor(getResources().getColor(R.color.redtext));
			Drawable snd4 = box.getDrawable();
			Drawable swd4 = DrawableCompat.wrap(snd4);
			DrawableCompat.setTint(swd4, getResources().getColor(R.color.redtext));
			box.setImageDrawable(swd4);
			break;
		case Application.ID_SETTINGS:
			settingsSubTitle.setTextColor(getResources().getColor(R.color.redtext));
			settingsTitle.setTextColor(getResources().getColor(R.color.redtext));
			Drawable snd5 = settings.getDrawable();
			Drawable swd5 = DrawableCompat.wrap(snd5);
			DrawableCompat.setTint(swd5, getResources().getColor(R.color.redtext));
			settings.setImageDrawable(swd5);
			break;
		case Application.ID_SHARE:
			shareSubTitle.setTextColor(getResources().getColor(R.color.redtext));
			shareTitle.setTextColor(getResources().getColor(R.color.redtext));
			Drawable snd6 = share.getDrawable();
			Drawable swd6 = DrawableCompat.wrap(snd6);
			DrawableCompat.setTint(swd6, getResources().getColor(R.color.redtext));
			share.setImageDrawable(swd6);
			break;
		case Application.ID_DONATE:
			donateSubTitle.setTextColor(getResources().getColor(R.color.redtext));
			donateTitle.setTextColor(getResources().getColor(R.color.redtext));
			Drawable snd7 = donate.getDrawable();
			Drawable swd7 = DrawableCompat.wrap(snd7);
			DrawableCompat.setTint(swd7, getResources().getColor(R.color.redtext));
			donate.setImageDrawable(swd7);
			break;

		}

	}

	public void gotoFragment(int s) {

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

		// The capture buttons are closed first: when expanded, the click collapses them and
		// fabGallery itself hides 500 ms later, after the slowest 400 ms child hide; when merely
		// shown it hides at once.
		if(fabGallery!=null && fabGallery.isShown() && !addMenuClosed) {
			fabGallery.performClick();
			handler.postDelayed(new Runnable() {
				public void run() {
					fabGallery.hide();
				}
			}, 500);

		} else if(fabGallery!=null && fabGallery.isShown()) {
			fabGallery.hide();
		}

		// Leaving the match section while fab shows asks for confirmation first. "Yes" hides fab
		// and retries the same target after 300 ms, and with fab hidden the guard no longer stops
		// the retry; "No" leaves everything as it is.
		if(MyMatchfragment!=null && MyMatchfragment.isVisible() && fab!=null && fab.isShown()) {

			handler.postDelayed(new Runnable() {
				public void run() {
					mDrawerLayout.closeDrawers();
				}
			}, 200);

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
			builder.setTitle(R.string.Warning);
			builder.setMessage(R.string.MatchDataLoss);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					if(fab!=null && fab.isShown()) {
						fab.hide();
					}

					handler.postDelayed(new Runnable() {
						public void run() {
							gotoFragment(s);
						}
					}, 300);

					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

				}
			});
			builder.show();
			return;
		}

		// The transaction is begun before the switch; branches that do not swap fragments never
		// commit it, so it has no effect for them.
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ftx = fragmentManager.beginTransaction();

		refreshMenu(s);



		switch (s) {
            case Application.ID_HOME:
                handler.postDelayed( new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 200 );

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setScrollFlags(0);
                toolbar.setLayoutParams(params);

                // Each swap uses card-flip animators for enter, exit and the two back-stack
                // directions. Home is replaced in when detached or shown when attached, and every
                // other known section is removed in the same transaction so only one stays
                // attached.
                ftx.setCustomAnimations(
                        R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                        R.animator.card_flip_left_in, R.animator.card_flip_left_out);

                if(!Homefragment.isAdded())
                    ftx.replace(R.id.content_frame, Homefragment,"HomeView");
                else
                    ftx.show(Homefragment);

                if(MyMatchfragment!=null)
                    ftx.remove(MyMatchfragment);
                if(settingsfragment!=null)
                    ftx.remove(settingsfragment);
                if(MyBoxFragment!=null)
                    ftx.remove(MyBoxFragment);
                if(MyFriendsMessageFragment!=null)
                    ftx.remove(MyFriendsMessageFragment);

                ftx.commit();

                tabLayout.setVisibility(View.GONE);

                getSupportActionBar().setTitle(mTitle);

                break;
            case Application.ID_MATCHING:

                handler.postDelayed( new Runnable() {
                        public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 200 );

                // Created once with its section id. Match and settings go into
                // content_framescroller, the other sections into content_frame; nothing is swapped
                // when the section is already visible.
                if(MyMatchfragment==null)
                    MyMatchfragment = new MatchFragment(s);

                if(!MyMatchfragment.isVisible()) {

                    ftx.setCustomAnimations(
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out);

					if(!MyMatchfragment.isAdded())
						ftx.replace(R.id.content_framescroller, MyMatchfragment,"MatchingView");
					else
	                    ftx.show(MyMatchfragment);

                    if(MyBoxFragment!=null)
                        ftx.remove(MyBoxFragment);
                    if(settingsfragment!=null)
                        ftx.remove(settingsfragment);
                    if(MyFriendsMessageFragment!=null)
                        ftx.remove(MyFriendsMessageFragment);
                    if(Homefragment!=null)
                        ftx.remove(Homefragment);

                    ftx.commit();

                    tabLayout.setVisibility(View.GONE);

                }
                break;
            case Application.ID_MESSAGE:
                handler.postDelayed( new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 200 );

                handler.postDelayed( new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 200 );

                if(MyFriendsMessageFragment==null) {
                    MyFriendsMessageFragment = new FriendsMessageFragment(s);
                }

                if(!MyFriendsMessageFragment.isVisible()) {

                    ftx.setCustomAnimations(
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out);

					if(!MyFriendsMessageFragment.isAdded())
						ftx.replace(R.id.content_frame, MyFriendsMessageFragment,"FriendsMessageView");
					else
						ftx.show(MyFriendsMessageFragment);

                    if(MyMatchfragment!=null)
                        ftx.remove(MyMatchfragment);
                    if(settingsfragment!=null)
                        ftx.remove(settingsfragment);
                    if(Homefragment!=null)
                        ftx.remove(Homefragment);
                    if(MyBoxFragment!=null)
                        ftx.remove(MyBoxFragment);


                    ftx.commit();

                }
                break;
            case Application.ID_BOX:
                handler.postDelayed( new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 200 );

                if(MyBoxFragment==null)
                    MyBoxFragment = new BoxFragment(s);

                if(!MyBoxFragment.isVisible()) {

                    ftx.setCustomAnimations(
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out);

					if(!MyBoxFragment.isAdded())
						ftx.replace(R.id.content_frame, MyBoxFragment,"BoxView");
					else
						ftx.show(MyBoxFragment);

                    if(MyMatchfragment!=null)
                        ftx.remove(MyMatchfragment);
                    if(settingsfragment!=null)
                        ftx.remove(settingsfragment);
                    if(Homefragment!=null)
                        ftx.remove(Homefragment);
                    if(MyFriendsMessageFragment!=null)
                        ftx.remove(MyFriendsMessageFragment);

                    ftx.commit();

                    tabLayout.setVisibility(View.GONE);

                }
                break;
            case Application.ID_SETTINGS:

                handler.postDelayed( new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 200 );

                if(settingsfragment==null)
                    settingsfragment = new Settingsfragment(s);

                if(!settingsfragment.isVisible()) {

                    ftx.setCustomAnimations(
                            R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out);

					if(!settingsfragment.isAdded())
						ftx.replace(R.id.content_framescroller, settingsfragment,"settingsfragment");
					else
	                    ftx.show(settingsfragment);

                    if(MyBoxFragment!=null)
                        ftx.remove(MyBoxFragment);
                    if(MyMatchfragment!=null)
                        ftx.remove(MyMatchfragment);
                    if(MyFriendsMessageFragment!=null)
                        ftx.remove(MyFriendsMessageFragment);
                    if(Homefragment!=null)
                        ftx.remove(Homefragment);

                    ftx.commit();

                    tabLayout.setVisibility(View.GONE);

                }


                break;
            case Application.ID_SHARE:

                handler.postDelayed( new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 200 );

                // Share only hands the invite subject to Application.ShareGeneric and leaves the
                // current section in place.
                String msg = getResources().getString(R.string.Invite_subject);

                Application.ShareGeneric(msg,this);

                break;
            case Application.ID_DONATE:

                handler.postDelayed( new Runnable() {
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                }, 200 );

                // Donate asks first; only "Yes" calls SendToMarket, after the dialog is closed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.Warning);
                builder.setMessage(R.string.DonateUs);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        SendToMarket();

                    }
                });
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();

                break;
            case Application.ID_ADMIN:

                LinearLayout adminLayout = (LinearLayout) findViewById(R.id.adminLayout);
                PopupMenu pop = new PopupMenu(this, adminLayout);
                pop.inflate(R.menu.adminmenu);
                // The admin menu sets a fixed latitude and longitude per item; an item matching
                // none of them leaves both at 0. The location is stored, pushed through callBack
                // and Home is forced to reload so its results follow the new place.
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        double lat = 0;
                        double lon = 0;

                        if (item.getItemId() == R.id.Firenze) {
                            lat = 43.779250;
                            lon = 11.246260;
                        } else if (item.getItemId() == R.id.Milano) {
                            lat = 45.464270;
                            lon = 9.189510;
                        } else if (item.getItemId() == R.id.Roma) {
                            lat = 41.891930;
                            lon = 12.511330;
                        } else if (item.getItemId() == R.id.Bari) {
                            lat = 41.111480;
                            lon = 16.855400;
                        } else if (item.getItemId() == R.id.Cagliari) {
                            lat = 39.230540;
                            lon = 9.119170;
                        } else if (item.getItemId() == R.id.Palermo) {
                            lat = 38.132050;
                            lon = 13.335610;
                        }

                        if (callBack == null) {
                            callBack = new AsyncCallback(MainActivity.this);
                        }

                        Application.setLocation(lat, lon);

                        callBack.updateLocation(true);
						if(Homefragment!=null)
                        	Homefragment.forceRefresh();
                        return true;
                    }
                });
                pop.show();

                break;

        }

	}

	@Override
	public void onBackPressed() {

		if(Application.Debug) {
			System.out.println("AZA onBackPressed 1");
		}

		if(MyBoxFragment!=null && MyBoxFragment.isVisible() && MyBoxFragment.showChecks == true) {
			fabGallery.performClick();
			return;
		}

		if(Application.Debug) {
			System.out.println("AZA onBackPressed 2");
		}

		if(mDrawerLayout.isDrawerOpen(mDrawer)) {
			mDrawerLayout.closeDrawers();
			return;
		}

        if(Application.Debug) {
            System.out.println("AZA onBackPressed 3");
        }

        if(fabGallery!=null && fabGallery.isShown() && !addMenuClosed) {
            fabGallery.performClick();
            return;
        }

        if(Application.Debug) {
            System.out.println("AZA onBackPressed 4");
        }

        if(MyFriendsMessageFragment!=null && MyFriendsMessageFragment.isVisible() && MyFriendsMessageFragment.isShowingChecks()) {
            if (fabDeleteMsgFriends.isShown())
                fabDeleteMsgFriends.hide();
            MyFriendsMessageFragment.hideChecks();
            forceHomeActionBar();
            return;
        }

        if(Application.Debug) {
            System.out.println("AZA onBackPressed 5");

        }

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

		tabLayout.setVisibility(View.GONE);

		if(fabGallery!=null && fabGallery.isShown())
			fabGallery.hide();

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ftx = fragmentManager.beginTransaction();
		int s = Application.ID_HOME;

		// From any other visible section, back goes home; the match section with unsaved data
		// first asks the same question as gotoFragment and on "Yes" calls onBackPressed again
		// after 300 ms.
		if((MyMatchfragment!=null && MyMatchfragment.isVisible()) || (settingsfragment!=null && settingsfragment.isVisible()) || (MyBoxFragment!=null && MyBoxFragment.isVisible()) || (MyFriendsMessageFragment!=null && MyFriendsMessageFragment.isVisible())) {

			if(Application.Debug) {
				System.out.println("AZA onBackPressed 6");
			}

			if(MyMatchfragment!=null && MyMatchfragment.isVisible() && fab!=null && fab.isShown()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
				builder.setTitle(R.string.Warning);
				builder.setMessage(R.string.MatchDataLoss);
				builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if(fab!=null && fab.isShown()) {
							fab.hide();
						}

						handler.postDelayed( new Runnable() {
                            public void run() {
                                onBackPressed();
                            }
                        }, 300 );

						dialog.cancel();
					}
				});
				builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
					}
				});
				builder.show();
				return;
			}

            if(Application.Debug) {
                System.out.println("AZA onBackPressed 7");
            }

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
			params.setScrollFlags(0);
			toolbar.setLayoutParams(params);

			ftx.setCustomAnimations(
					R.animator.card_flip_right_in, R.animator.card_flip_right_out,
					R.animator.card_flip_left_in, R.animator.card_flip_left_out);

			if(!Homefragment.isAdded())
				ftx.replace(R.id.content_frame, Homefragment,"HomeView");
			else
				ftx.show(Homefragment);

			if(MyMatchfragment!=null)
				ftx.remove(MyMatchfragment);
			if(MyBoxFragment!=null)
				ftx.remove(MyBoxFragment);
			if(settingsfragment!=null)
				ftx.remove(settingsfragment);
			if(MyFriendsMessageFragment!=null)
				ftx.remove(MyFriendsMessageFragment);

			ftx.commit();
			// Home's own Type becomes the id passed to refreshMenu, so the drawer highlights the
			// home row.
			s = Homefragment.Type;
			getSupportActionBar().setTitle(mTitle);

			if(fab!=null && fab.isShown())
				fab.hide();

		} else {

            // The back counter rises each time the app is left this way. For example, a launch at
            // 1 shows the guest prompt and sets 2, leaving sets 3, and on the next start an empty
            // box list can show the box onboarding, which needs at least 3.
            Application.saveuserIsBack(Application.userIsBack()+1);

            if(Application.Debug) {
                System.out.println("AZA onBackPressed 8 (end app)");
            }

			super.onBackPressed();
		}

        if(Application.Debug) {
            System.out.println("AZA onBackPressed 9");
        }

		// Runs on the exit path as well, with s still ID_HOME.
		refreshMenu(s);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toolbar's home button follows the same priorities as back for the two selection
		// modes; only when neither is active does the drawer toggle get the event.
		if(MyBoxFragment!=null && MyBoxFragment.isVisible() && MyBoxFragment.showChecks == true) {
			fabGallery.performClick();
			return true;
		}

		if(MyFriendsMessageFragment!=null && MyFriendsMessageFragment.isVisible() && MyFriendsMessageFragment.isShowingChecks()) {
            if (fabDeleteMsgFriends.isShown())
                fabDeleteMsgFriends.hide();
            MyFriendsMessageFragment.hideChecks();
            forceHomeActionBar();
            return true;
        }

		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The capture overlay and both icons are hidden for every result, whatever the request
		// code; the null checks cover layouts without those views.
		RelativeLayout cameraBg = (RelativeLayout)findViewById(R.id.cameraBg);

		if(cameraBg!=null) {
			cameraBg.setVisibility(View.INVISIBLE);
		}

		ImageView centerCamera = (ImageView)findViewById(R.id.centerCamera);

		if(centerCamera!=null) {
			centerCamera.setVisibility(View.INVISIBLE);
		}

		ImageView centerVideo = (ImageView)findViewById(R.id.centerVideo);

		if(centerVideo!=null) {
			centerVideo.setVisibility(View.INVISIBLE);
		}

		switch (requestCode) {
		case Application.REFRESH_DRAWER:
            // Coming back from the full-page image, the toggle slides from 1 to 0 after a 250 ms
            // delay, undoing the animation started on launch. The Skip and Kiss extras are then
            // passed to Home only if it is on screen.
            ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate (ValueAnimator valueAnimator){
                    float slideOffset = (Float)valueAnimator.getAnimatedValue();
                    getToggle().onDrawerSlide(null, slideOffset);
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(350);
            handler.postDelayed(new Runnable() {
                public void run() {
                    anim.start();
                }
            }, 250);

            getToggle().setToolbarNavigationClickListener(null);
            getSupportActionBar().setTitle(getTitle());


			if(data!=null && data.getExtras()!=null && data.getExtras().getBoolean("Skip",false)) {
				
				if(Homefragment!=null && Homefragment.isVisible())
					Homefragment.forceSkip();
				
			}
			
			if(data!=null && data.getExtras()!=null && data.getExtras().getBoolean("Kiss",false)) {
				
				if(Homefragment!=null && Homefragment.isVisible())
					Homefragment.forceKiss();
				
			}
			
			break;
		case Application.REFRESH_DRAWER_ONETONE:
			ValueAnimator anim1 = ValueAnimator.ofFloat(1, 0);
			anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float slideOffset = (Float) valueAnimator.getAnimatedValue();
					getToggle().onDrawerSlide(null, slideOffset);
				}
			});
			anim1.setInterpolator(new DecelerateInterpolator());
			anim1.setDuration(350);
			handler.postDelayed(new Runnable() {
				public void run() {
					anim1.start();
				}
			}, 250);

			getToggle().setToolbarNavigationClickListener(null);
			getSupportActionBar().setTitle(getTitle());


			if (data != null && data.getExtras() != null && data.getExtras().getBoolean("Skip", false)) {

				if (Homefragment != null && Homefragment.isVisible())
					Homefragment.forceSkip();

			}

			if (data != null && data.getExtras() != null && data.getExtras().getBoolean("Kiss", false)) {

				if (Homefragment != null && Homefragment.isVisible())
					Homefragment.forceKiss();

			}

			// Coming back from a one-to-one chat also sets the unread count to 0 for every friend
			// whose id matches Application.one2oneID and redraws the list.
			if(MyFriendsMessageFragment!=null && MyFriendsMessageFragment.msgFrag!=null && MyFriendsMessageFragment.msgFrag.dataFriends!=null) {
				for (MsgFragment.FriendContainer f : MyFriendsMessageFragment.msgFrag.dataFriends) {
					if (f.id.equals(Application.one2oneID)) {
						f.unRead=0;
						MyFriendsMessageFragment.msgFrag.mAdapter.notifyDataSetChanged();
					}
				}
			}

			break;
		case Application.GET_MEDIA:
            if (resultCode == RESULT_OK) {

                // Each picked file is sent as its path plus "|video" or "|image". Sizes of files
                // that exist are summed for the progress bar, and the last item decides photo or
                // video. For example, photos of 1,500,000 and 2,000,000 bytes give a maxSize of
                // 3,500,000, a photo uploader and multiple set to true.
                ArrayList<MediaItem> arr = data.getParcelableArrayListExtra("extra_media_selected");

                if(!arr.isEmpty()) {
					int size = 0;
					Vector<String> files = new Vector<String>();
					Vector<String> params = new Vector<String>();
					boolean isVideo = false;
					for(MediaItem i : arr) {
						File f = new File(i.getPathOrigin(this));
						isVideo = i.isVideo();
						files.add(i.getPathOrigin(this)+(i.isVideo()?"|video":"|image"));
						if (f.exists() && !f.isDirectory()) {
							size += f.length();
						}
					}

					// Extra form fields go as a flat list of alternating names and values: cmd,
					// then action.
					params.add("cmd");
                    params.add("ODPManagePandoraPreview");
					params.add("action");
					params.add("ADD");

                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

                    View v = inflater.inflate(R.layout.uploaderbar, null, false);

                    ProgressBar p = (ProgressBar) v.findViewById(R.id.progress);
                    p.setMax(100);

                    // Each upload gets its own progress bar view, added to the uploader area, with
                    // a tooltip anchored there that stays for up to 9000 ms.
                    Uploader up = new Uploader(v, this,isVideo?Uploader.TYPE_VIDEO:Uploader.TYPE_PHOTO,arr.size()>1);
                    LinearLayout l = (LinearLayout) findViewById(R.id.uploaderLayout);


					TooltipManager.getInstance()
						.create(MainActivity.this,
								3)
						.anchor(l, TooltipManager.Gravity.RIGHT)
						.closePolicy(TooltipManager.ClosePolicy.TouchOutside, 9000)
						.activateDelay(800).text(R.string.tooltipMediaUpload).maxWidth(500).show();

                    l.addView(v);

					up.maxSize = size;

					if (callBack == null) {
						callBack = new AsyncCallback(this);
					}

					// All files go out in one multipart call; per-file outcomes come back as
					// CALL_TYPE_UPLOADPANDORA to the Vector-based onDataReceived. The deleteAfter
					// extra, false if absent, is passed along.
					callBack.multipleCallPost("https://api.service.example/odp-uploadprofilepreview.jsp;jsessionid=" + Application.getJSessionId(), Application.CALL_TYPE_UPLOADPANDORA, files, params, up,data.getBooleanExtra("deleteAfter",false));

					FlurryAgent.logEvent("Load Pandora " + (isVideo?"Video":"Photo"));
				}

            }

            break;
        case Application.OPEN_MEDIA:
            // A single captured file arrives in the fileString extra with its isVideo flag; the
            // rest of the upload is the same as for picked media, with multiple set to false.
            if (resultCode == RESULT_OK) {

				int size = 0;
				Vector<String> files = new Vector<String>();
				Vector<String> params = new Vector<String>();

				File f = new File(data.getStringExtra("fileString"));
				files.add(data.getStringExtra("fileString")+(data.getBooleanExtra("isVideo",false)?"|video":"|image"));
				if (f.exists() && !f.isDirectory()) {
					size += f.length();
				}

				params.add("cmd");
				params.add("ODPManagePandoraPreview");
				params.add("action");
				params.add("ADD");

				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

				View v = inflater.inflate(R.layout.uploaderbar, null, false);

				ProgressBar p = (ProgressBar) v.findViewById(R.id.progress);
				p.setMax(100);

				Uploader up = new Uploader(v, this,data.getBooleanExtra("isVideo",false)?Uploader.TYPE_VIDEO:Uploader.TYPE_PHOTO,false);
				LinearLayout l = (LinearLayout) findViewById(R.id.uploaderLayout);

				TooltipManager.getInstance()
					.create(MainActivity.this,
							3)
					.anchor(l, TooltipManager.Gravity.RIGHT)
					.closePolicy(TooltipManager.ClosePolicy.TouchOutside, 9000)
					.activateDelay(800).text(R.string.tooltipMediaUpload).maxWidth(500).show();

				l.addView(v);

				up.maxSize = size;

				if (callBack == null) {
					callBack = new AsyncCallback(this);
				}

				callBack.multipleCallPost("https://api.service.example/odp-uploadprofilepreview.jsp;jsessionid=" + Application.getJSessionId(), Application.CALL_TYPE_UPLOADPANDORA, files, params, up,data.getBooleanExtra("deleteAfter",false));

				FlurryAgent.logEvent("Load Pandora " + (data.getBooleanExtra("isVideo",false)?"Video":"Photo"));
            }
            break;
		}
	}

	/**
	 * Exposed so fragments can animate the drawer icon and show or hide the shared floating
	 * buttons.
	 */
	public ActionBarDrawerToggle getToggle() {
		return mDrawerToggle;
	}
	public FloatingActionButton getFab() {
		return fab;
	}
	public FloatingActionButton getFabGallery() {
		return fabGallery;
	}

	@Override
	public void onResume() {
		super.onResume();

		// On every resume the header name is replaced by the stored name from Application,
		// overriding the alias set from the profile in onCreate.
		TextView name = (TextView)findViewById(R.id.name);
		name.setText(Application.getMyName());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle must be told about configuration changes so its icon matches the new
		// configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public void forceRestoreActionBar() {
		// Slides the drawer icon from 1 back to 0 over 350 ms and also clears the toolbar
		// navigation listener and resets the title; forceHomeActionBar does only the slide.
		ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate (ValueAnimator valueAnimator){
				float slideOffset = (Float)valueAnimator.getAnimatedValue();
				getToggle().onDrawerSlide(null, slideOffset);
			}
		});
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(350);
		anim.start();

		getToggle().setToolbarNavigationClickListener(null);
		getSupportActionBar().setTitle(getTitle());
	}

	public void forceHomeActionBar() {
		// Returns the drawer icon from its open state to 0 over 350 ms, leaving listeners and
		// title as they are.
		ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate (ValueAnimator valueAnimator){
				float slideOffset = (Float)valueAnimator.getAnimatedValue();
				getToggle().onDrawerSlide(null, slideOffset);
			}
		});
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(350);
		anim.start();
	}

	public void openDeleteFriendsMsg() {
		// The isShown guards keep repeated calls from re-running the show or hide animation.
		if(!fabDeleteMsgFriends.isShown()) {
			fabDeleteMsgFriends.show();
		}
	}

	public void closeDeleteFriendsMsg() {
        if(fabDeleteMsgFriends.isShown()) {
            fabDeleteMsgFriends.hide();
        }
    }

	/**
	 * Shows share and delete for box selection. When the capture buttons are open they are
	 * collapsed first and everything else waits an extra 500 ms: share at 700 ms, delete at 800
	 * ms, icon morph at 500 ms; when closed, those run at 200, 300 and 0 ms.
	 */
	public void openDeleteShareOptions() {

		int moreWait = 0;

		if(!addMenuClosed) {

			handler.postDelayed(new Runnable() {
				public void run() {
					fabVideo.hide();
				}
			}, 400);

			handler.postDelayed(new Runnable() {
				public void run() {
					fabOpenGallery.hide();
				}
			}, 300);

			handler.postDelayed(new Runnable() {
				public void run() {
					fabShoot.hide();
				}
			}, 200);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				fabGallery.setImageResource(R.drawable.icn_morph_reverse);
				Animatable mAnimatable = (Animatable) fabGallery.getDrawable();
				mAnimatable.start();
			} else {
				fabGallery.setImageResource(R.drawable.icn_add);
			}

			addMenuClosed = true;

			moreWait = 500;

		}

		handler.postDelayed(new Runnable() {
			public void run() {
				fabShare.show();
			}
		}, 200 + moreWait);

		handler.postDelayed(new Runnable() {
			public void run() {
				fabDelete.show();
			}
		}, 300 + moreWait);

		handler.postDelayed(new Runnable() {
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					fabGallery.setImageResource(R.drawable.icn_morph);
					Animatable mAnimatable = (Animatable) fabGallery.getDrawable();
					mAnimatable.start();
				} else {
					fabGallery.setImageResource(R.drawable.icn_done);
				}
			}
		}, moreWait);

	}

	public void forceBackActionBar() {
		// Slides the drawer icon from 0 to its open state over 350 ms, the reverse of
		// forceHomeActionBar.
		ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate (ValueAnimator valueAnimator){
				float slideOffset = (Float)valueAnimator.getAnimatedValue();
				getToggle().onDrawerSlide(null, slideOffset);
			}
		});
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(350);
		anim.start();
	}
	
}
