/*
 * Shows one member's profile: a square header image, age, description and a few detail rows, plus
 * message, skip and kiss buttons and a menu for report, block and unblock. When profile has not
 * been set, onCreate reads id, alias, age and image url from the launching intent, draws what it
 * can and asks the service for the full profile; otherwise it fills the screen from profile and
 * calls openDetails directly. Server replies arrive in onDataReceived, which routes by call type:
 * a profile reply stores the data and runs openDetails, and block or unblock replies swap the
 * visible menu item. Skip, kiss and the default menu path return RESULT_OK to the caller and close
 * the screen.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.Vector;

public class PeekActivity extends AzaParseReceiverAct 
{
	/**
	 * Member id taken from the launching intent; the report subject and the block and unblock URLs
	 * are built from it.
	 */
	String id;
	Handler handler = new Handler();
	

	/**
	 * Alias shown as the toolbar title.
	 */
	private CharSequence mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		ActivityName="ProfileView";
		
		
		// Window features must be requested before setContentView adds content, or Android throws;
		// content transitions are what the shared-element image animation below relies on.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.peekact);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar );
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setIcon(R.drawable.kiss);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		CollapsingToolbarLayout collapsing_toolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		collapsing_toolbar.setBackgroundColor(getResources().getColor(R.color.redpandora));
		collapsing_toolbar.setStatusBarScrimColor(getResources().getColor(R.color.redpandora));
		collapsing_toolbar.setContentScrimColor(getResources().getColor(R.color.redpandora));
		
		ImageView profileimage = (ImageView) findViewById(R.id.profileimage);
		
		if(profile==null)
		{
			Intent intent = this.getIntent();
			id = intent.getStringExtra("id");
			String alias = intent.getStringExtra("alias");
			String age = intent.getStringExtra("age");
			String url = intent.getStringExtra("url");
			
			TextView ageValue = (TextView) findViewById(R.id.ageValue);
			ageValue.setText(age);
			
			mTitle = alias;
			getSupportActionBar().setTitle(mTitle);
			
			// The display width is used for both sides, so the header is square: on a 1080 px wide
			// screen the image is cropped to 1080x1080, and onlyScaleDown keeps a smaller source
			// from being enlarged.
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			
			// The click listener below reads the image url back from this tag.
			profileimage.setTag(url);
			
			
			Picasso.with(PeekActivity.this)
			.load(url)
			.resize(width, width)
			.onlyScaleDown()
			.centerCrop()
	        .into(profileimage);
			
			
			// Builds the {id, alias, url} tag read by the message button.
			findViewById(R.id.msgBtn).setTag(new String[]{id,alias,url});
			
			
			// The session id travels as a path parameter and the profile id as a query parameter;
			// the reply comes back to onDataReceived with CALL_TYPE_FULLPROFILE.
			String httpget = "https://odp.service.example/odp-profile.jsp;jsessionid="+ Application.getJSessionId() +"?cx-profile-id="+id;
			
			
			// The callback is created once and reused by the block and unblock calls.
			if(callBack==null) callBack = new AsyncCallback(this);				
			callBack.makeCall(httpget, false, Application.CALL_TYPE_FULLPROFILE);
		}
		else
		{
			mTitle = profile.getDataString("alias");
			getSupportActionBar().setTitle(mTitle);
			
			
			// Takes the first preview entry only; elementAt(0) throws if the preview list is
			// empty.
			XmlObject preview = profile.getDataClass("preview").elementAt(0);
			
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			
			
			profileimage.setTag(preview.getDataString("url"));
			
			Picasso.with(this)
			.load(preview.getDataString("url"))
			.resize(width, width)
			.onlyScaleDown()
			.centerCrop()
	        .into(profileimage);
			
			
			// Uses the same {id, alias, url} tag format as the intent branch.
			findViewById(R.id.msgBtn).setTag(new String[]{profile.getDataString("id"),profile.getDataString("alias"),preview.getDataString("url")});
			
			
			// Profile data is already present here, so the detail rows are filled at once instead
			// of waiting for a reply.
			openDetails();
			
		}
		
		profileimage.setOnClickListener(new View.OnClickListener()
		{
			@Override
	        public void onClick(final View v) 
	        {
	        	String url = (String)v.getTag();
	        	
	        	// The shared element name "picture" has to match the transition name used by the
	        	// full-page screen for the image to animate between the two.
	        	ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(PeekActivity.this, new Pair<View, String>(v, "picture"));
	        	
	        	Intent intent = new Intent(PeekActivity.this, FullPageImageActivity.class);
	        	
	        	intent.putExtra("url", url);
	        	
	        	// Hands over the drawable already on screen through the static Application.temp
	        	// alongside the url extra.
	        	Application.temp = ((ImageView)v).getDrawable();
	        
				ActivityCompat.startActivityForResult(PeekActivity.this, intent, 1000, options.toBundle());
	        }
	    });
		
		findViewById(R.id.msgBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
	        public void onClick(final View v) 
	        {
	        	FlurryAgent.logEvent("ProfileOne2One");
	        	
	        	// Tag format: {id, alias, url}
	         	String aliasAndUrl[] = (String[]) v.getTag();
	         		
	         	// Indexes follow the tag built in onCreate: 0 is the id, 1 the alias and 2 the
	         	// image url.
	         	String id = aliasAndUrl[0];
	         	String alias = aliasAndUrl[1];
	         	
	         	// The scale-up starts from the button's centre with the button's own size; for a
	         	// 200x80 button the animation begins at (100, 40) relative to it.
	         	ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getWidth()/2, v.getHeight()/2, v.getWidth(), v.getHeight());
	         	
	         	Intent intent = new Intent(PeekActivity.this, One2OneActivity.class);
	         	
	         	intent.putExtra("id", id);
	         	intent.putExtra("name", alias);
	         	intent.putExtra("url", aliasAndUrl[2]);
	         	
	         	ActivityCompat.startActivityForResult(PeekActivity.this, intent, 1000, options.toBundle());
	        	
	        }
	    });
		
		
		findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
	        public void onClick(final View v) 
	        {
	        	
            	// The caller learns which button was pressed from the boolean extra: "Skip" here,
            	// "Kiss" for the kiss button.
            	Intent resultIntent = new Intent();
            	resultIntent.putExtra("Skip", true);
            	setResult(Activity.RESULT_OK, resultIntent);
            	
            	// finishAfterTransition exists only from Lollipop on and plays the reverse
            	// transition; older devices simply finish.
            	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        		{
	            	finishAfterTransition();
	            }
	            else
	            {
	            	finish();
	            }
	        }
	    });	
		
		
		findViewById(R.id.kissBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
	        public void onClick(final View v) 
	        {        	
	        	Intent resultIntent = new Intent();
	        	resultIntent.putExtra("Kiss", true);
	        	setResult(Activity.RESULT_OK, resultIntent);
	        	
	        	
	        	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        		{
	            	finishAfterTransition();
	            }
	            else
	            {
	            	finish();
	            }
	        }
	    });	
			
	}

	Menu menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.peekmenu, menu);
	    
	    MenuItem block = menu.findItem(R.id.menublock);
	    // Starts in the not-blocked state; only a successful block or unblock reply swaps the two
	    // items.
	    block.setVisible(true);
	    
	    MenuItem unblock = menu.findItem(R.id.menuunblock);
	    unblock.setVisible(false);
	    
	    // Kept so onDataReceived can swap the block and unblock items; the menu has to exist
	    // before a block or unblock reply arrives.
	    this.menu=menu;
	    
	    
	    
	    return super.onCreateOptionsMenu(menu);
	}
	

	/**
	 * Fills the description, age, gender, country and metadata rows from profile, hiding each row
	 * whose value is absent.
	 */
	private void openDetails()
	{
		// This is reached both from onCreate and from the profile reply, so it returns when no
		// profile has been loaded.
		if(profile==null) return;
	
		TextView description = (TextView) findViewById(R.id.description);
		String desc = profile.getDataString("description");
		// A null or empty description hides the text view instead of leaving a blank gap.
		if(desc!=null && !desc.isEmpty())
		{
			description.setText(profile.getDataString("description"));
		}
		else
		{
			description.setVisibility(View.GONE);
		}
		
		// Age from the profile overwrites the age taken from the intent; when absent, the whole
		// age row is hidden.
		if(profile.hasDataString("age"))
		{
			TextView ageValue = (TextView) findViewById(R.id.ageValue);
			ageValue.setText(profile.getDataString("age"));
		}
			
		else
		{
			LinearLayout ageLayout = (LinearLayout) findViewById(R.id.ageLayout);
			ageLayout.setVisibility(View.GONE);
		}
		
		
		if(profile.hasDataString("gender"))
		{
			TextView genderValue = (TextView) findViewById(R.id.genderValue);	
			LinearLayout genderLayout = (LinearLayout) findViewById(R.id.genderLayout);
			genderLayout.setVisibility(View.VISIBLE);
			
			genderValue.setText(profile.getDataString("gender"));
		}
		else
		{
			LinearLayout genderLayout = (LinearLayout) findViewById(R.id.genderLayout);
			genderLayout.setVisibility(View.GONE);
		}
		
		
		
		// Country follows the same show-or-hide pattern as gender, keyed by "country|name".
		if(profile.hasDataString("country|name"))
		{
			TextView countryValue = (TextView) findViewById(R.id.countryValue);
			
			LinearLayout countryLayout = (LinearLayout) findViewById(R.id.countryLayout);
			countryLayout.setVisibility(View.VISIBLE);
			
			countryValue.setText(profile.getDataString("country|name"));
		}
			
		else
		{
			LinearLayout countryLayout = (LinearLayout) findViewById(R.id.countryLayout);
			countryLayout.setVisibility(View.GONE);
		}
		
			
			
		// Metadata entries are matched by their id attribute; only the three ids below change the
		// screen and all others are skipped.
		Vector<XmlObject> vec = profile.getDataClassSearchTree("metadata");
		
		if(vec!=null && !vec.isEmpty())
		{
			for(XmlObject o : vec)
			{
				String att = o.getAttrib("id");
				
				if(att!=null && att.equals("cx_profile_ethnicity"))
				{
					String val = o.getDataString("value");
					
					LinearLayout ethinicityLayout = (LinearLayout) findViewById(R.id.ethinicityLayout);
					ethinicityLayout.setVisibility(View.VISIBLE);
					
					TextView ethinicityValue = (TextView) findViewById(R.id.ethinicityValue);
					
					// The raw value is turned into display text; if that text equals the NoAnswer
					// string the row just made visible is hidden again and the loop moves on.
					String s = Application.translateId(val);
					if(getResources().getString(R.string.NoAnswer).equals(s))
					{
						ethinicityLayout.setVisibility(View.GONE);
						continue;
					}
					
					ethinicityValue.setText(s);
					
				}
				else if(att!=null && att.equals("cx_profile_gender_id"))
				{
					String val = o.getDataString("value");
					
					LinearLayout genderIdLayout = (LinearLayout) findViewById(R.id.genderIdLayout);
					genderIdLayout.setVisibility(View.VISIBLE);
					
					TextView genderIdValue = (TextView) findViewById(R.id.genderIdValue);
					// Same translate-then-hide rule as the ethnicity row.
					String s = Application.translateId(val);
					
					if(getResources().getString(R.string.NoAnswer).equals(s))
					{
						genderIdLayout.setVisibility(View.GONE);
						continue;
					}
					
					genderIdValue.setText(s);
				}
				else if(att!=null && att.equals("cx_profile_dating_public_marital_status"))
				{
					String val = o.getDataString("value");
					
					LinearLayout relationLayout = (LinearLayout) findViewById(R.id.relationLayout);
					relationLayout.setVisibility(View.VISIBLE);
					
					TextView relationValue = (TextView) findViewById(R.id.relationValue);
					// Same translate-then-hide rule for relationship status.
					String s = Application.translateId(val);
					
					if(getResources().getString(R.string.NoAnswer).equals(s))
					{
						relationLayout.setVisibility(View.GONE);
						continue;
					}
					
					relationValue.setText(s);
				}
			}
		}
	}
	
	XmlObject profile;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle presses on the action bar items
	    switch (item.getItemId()) 
	    {
	    	case R.id.menureport:
	    		
	    		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
	    		emailIntent.setData(Uri.parse("mailto:report@mail.example"));
	    		
	    		String str = this.getResources().getString(R.string.ReportUser);
	    		
	    		// The "**val**" placeholder in the ReportUser string is replaced by the member id;
	    		// String.replace throws if id is null.
	    		str = str.replace("**val**", id);
	    		
	    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, str);
	    		
	    		// Lets the user pick a mail app, using the subject text as the chooser title.
	    		startActivity(Intent.createChooser(emailIntent, str));
	    		
	    		return true;
	    		
	    	case R.id.menublock:
	    					    		
	    		AlertDialog.Builder builder = new AlertDialog.Builder(PeekActivity.this);
	    		
	    		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Block and unblock use the same endpoint and differ only in cmd and in
						// call type, CALL_TYPE_BLOCKUSER here and CALL_TYPE_UNBLOCKUSER below.
						String httpget = "https://odp.service.example/odp-addprofileblock.jsp;jsessionid="+ Application.getJSessionId() +"?cx-m-target-id="+id+"&cmd=ODPAddBlock";
		
						if(callBack==null) callBack = new AsyncCallback(PeekActivity.this);				
						callBack.makeCall(httpget, false, Application.CALL_TYPE_BLOCKUSER);
					
						// Only closes the dialog; the block result is applied later when the reply
						// reaches onDataReceived.
						dialog.cancel();
					}
				});
	    		
	    		builder.setNegativeButton(R.string.Cancel, null);
	    				    		
	    		builder.setMessage(R.string.BlockMsg);
	    		builder.show();
	    		
	    		return true;
	    		
	    	case R.id.menuunblock:
	    	    		
	    		AlertDialog.Builder builder1 = new AlertDialog.Builder(PeekActivity.this);
	    		
	    		builder1.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Unlike the block call, this reply is routed as CALL_TYPE_UNBLOCKUSER,
						// which shows the block item again.
						String httpget = "https://odp.service.example/odp-addprofileblock.jsp;jsessionid="+ Application.getJSessionId() +"?cx-m-target-id="+id+"&cmd=ODPDeleteBlock";
						
						if(callBack==null) callBack = new AsyncCallback(PeekActivity.this);				
						callBack.makeCall(httpget, false, Application.CALL_TYPE_UNBLOCKUSER);
						
						dialog.cancel();
					}
				});
	    		
	    		builder1.setNegativeButton(R.string.Cancel, null);
	    		
	    		builder1.setMessage(R.string.UnBlockMsg);
	    		builder1.show();
	    		
	    		return true;
	    	// Any other item, including the up arrow enabled in onCreate, returns RESULT_OK with
	    	// no extra, so the caller sees neither "Skip" nor "Kiss".
	    	default:
	    		Intent resultIntent = new Intent();
	    	    setResult(Activity.RESULT_OK, resultIntent);
	    	    
	    	    
	    	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        		{
	    	    	finishAfterTransition();
	    	    }
	    	    else
	    	    {
	    	    	finish();
	    	    }
	    	    
	    	    
				return super.onOptionsItemSelected(item);
	    }
	}
	
	
	/**
	 * The type values are the call types passed to makeCall: CALL_TYPE_FULLPROFILE for profile
	 * load, CALL_TYPE_BLOCKUSER for block, CALL_TYPE_UNBLOCKUSER for unblock. A null data means
	 * the call returned nothing, so no UI change is made.
	 */
	@Override
	public void onDataReceived(XmlObject data, int type, String call, boolean forced, int code) 
	{
		
		if(type==Application.CALL_TYPE_FULLPROFILE)
		{	
			// Stored even when data is null, so an empty reply leaves profile null and openDetails
			// is not run.
			profile = data;
			if(data!=null)
			{	
				openDetails();
			}
			
		}
		else if(type==Application.CALL_TYPE_BLOCKUSER)
		{
			if(data!=null)
			{
				Snackbar s = Snackbar.make(findViewById(R.id.coordinator), R.string.userBlocked, Snackbar.LENGTH_SHORT);
				// The background colour is parsed from a string resource; Color.parseColor throws
				// if that string is not a valid colour.
				s.getView().setBackgroundColor(Color.parseColor(""+getResources().getString(R.string.redpandoraString)));
				s.show();
				
				// After a successful block only unblock is offered, the reverse of the state set
				// in onCreateOptionsMenu.
				MenuItem block = menu.findItem(R.id.menublock);
			    block.setVisible(false);
			    
			    MenuItem unblock = menu.findItem(R.id.menuunblock);
			    unblock.setVisible(true);
			}
		}		
		else if(type==Application.CALL_TYPE_UNBLOCKUSER)
		{
			if(data!=null)
			{
				Snackbar s = Snackbar.make(findViewById(R.id.coordinator), R.string.userUnBlocked, Snackbar.LENGTH_SHORT);
				s.getView().setBackgroundColor(Color.parseColor(""+getResources().getString(R.string.redpandoraString)));
				s.show();
				
				// A successful unblock restores the initial menu state: block visible, unblock
				// hidden.
				MenuItem block = menu.findItem(R.id.menublock);
			    block.setVisible(true);
			    
			    MenuItem unblock = menu.findItem(R.id.menuunblock);
			    unblock.setVisible(false);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Writes the member id under "id" before the superclass saves the rest of the state.
		savedInstanceState.putString("id", id);
		super.onSaveInstanceState(savedInstanceState);
	}
	
}
