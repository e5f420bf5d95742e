/*
 * Shows and edits two groups of values: the user's own profile fields (birthday, gender,
 * ethnicity, gender identity, relationship, orientation) and the saved search preferences (age
 * range and the "look" fields). onCreateView fills each TextView from the profile object and from
 * Application's stored favorites, and keeps the loaded profile values in the *TextDefault fields
 * and birth. Every picker writes its choice into its TextView and calls checkFab, which compares
 * all TextViews with those stored values and shows or hides the activity's floating button.
 * Pressing that button runs saveDifferences, which repeats the comparisons, stores changed
 * preferences through Application setters, sends at most two profile requests through the
 * activity's callback, and leaves the screen after 300 ms.
 */
package com.prirovio.stand.alone;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout.LayoutParams;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.appyvet.rangebar.RangeBar.OnRangeBarChangeListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * All selected values live only in the TextViews; both the change check and the save read them
 * back as text, so a TextView's content is the single source for what gets compared and sent.
 */
public class MatchFragment extends AzaParseReceiverFrag {

	/**
	 * Taken from the activity's layout rather than this fragment's view, so onStart can change its
	 * scroll behaviour.
	 */
	Toolbar toolbar;
	/**
	 * Profile country; null or "us" (any case) selects month-first date text everywhere a birthday
	 * is formatted or parsed back.
	 */
	String country;
	TextView agelook, ethnicitylook, genderidlook, orientationlook,
			relationshiplook, genderlook, ethnicity, genderid, orientation,
			realtionship, gender, birthday;

	long millis = 0;
	boolean isChanged = false;

	/**
	 * Stores the given value in the inherited Type field.
	 */
	public MatchFragment(int pType) {
		Type = pType;
	}

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay
	 * even though it sets nothing.
	 */
	public MatchFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already set while the base class's
		// onCreate runs.
		FragName= "Search Filter";
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.matching, container, false);
		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.Matching);
		// The profile the activity already holds is preferred; only when it is null is one rebuilt
		// from Application's locally stored list.
		XmlObject profile = ((MainActivity) getActivity()).profile;
		if (profile == null)
			profile = XmlObject.toXmlObject(Application.loadArrayList());

		country = profile.getDataString("country");
		birthday = (TextView) rootView.findViewById(R.id.birthday);

		// The stored birthday is read by fixed positions: characters 0-4 are the year, 5-7 the
		// month and 8-10 the day, so "1990-04-17" gives year 1990, month 3 (Calendar months start
		// at 0) and day 17. Any shorter or differently laid out string makes substring or parseInt
		// throw here.
		birth = profile.getDataString("birthday");
		if (birth != null) {
			year = Integer.parseInt(birth.substring(0, 4));
			month = Integer.parseInt(birth.substring(5, 7)) - 1;
			day = Integer.parseInt(birth.substring(8, 10));

			Calendar c = Calendar.getInstance();
			c.set(year, month, day);
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			// Example: for 17 April 1990 a US or unknown country shows "04/17/1990", any other
			// country "17/04/1990". checkFab and saveDifferences parse this text back by the same
			// fixed positions, so both layouts must stay ten characters with two-digit day and
			// month.
			if (country == null || country.toLowerCase().equals("us"))
				formatter = new SimpleDateFormat("MM/dd/yyyy");

			millis = c.getTimeInMillis();
			String dateString = formatter.format(c.getTime());
			birthday.setText(dateString);
		} else {

			// With no stored birthday the picker opens on today's date; the TextView keeps its
			// layout text, which the save logic treats as "no birthday chosen" only if it equals
			// the NoAnswer string.
			Calendar c = Calendar.getInstance();
			day = c.get(Calendar.DAY_OF_MONTH);
			month = c.get(Calendar.MONTH);
			year = c.get(Calendar.YEAR);
			millis = c.getTimeInMillis();

		}

		LinearLayout birthdayLayout = (LinearLayout) rootView.findViewById(R.id.birthdayLayout);
		// The dialog opens on the day, month and year fields; dateSetListener changes only the
		// displayed text, so reopening the picker starts again from the date set here.
		birthdayLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatePickerDialog dialog = new DatePickerDialog(getActivity(),
						dateSetListener, year, month, day);
				dialog.show();
			}
		});

		profile.getDataString("gender");
		// Kept untranslated in genTextDefault only until the null check; after it this field holds
		// the translated text, which is what the change checks compare against.
		genTextDefault = profile.getDataString("gender");

		gender = (TextView) rootView.findViewById(R.id.gender);
		if (genTextDefault != null) {
			genTextDefault = Application.translateId(genTextDefault);
			gender.setText(genTextDefault);
		}

		LinearLayout genderLayout = (LinearLayout) rootView.findViewById(R.id.genderLayout);
		// The profile pickers below all follow one pattern: the popup is anchored to the field's
		// TextView, the picked menu title replaces its text, and checkFab re-evaluates whether
		// anything differs from the loaded values.
		genderLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), gender);
				pop.inflate(R.menu.gendermenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						gender.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		ethnicity = (TextView) rootView.findViewById(R.id.ethnicity);
		LinearLayout ethnicityLayout = (LinearLayout) rootView.findViewById(R.id.ethnicityLayout);
		ethnicityLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), ethnicity);
				pop.inflate(R.menu.ethnicitymenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						ethnicity.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		genderid = (TextView) rootView.findViewById(R.id.genderid);
		LinearLayout genderidLayout = (LinearLayout) rootView.findViewById(R.id.genderidLayout);
		genderidLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), genderid);
				pop.inflate(R.menu.genderidmenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						genderid.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		realtionship = (TextView) rootView.findViewById(R.id.realtionship);
		LinearLayout realtionshipLayout = (LinearLayout) rootView.findViewById(R.id.realtionshipLayout);
		realtionshipLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), realtionship);
				pop.inflate(R.menu.relationshipmenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						realtionship.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		orientation = (TextView) rootView.findViewById(R.id.orientation);
		LinearLayout orientationLayout = (LinearLayout) rootView.findViewById(R.id.orientationLayout);
		orientationLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), orientation);
				pop.inflate(R.menu.orientationmenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						orientation.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		// Metadata entries are matched by their id attribute; entries with other ids are ignored,
		// and for any of the four ids that is absent the matching *TextDefault stays null, which
		// the change checks treat as "compare against NoAnswer". If an id appears twice, the later
		// entry wins.
		Vector<XmlObject> vec = profile.getDataClassSearchTree("metadata");
		if (vec != null && !vec.isEmpty()) {
			for (XmlObject o : vec) {
				String att = o.getAttrib("id");

				if (att != null && att.equals("cx_profile_ethnicity")) {
					ethnicityTextDefault = o.getDataString("value");
					ethnicityTextDefault = Application.translateId(ethnicityTextDefault);
					ethnicity.setText(ethnicityTextDefault);
				} else if (att != null && att.equals("cx_profile_gender_id")) {
					genderidTextDefault = o.getDataString("value");
					genderidTextDefault = Application.translateId(genderidTextDefault);
					genderid.setText(genderidTextDefault);
				} else if (att != null && att.equals("cx_profile_dating_public_marital_status")) {
					realtionshipTextDefault = o.getDataString("value");
					realtionshipTextDefault = Application.translateId(realtionshipTextDefault);
					realtionship.setText(realtionshipTextDefault);
				} else if (att != null && att.equals("cx_profile_orientation")) {
					orientationTextDefault = o.getDataString("value");
					orientationTextDefault = Application.translateId(orientationTextDefault);
					orientation.setText(orientationTextDefault);
				}
			}
		}

		genderlook = (TextView) rootView.findViewById(R.id.genderlook);
		// The preference fields show the stored favorites through translateId, and the change
		// checks compare these displayed texts against translateId of the same stored values, so
		// both sides must go through the same translation.
		genderlook.setText(Application.translateId(Application .getFavoriteGender()));

		// leftA and rightA start equal to the stored ages, so the age part of the change check is
		// false until the range dialog's OK button changes them.
		leftA = Integer.parseInt(Application.getFavoriteMinAge());
		rightA = Integer.parseInt(Application.getFavoriteMaxAge());

		agelook = (TextView) rootView.findViewById(R.id.agelook);
		agelook.setText(Application.getFavoriteMinAge() + " - "
				+ Application.getFavoriteMaxAge());

		ethnicitylook = (TextView) rootView.findViewById(R.id.ethnicitylook);
		ethnicitylook.setText(Application.translateId(Application .getFavoriteEthnicity()));

		relationshiplook = (TextView) rootView.findViewById(R.id.relationshiplook);
		relationshiplook.setText(Application.translateId(Application .getFavoriteRelationship()));

		genderidlook = (TextView) rootView.findViewById(R.id.genderidlook);
		genderidlook.setText(Application.translateId(Application .getFavoriteGenderId()));

		orientationlook = (TextView) rootView.findViewById(R.id.orientationlook);
		orientationlook.setText(Application.translateId(Application .getFavoriteOrientation()));

		LinearLayout ageLayout = (LinearLayout) rootView.findViewById(R.id.ageLayout);
		ageLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				View view = getActivity().getLayoutInflater().inflate(R.layout.rangebar, null);
				// Shows the live range while the pins move; the age preference itself only changes
				// when OK is pressed.
				final TextView range = (TextView) view.findViewById(R.id.range);

				final RangeBar rangebar = (RangeBar) view.findViewById(R.id.rangebar1);
				rangebar.setTemporaryPins(false);
				// pin indices start at age 18
				rangebar.setRangePinsByIndices(Integer.parseInt(Application .getFavoriteMinAge()) - 18,
						Integer.parseInt(Application.getFavoriteMaxAge()) - 18);
				rangebar.setOnRangeBarChangeListener(new OnRangeBarChangeListener() {

					@Override
					public void onRangeChangeListener(RangeBar rangeBar,
							int leftPinIndex, int rightPinIndex,
							String leftPinValue, String rightPinValue) {

						// The pins can cross, so min and max put the smaller age first; for
						// example pins at 40 and 25 show "25 - 40".
						int l = Integer.parseInt(leftPinValue);
						int r = Integer.parseInt(rightPinValue);

						range.setText(Math.min(l, r) + " - " + Math.max(l, r));

					}
				});
				builder.setView(view);
				builder.setPositiveButton(R.string.Ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A pin index plus the bar's tick start gives the age back, the
								// reverse of the 18 subtracted when the pins were placed; with a
								// tick start of 18, indices 7 and 22 give ages 25 and 40.
								int l = (int) (rangebar.getLeftIndex() + rangebar.getTickStart());
								int r = (int) (rangebar.getRightIndex() + rangebar.getTickStart());

								leftA = Math.min(l, r);
								rightA = Math.max(l, r);

								agelook.setText(Math.min(l, r) + " - "
										+ Math.max(l, r));
								checkFab();
							}
						});
				builder.setTitle(R.string.AgeRange);
				// Cancel has no listener, so leftA, rightA and the age text keep their previous
				// values.
				builder.setNegativeButton(R.string.Cancel,null);
				builder.show();

			}
		});

		LinearLayout genderidlookLayout = (LinearLayout) rootView.findViewById(R.id.genderidlookLayout);
		// The preference pickers work like the profile ones but write into the "look" TextViews;
		// the gender-identity, relationship, orientation and ethnicity pickers reuse the same
		// menus as their profile counterparts, while gender uses its own genderlookmenu.
		genderidlookLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), genderidlook);
				pop.inflate(R.menu.genderidmenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						genderidlook.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		LinearLayout genderlookLayout = (LinearLayout) rootView.findViewById(R.id.genderlookLayout);
		genderlookLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), genderlook);
				pop.inflate(R.menu.genderlookmenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						genderlook.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		LinearLayout relationshiplookLayout = (LinearLayout) rootView.findViewById(R.id.relationshiplookLayout);
		relationshiplookLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), relationshiplook);
				pop.inflate(R.menu.relationshipmenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						relationshiplook.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		LinearLayout orientationlookLayout = (LinearLayout) rootView.findViewById(R.id.orientationlookLayout);
		orientationlookLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), orientationlook);
				pop.inflate(R.menu.orientationmenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						orientationlook.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		LinearLayout ethnicitylookLayout = (LinearLayout) rootView.findViewById(R.id.ethnicitylookLayout);
		ethnicitylookLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupMenu pop = new PopupMenu(getActivity(), ethnicitylook);
				pop.inflate(R.menu.ethnicitymenu);
				pop.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						String str = (String) arg0.getTitle();

						ethnicitylook.setText(str);
						checkFab();
						return true;
					}
				});
				pop.show();
			}
		});

		((MainActivity) getActivity()).getFab().setOnClickListener(
				new OnClickListener() {

					// The activity's shared floating button is given this fragment's save action
					// each time the view is created; checkFab controls when the button is visible.
					@Override
					public void onClick(View arg0) {
						saveDifferences();
					}
				});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// SCROLL with ENTER_ALWAYS lets the toolbar scroll off with the content and reappear on
		// any upward scroll.
		LayoutParams params = (LayoutParams) toolbar.getLayoutParams();
		params.setScrollFlags(LayoutParams.SCROLL_FLAG_SCROLL
				| LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		toolbar.setLayoutParams(params);
	}

	/**
	 * Profile values as shown after loading (already translated); a null means the profile had no
	 * value for that field.
	 */
	String birth, ethnicityTextDefault, realtionshipTextDefault,
			orientationTextDefault, genderidTextDefault, genTextDefault;

	/**
	 * Currently chosen age range, always with leftA no greater than rightA once set by the dialog.
	 */
	int leftA = 0, rightA = 0;

	/**
	 * Three flags decide the work: saveonServer for gender and birthday, saveonServerMeta for the
	 * four metadata fields, saveonLocally for the search preferences. Each profile field counts as
	 * changed when it differs from its loaded value or, when none was loaded, when it no longer
	 * reads NoAnswer.
	 */
	public void saveDifferences() {
		// Marked before any comparison, so the filter counts as saved even when nothing differs.
		Application.setFilterSaved(true);
		boolean saveonServer = false;
		boolean saveonServerMeta = false;
		boolean saveonLocally = false;
		if (genTextDefault != null
				&& !genTextDefault.equals(gender.getText().toString()))
			saveonServer = true;
		else if (genTextDefault == null && !gender.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServer = true;

		if (ethnicityTextDefault != null && !ethnicityTextDefault.equals(ethnicity.getText().toString()))
			saveonServerMeta = true;
		else if (ethnicityTextDefault == null
				&& !ethnicity.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServerMeta = true;

		if (genderidTextDefault != null
				&& !genderidTextDefault.equals(genderid.getText().toString()))
			saveonServerMeta = true;
		else if (genderidTextDefault == null
				&& !genderid.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServerMeta = true;

		if (realtionshipTextDefault != null
				&& !realtionshipTextDefault.equals(realtionship.getText()
						.toString()))
			saveonServerMeta = true;
		else if (realtionshipTextDefault == null
				&& !realtionship.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServerMeta = true;

		if (orientationTextDefault != null
				&& !orientationTextDefault.equals(orientation.getText()
						.toString()))
			saveonServerMeta = true;
		else if (orientationTextDefault == null
				&& !orientation.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServerMeta = true;

		// parseInt on the stored strings throws if they are not plain integers, which would stop
		// the save before anything is written.
		if (leftA != Integer.parseInt(Application.getFavoriteMinAge())
				|| rightA != Integer.parseInt(Application.getFavoriteMaxAge()))
			saveonLocally = true;

		if (!Application.translateId(Application.getFavoriteEthnicity()).equals(
				ethnicitylook.getText().toString()))
			saveonLocally = true;

		if (!Application.translateId(Application.getFavoriteGenderId()).equals(
				genderidlook.getText().toString()))
			saveonLocally = true;

		if (!Application.translateId(Application.getFavoriteOrientation())
				.equals(orientationlook.getText().toString()))
			saveonLocally = true;

		if (!Application.translateId(Application.getFavoriteRelationship())
				.equals(relationshiplook.getText().toString()))
			saveonLocally = true;

		if (!Application.translateId(Application.getFavoriteGender()).equals(
				genderlook.getText().toString()))
			saveonLocally = true;

		// When any single preference differs, all seven are written together, using the texts
		// exactly as displayed, and the activity's slide menu is refreshed.
		if (saveonLocally) {
			Application.setFavoriteMinAge(leftA);
			Application.setFavoriteMaxAge(rightA);
			Application.setFavoriteRelationship(relationshiplook.getText()
					.toString());
			Application.setFavoriteOrientation(orientationlook.getText()
					.toString());
			Application.setFavoriteEthnicity(ethnicitylook.getText().toString());
			Application.setFavoriteGenderId(genderidlook.getText().toString());
			Application.setFavoriteGender(genderlook.getText().toString());

			((MainActivity) getActivity()).refreshSlideMenu();
		}
		// Same birthday check as in checkFab: with a loaded birthday, the displayed date is parsed
		// back and compared part by part; with none loaded, any displayed date other than NoAnswer
		// counts as a change.
		String b = birthday.getText().toString();
		if (!b.equals(getActivity().getResources().getString(R.string.NoAnswer))) {

			if (birth != null) {
				int year = 0;
				int month = 0;
				int day = 0;

				// Example: US text "04/17/1990" gives year 1990, day 17 and month 3, the same
				// zero-based month the stored "1990-04-17" yields, so an unchanged date compares
				// equal.
				year = Integer.parseInt(b.substring(6, 10));
				if (country == null || country.toLowerCase().equals("us")) {
					day = Integer.parseInt(b.substring(3, 5));
					month = Integer.parseInt(b.substring(0, 2)) - 1;
				} else {
					day = Integer.parseInt(b.substring(0, 2));
					month = Integer.parseInt(b.substring(3, 5)) - 1;
				}

				int mYear = Integer.parseInt(birth.substring(0, 4));
				int mMonth = Integer.parseInt(birth.substring(5, 7)) - 1;
				int mDay = Integer.parseInt(birth.substring(8, 10));
				if (mDay != day || mYear != year || mMonth != month)
					saveonServer = true;

			} else {
				saveonServer = true;
			}
		}

		((MainActivity) getActivity()).edit = 0;

		// Each request that is sent adds one to the activity's edit counter, which was reset to
		// zero just above.
		if (saveonServer) {

			int year = 0;
			int month = 0;
			int day = 0;
			b = birthday.getText().toString();
			if (!b.equals(getActivity().getResources().getString(R.string.NoAnswer))) {

				// Unlike the comparison above, the month is not reduced by 1 here, so "04/17/1990"
				// sends month 4, day 17 and year 1990.
				year = Integer.parseInt(b.substring(6, 10));
				if (country == null || country.toLowerCase().equals("us")) {
					day = Integer.parseInt(b.substring(3, 5));
					month = Integer.parseInt(b.substring(0, 2));
				} else {
					day = Integer.parseInt(b.substring(0, 2));
					month = Integer.parseInt(b.substring(3, 5));
				}

			}

			// Day, month or year left at 0 (NoAnswer birthday) is sent as an empty parameter, and
			// the description parameter is added only when Application holds one. Alias and
			// description go through prepareText; gender is mapped back with translation type 0.
			String httpget = "https://odp.sample.example/odp-editprofile.jsp;jsessionid="
					+ Application.getJSessionId()
					+ "?cmd=ODPUpdateProfile&cx-profile-id="
					+ Application.getMyId()
					+ "&cx-profile-alias="
					+ Application.prepareText(Application.getMyName())
					+ "&cx-profile-gender="
					+ Application.translateBack(gender.getText().toString(), 0)
					+ "&cx-profile-bd-day="
					+ (day != 0 ? day : "")
					+ "&cx-profile-bd-month="
					+ (month != 0 ? month : "")
					+ "&cx-profile-bd-year="
					+ (year != 0 ? year : "")
					+ (Application.getMyDesc() != null ? "&cx-profile-description="
							+ Application.prepareText(Application.getMyDesc()) : "");

			((MainActivity) getActivity()).getCallback().makeCall(httpget,
					false, Application.CALL_TYPE_EDITPROFILE);
			((MainActivity) getActivity()).edit++;
		}

		// All four metadata values are sent together even when only one changed, each mapped back
		// from its displayed text with its own translation type.
		if (saveonServerMeta) {
			String httpget = "https://odp.sample.example/odp-setprofilemetadata.jsp;jsessionid="
					+ Application.getJSessionId()
					+ "?cmd=ODPUpdateProfileMetadatas&cx-profile-id="
					+ Application.getMyId()
					+ "&cx_profile_dating_public_marital_status="
					+ Application.translateBack((realtionship.getText()
							.toString()), Application.TRANSLATION_TYPE_RELATIONSHIP)
					+ "&cx_profile_orientation="
					+ Application.translateBack((orientation.getText()
							.toString()), Application.TRANSLATION_TYPE_DATING)
					+ "&cx_profile_ethnicity="
					+ Application.translateBack((ethnicity.getText()
							.toString()), Application.TRANSLATION_TYPE_ETHNICITY)
					+ "&cx_profile_gender_id="
					+ Application.translateBack((genderid.getText()
							.toString()), Application.TRANSLATION_TYPE_GENDERID);
	
			((MainActivity) getActivity()).getCallback().makeCall(httpget,
					false, Application.CALL_TYPE_EDITMETA);
			((MainActivity) getActivity()).edit++;
		}

		((MainActivity) getActivity()).getFab().hide();
		
		((MainActivity) getActivity()).handler.postDelayed(new Runnable() {
			
			// Runs 300 ms after the button is hidden, on MainActivity's handler. getActivity() is
			// read again at that point; when the user has already left this screen, there is
			// nothing to go back from.
			@Override
			public void run() {
				if (!isAdded())
					return;
				((MainActivity) getActivity()).onBackPressed();
				// The message is attached to the activity's coordinator view and coloured from a
				// string resource parsed as a colour.
				Snackbar s = Snackbar.make(((MainActivity) getActivity()).findViewById(R.id.coordinator), R.string.profileEditing, Snackbar.LENGTH_SHORT);
				s.getView().setBackgroundColor(Color.parseColor(""+getResources().getString(R.string.redpandoraString)));
				s.show();
			}
		}, 300);

	}

	/**
	 * Builds the chosen date with hour and minute set to 0 and formats it the same way as
	 * onCreateView, for example 5 March 2001 as "03/05/2001" (US or unknown country) or
	 * "05/03/2001"; checkFab then compares it with the loaded birthday.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int yearS, int monthOfYear,
				int dayOfMonth) {

			Calendar mycal = Calendar.getInstance();
			mycal.set(Calendar.HOUR_OF_DAY, 0);
			mycal.set(Calendar.MINUTE, 0);
			mycal.set(Calendar.YEAR, yearS);
			mycal.set(Calendar.MONTH, monthOfYear);
			mycal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			if (country == null || country.toLowerCase().equals("us"))
				formatter = new SimpleDateFormat("MM/dd/yyyy");

			String dateString = formatter.format(mycal.getTime());
			birthday.setText(dateString);
			checkFab();

		}
	};
	/**
	 * Initial values for the date picker, set once in onCreateView from the stored birthday or
	 * today; month is zero-based as Calendar expects.
	 */
	int day = 0, month = 0, year = 0;

	/**
	 * Runs the same comparisons as saveDifferences, without saving, after every picker change.
	 */
	public void checkFab() {
		boolean saveonServer = false;
		boolean saveonServerMeta = false;
		boolean saveonLocal = false;
		if (genTextDefault != null
				&& !genTextDefault.equals(gender.getText().toString()))
			saveonServer = true;
		else if (genTextDefault == null && !gender.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServer = true;

		if (ethnicityTextDefault != null && !ethnicityTextDefault.equals(ethnicity.getText().toString()))
			saveonServerMeta = true;
		else if (ethnicityTextDefault == null
				&& !ethnicity.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServerMeta = true;

		if (genderidTextDefault != null
				&& !genderidTextDefault.equals(genderid.getText().toString()))
			saveonServerMeta = true;
		else if (genderidTextDefault == null
				&& !genderid.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServerMeta = true;

		if (realtionshipTextDefault != null
				&& !realtionshipTextDefault.equals(realtionship.getText()
						.toString()))
			saveonServerMeta = true;
		else if (realtionshipTextDefault == null
				&& !realtionship.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServerMeta = true;

		if (orientationTextDefault != null
				&& !orientationTextDefault.equals(orientation.getText()
						.toString()))
			saveonServerMeta = true;
		else if (orientationTextDefault == null
				&& !orientation.getText().toString().equals(getActivity().getResources().getString(R.string.NoAnswer)))
			saveonServerMeta = true;

		if (leftA != Integer.parseInt(Application.getFavoriteMinAge())
				|| rightA != Integer.parseInt(Application.getFavoriteMaxAge()))
			saveonLocal = true;

		if (!Application.translateId(Application.getFavoriteEthnicity()).equals(
				ethnicitylook.getText().toString()))
			saveonLocal = true;

		if (!Application.translateId(Application.getFavoriteGenderId()).equals(
				genderidlook.getText().toString()))
			saveonLocal = true;

		if (!Application.translateId(Application.getFavoriteOrientation())
				.equals(orientationlook.getText().toString()))
			saveonLocal = true;

		if (!Application.translateId(Application.getFavoriteRelationship())
				.equals(relationshiplook.getText().toString()))
			saveonLocal = true;

		if (!Application.translateId(Application.getFavoriteGender()).equals(
				genderlook.getText().toString()))
			saveonLocal = true;

		String b = birthday.getText().toString();
		if (!b.equals(getActivity().getResources().getString(R.string.NoAnswer))) {

			if (birth != null) {
				int year = 0;
				int month = 0;
				int day = 0;

				year = Integer.parseInt(b.substring(6, 10));
				if (country == null || country.toLowerCase().equals("us")) {
					day = Integer.parseInt(b.substring(3, 5));
					month = Integer.parseInt(b.substring(0, 2)) - 1;
				} else {
					day = Integer.parseInt(b.substring(0, 2));
					month = Integer.parseInt(b.substring(3, 5)) - 1;
				}

				int mYear = Integer.parseInt(birth.substring(0, 4));
				int mMonth = Integer.parseInt(birth.substring(5, 7)) - 1;
				int mDay = Integer.parseInt(birth.substring(8, 10));
				if (mDay != day || mYear != year || mMonth != month)
					saveonServer = true;

			} else {
				saveonServer = true;
			}
		}

		// Show and hide are called only when the visibility actually has to change: shown while
		// any difference exists, hidden once every field matches its loaded value again.
		if ((saveonLocal || saveonServer || saveonServerMeta)
				&& !((MainActivity) getActivity()).getFab().isShown()) {
			((MainActivity) getActivity()).getFab().show();
		} else if (!saveonLocal && !saveonServer && !saveonServerMeta
				&& ((MainActivity) getActivity()).getFab().isShown()) {
			((MainActivity) getActivity()).getFab().hide();
		}

	}

}
