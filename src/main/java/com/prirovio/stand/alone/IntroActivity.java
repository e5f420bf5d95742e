/*
 * Runs the intro screen: a three-page fading image pager with a caption for each page, plus
 * buttons that sign the user in by password, as a guest, or through Facebook. Each sign-in path
 * sends a request through the lazily created callBack, shows a loading overlay that absorbs taps,
 * and lets onDataReceived continue the chain. A registration reply triggers a login. A successful
 * login either posts the Facebook profile data held in saveBundle, whose reply is handled like a
 * login, or requests the full profile. The full-profile reply is stored, and the screen hands over
 * to MainActivity and closes.
 */
package com.prirovio.stand.alone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.PageTransformer;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.parse.ParsePush;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Vector;

public class IntroActivity extends AzaParseReceiverAct{
	
	/**
	 * Drawables for the pager pages. Its length sets the page count, and titles is read at the
	 * same index, so both arrays must keep the same length and order.
	 */
	int[] list = {R.drawable.celsurprise, R.drawable.celfunny, R.drawable.celkiss};
	int[] titles = {R.string.Intro1, R.string.Intro2, R.string.Intro3};
	
	/**
	 * Facebook profile fields (day, month, year, gender, fid) waiting to be sent once login
	 * succeeds. It is null on every other path, and onDataReceived uses its non-null state to
	 * choose a profile update over the full-profile fetch.
	 */
	Bundle saveBundle;
	/**
	 * Alias from the registration reply, reused as the profile alias in the later update request.
	 */
	String name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Also used as the analytics event name for the first page.
		ActivityName = "IntroPrivate";
		
		setContentView(R.layout.intropage);
		
		ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setPageTransformer(false, new PageTransformer() {
			   @Override
			   public void transformPage(View view, float position) {
				   
				    // Both branches apply the same formula, so alpha is 1 at the centre, 0.5 a
				    // quarter page away and 0 half a page away. The old page has faded out before
				    // the new one is halfway in.
				    if(position>=0 && position>=-0.5f) { 
				    	view.setAlpha((0.5f - Math.abs(position))*2f);
				    }
				    else if(position<=0 && position<=0.5f) {
				    	view.setAlpha((0.5f - Math.abs(position))*2f);
				    }

				    // Pages one or more widths away, and the centred page, are shifted by width
				    // times position; at 0 there is no shift.
				    if (position <= -1f || position >= 1f) {
				       view.setTranslationX(view.getWidth() * position);
				    }
				    else if (position == 0f) {
				       view.setTranslationX(view.getWidth() * position);
				    }
				    else {
				    	// For a page partly on screen, the shift cancels the pager's own scroll.
				    	// At position 0.5, for example, it moves back half a width, so pages stay
				    	// in place and only cross-fade.
				    	view.setTranslationX(view.getWidth() * -position);
				    }
			   } 
		});
		ViewPagerAdapter adapter = new ViewPagerAdapter();
		mViewPager.setAdapter(adapter);
		
		CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.titles);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				TextView title = (TextView)findViewById(R.id.title);
				// The caption comes from titles at the selected index. Each page also logs its own
				// analytics event, and every page past 1 is logged as IntroShare.
				title.setText(titles[position]);
				
				if (position==0)FlurryAgent.logEvent(ActivityName);
				else if (position==1)FlurryAgent.logEvent("IntroStore");
				else FlurryAgent.logEvent("IntroShare");
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// Opens the web page in whatever app handles ACTION_VIEW.
		final TextView terms = (TextView)findViewById(R.id.terms);
		terms.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {					
				String url = "http://www.app-site.example/settings.html#second";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);	
			}
		});
		
		final TextView policy = (TextView)findViewById(R.id.policy);
		policy.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				String url = "http://www.app-site.example/settings.html#second";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);							
			}
		});
		
		TextView login = (TextView)findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

		        // Shows a login dialog. The OK button and the keyboard's Done action run the same
		        // sign-in steps, so a change to one usually belongs in both.
		        AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
		        LayoutInflater inflater = getLayoutInflater();
		        final View view = inflater.inflate(R.layout.login, null);
		        builder.setView(view);

		        // Add action buttons
		        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int id) {  
		            	// Clearing saveBundle makes the login reply go straight to the
		            	// full-profile fetch instead of a Facebook profile update.
		            	saveBundle = null;
		            	EditText name = (EditText) view.findViewById(R.id.name);
		            	EditText pass = (EditText) view.findViewById(R.id.pass);
		            	
		            	// Nothing is sent when either field is empty; the dialog just closes.
		            	if (!name.getText().toString().equals("") && !pass.getText().toString().equals("")) {
		            		// callBack is created lazily and reused for every request from this
		            		// screen. Its replies arrive in onDataReceived, told apart by the call
		            		// type.
		            		if (callBack == null) callBack = new AsyncCallback(IntroActivity.this);
		            		
		            		// The password goes in the POST body under the key password, while the
		            		// alias and locale are URL-encoded into the query. Credentials are
		            		// saved before any reply arrives, and onDataReceived clears them if
		            		// login fails.
		            		callBack.makeCallPost("https://api.service.example/odp-login.jsp?emailvalidated=true&alias="+Uri.encode(name.getText().toString())+"&cmd=ODPLogin&localization="+Uri.encode(getResources().getString(R.string.localization)), false, Application.CALL_TYPE_LOGIN, "password", pass.getText().toString());		    				Application.saveCredentials(name.getText().toString(), pass.getText().toString());
		            		
		    				RelativeLayout loading = (RelativeLayout)findViewById(R.id.loading);
		    				loading.setVisibility(View.VISIBLE);
		    				// The empty click listener makes the overlay consume taps, so buttons
		    				// underneath can't start a second request while one is pending.
		    				loading.setOnClickListener(new OnClickListener() {
		    					@Override
		    					public void onClick(View arg0) {}
		    				});
		    				
		    				FlurryAgent.logEvent("EnterLogin");
		    				
		    				//Hide keyboard
		    				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    				imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
		    				
		    				dialog.cancel();
		            	}
		            }
		        });
		        builder.setNegativeButton(R.string.Cancel, null);
		        
		        builder.setCancelable(false);
		        final AlertDialog d = builder.show();
		        
		        EditText pass = (EditText) view.findViewById(R.id.pass);
		        // Lets the Done key on the password field sign in without pressing OK.
		        pass.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		          @Override
		          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;		            
		            // Other actions, and Done with an empty field, return false so the field's
		            // default handling runs.
		            if (actionId == EditorInfo.IME_ACTION_DONE) {		            	            	
		            	saveBundle = null;
		            	EditText name = (EditText) view.findViewById(R.id.name);
		            	EditText pass = (EditText) view.findViewById(R.id.pass);
		            	
		            	if (!name.getText().toString().equals("") && !pass.getText().toString().equals("")) {		            		
		            		if (callBack == null) callBack = new AsyncCallback(IntroActivity.this);
		            		
		            		callBack.makeCallPost("https://api.service.example/odp-login.jsp?emailvalidated=true&alias="+Uri.encode(name.getText().toString())+"&cmd=ODPLogin&localization="+Uri.encode(getResources().getString(R.string.lang)), false, Application.CALL_TYPE_LOGIN, "password", pass.getText().toString());		    				Application.saveCredentials(name.getText().toString(), pass.getText().toString());		    				
		    				// Marks the account as a non-guest one with a non-guest email.
		    				Application.saveGuest(false);
		    				Application.saveGuestEmail(false);
		    				
		    				RelativeLayout loading = (RelativeLayout)findViewById(R.id.loading);
		    				loading.setVisibility(View.VISIBLE);
		    				loading.setOnClickListener(new OnClickListener() {
		    					@Override
		    					public void onClick(View arg0) {}
		    				});
		    				
		    				FlurryAgent.logEvent("EnterLogin");
		    				
		    				//Hide keyboard
		    				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    				imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
		    				
		    				// The dialog is dismissed by hand here because no dialog button was
		    				// pressed.
		    				d.cancel();
		    				return true;
		            	}
		            }
		            return handled;
		          }
		        });
	}
		});
	
		TextView trynow = (TextView)findViewById(R.id.trynow);
		trynow.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
							
				FlurryAgent.logEvent("EnterTryNow");
				
				// Guest sign-up. saveBundle is cleared so the later login reply fetches the full
				// profile.
				saveBundle = null;
				Application.saveGuest(true);
				Application.saveGuestEmail(true);
				
				long r = Application.rnd.nextLong();
				String httpget;
				
				// Country is the region of the device locale, which may be empty.
				httpget = "https://api.service.example/odp-register.jsp?alias=Guest&email=GuestUser_"+r+"@guest.com&msisdn=&country="+getResources().getConfiguration().locale.getCountry()+"&operator=unknown_other&password=temp&cmd=ODPRegister&loc-language="+getResources().getString(R.string.lang);
				
				if (callBack == null) callBack = new AsyncCallback(IntroActivity.this);
				
				// The reply comes back as CALL_TYPE_REGISTER and leads to an automatic login with
				// the returned credentials.
				callBack.makeCall(httpget, false, Application.CALL_TYPE_REGISTER);		    

				RelativeLayout loading = (RelativeLayout)findViewById(R.id.loading);		
				loading.setVisibility(View.VISIBLE);
				loading.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {}
				});
									
			}
		});
		
		ImageView fb = (ImageView)findViewById(R.id.fb);
		fb.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Starts the Facebook login and registers the listener that receives the signed-in
				// user's profile.
				onClickLoginFB();
				setListenerFB(new AzaParseReceiverAct.FBListener() {						
					@Override
					public void getUser(GraphUser user) {
												
						String name = user.getFirstName();
						String newname = "";
						
						String gender = (String) user.getProperty("gender");
						
						// Filling saveBundle here is what makes the later login reply send a
						// profile update with these fields.
						saveBundle = new Bundle();
						
						String birth = user.getBirthday();
						// The birthday is read as MM/DD/YYYY: for 07/04/1990, month is 07, day is
						// 04 and year is 1990. With five to nine characters the year is -1 and is
						// left out.
						if (birth!=null && birth.length()>=5) {
													
							int d = Integer.parseInt(birth.substring(3, 5));
							int m = Integer.parseInt(birth.substring(0, 2));
							int y = (birth.length()>=10)?Integer.parseInt(birth.substring(6,10)):-1;
							
							String dstr = d+"";
							String mstr = m+"";
							
							// parseInt drops leading zeros, so single digits are padded back; for
							// example, 4 becomes 04.
							if (d<10) dstr = "0"+d;
							if (m<10) mstr = "0"+m;
							
					        saveBundle.putString("day", dstr);
					        saveBundle.putString("month", mstr);
					        if (y>=0) saveBundle.putString("year", y+"");
						}
							
						// Country is everything after the first three characters of the locale;
						// for example, en_US gives US.
						String c = ((String) user.getProperty("locale")).substring(3);							
				        
				        saveBundle.putString("gender", gender);
				        saveBundle.putString("fid", user.getId());
				        
					    String LastName = user.getLastName();
					    
					    // The alias is built from the ASCII letters among the first eight
					    // characters of the first name, plus the letters among the first two
					    // characters of the last name, uppercased. For example, Mary-Ann and smith
					    // give MaryAnnSM. Other characters are dropped, not replaced.
					    for (int i=0; i<Math.min(8, name.length()); i++) {
						    if ((name.charAt(i)>='A' && name.charAt(i)<='Z') || (name.charAt(i)>='a' && name.charAt(i)<='z'))
						    	newname+=name.charAt(i);
					    }
			
					    for (int i=0; i<Math.min(2, LastName.length()); i++) {
						    if ((LastName.charAt(i)>='A' && LastName.charAt(i)<='Z') || (LastName.charAt(i)>='a' && LastName.charAt(i)<='z'))
						    	newname+=(LastName.charAt(i)+"").toUpperCase();
					    } 
		        
				        String mail = (String) user.getProperty("email");
				        
				        String n = newname.replaceAll("\\s+","");
				        
				        String httpget = "https://api.service.example/odp-register.jsp?alias="+Uri.encode(n)+"&email="+Uri.encode(mail)+"&msisdn="+"&country="+Uri.encode(c)+"&operator=unknown_other&cmd=ODPRegister&password=temp&loc-language="+getResources().getString(R.string.lang);
				        
				        // Registered as a guest, but with the Facebook email rather than a
				        // generated one.
				        Application.saveGuest(true);
						Application.saveGuestEmail(false);
				        
				        if (callBack == null) callBack = new AsyncCallback(IntroActivity.this);
						callBack.makeCall(httpget, false, Application.CALL_TYPE_REGISTER);		    
	
						RelativeLayout loading = (RelativeLayout)findViewById(R.id.loading);
						loading.setVisibility(View.VISIBLE);
						loading.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {}
						});		

						FlurryAgent.logEvent("EnterFB");
					}
				});
			}
		});
	}
	
	/**
	 * Continues the sign-in chain by reply type. REGISTER leads to LOGIN. A successful LOGIN or
	 * UPDATEPROFILE leads to UPDATEPROFILE while saveBundle holds Facebook data, and otherwise to
	 * LOGINFULL. LOGINFULL opens MainActivity. Null data is treated as failure and offers a
	 * reconnect through showReconnect.
	 */
	@Override
	public void onDataReceived(XmlObject data, int type, String call, boolean force, int id) {
		
		if (type==Application.CALL_TYPE_REGISTER) {
			if (data!=null) {
				// Application.check decides whether the reply is a success. On failure, the guest
				// flags and saved credentials are reset so no partial sign-in is kept.
				if (Application.check(data)) {
					//Get credentials from response
					name = data.getDataString("alias");
					String pass = data.getDataString("password");
										
					//Save credentials-Login
					if (callBack == null) callBack = new AsyncCallback(IntroActivity.this);
					
					callBack.makeCallPost("https://api.service.example/odp-login.jsp?emailvalidated=true&alias="+Uri.encode(name)+"&cmd=ODPLogin&localization="+getResources().getString(R.string.lang), false, Application.CALL_TYPE_LOGIN, "password", pass);		    
					
					
					Application.saveCredentials(name, pass);
					
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
			        builder.setPositiveButton(R.string.Ok, null);
			        builder.setTitle(R.string.Warning);
			        builder.setMessage(R.string.RegistrationFailed);
			        builder.show();							
					
			        Application.saveGuest(false);
					Application.saveGuestEmail(false);
					Application.saveCredentials(null, null);
							
					showReconnect(call, force, type);									
				}
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
		        builder.setPositiveButton(R.string.Ok, null);
		        builder.setTitle(R.string.Warning);
		        builder.setMessage(R.string.RegistrationFailed);
		        builder.show();							
				
		        Application.saveGuest(false);
				Application.saveGuestEmail(false);
				Application.saveCredentials(null, null);
						
				showReconnect(call, force, type);				
			}
		}
		else if (type==Application.CALL_TYPE_LOGIN || type==Application.CALL_TYPE_UPDATEPROFILE) {
			if (data!=null) {
				if (Application.check(data)) {

					long time = System.currentTimeMillis();
								
					// Only the first status element counts, and a missing or empty status list is
					// treated like no reply.
					Vector<XmlObject> s = data.getDataClass("status");	
					if (s==null || s.isEmpty()) {
						showReconnect(call, force, type);
					}
					else {
						XmlObject succ = s.elementAt(0);
						
						if (Application.Debug&&Application.DebugTime) System.out.println("AZA onDataReceived1 time "+(System.currentTimeMillis()-time));
						
						// The same OK check covers both login and profile-update replies. The
						// session, push subscriptions and login data are set up only for a login.
						if (succ!=null && succ.text.equals("OK")) {	
							//Ok
							if (type==Application.CALL_TYPE_LOGIN) {
								ArrayList<String> arr = data.toStringArray();
								Application.saveLoginArrayList(arr);								
								Application.JSessionId = data.getDataString("sessionid");
								
								// Subscribes to the global channel, the empty-named channel and a
								// per-user channel built from Application.getMyId().
								ParsePush.subscribeInBackground("global");	
								ParsePush.subscribeInBackground("");	
								ParsePush.subscribeInBackground("Channel_User_"+Application.getMyId());	
							}
							
							// Facebook path: gender maps male to MALE and anything else to FEMALE,
							// and each birthday part is added only if it was stored.
							if (saveBundle!=null) {
								
								//Save fb options							
								String httpget ="https://api.service.example/odp-editprofile.jsp;jsessionid="+Application.getJSessionId()+"?cmd=ODPUpdateProfile&cx-profile-id="+Application.getMyId()+"&cx-profile-alias="+Uri.encode(name)+((saveBundle.getString("gender",null)!=null)?("&cx-profile-gender="+((saveBundle.getString("gender",null).equals("male"))?"MALE":"FEMALE")):"")+((saveBundle.getString("day",null)!=null)?("&cx-profile-bd-day="+saveBundle.getString("day",null)):"")+((saveBundle.getString("month",null)!=null)?("&cx-profile-bd-month="+saveBundle.getString("month",null)):"")+((saveBundle.getString("year",null)!=null)?("&cx-profile-bd-year="+saveBundle.getString("year",null)):""); 																									
								
					    		if (callBack == null) callBack = new AsyncCallback(IntroActivity.this);
					    		
					    		callBack.makeCall(httpget, false, Application.CALL_TYPE_UPDATEPROFILE);		    
						      
					    		// The profile picture is fetched from the Graph API using the
					    		// stored Facebook id.
					    		String url = "https://graph.facebook.com/"+saveBundle.getString("fid",null)+"/picture";	
					    		
					    		if (callBack == null) callBack = new AsyncCallback(IntroActivity.this);
						    	callBack.makeDownloadUpload(url);
							    		
								// Cleared so the profile-update reply, which lands in this same
								// branch, goes on to the full-profile fetch instead of repeating
								// the update.
								saveBundle = null;
							}
							else {
					    		if (callBack == null) callBack = new AsyncCallback(IntroActivity.this);
					    		
					    		callBack.makeCall("https://api.service.example/odp-profile.jsp;jsessionid="+Application.getJSessionId()+"?cx-profile-id="+Application.getMyId(), false, Application.CALL_TYPE_LOGINFULL);		    
							}
						}
					}
				}
				else {
					//Remove credentials
					Application.saveCredentials(null, null);
										
					// A rejected login drops the saved credentials and hides the overlay so the
					// user can try again.
					AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
			        builder.setPositiveButton(R.string.Ok, null);
			        builder.setTitle(R.string.Warning);
			        builder.setMessage(R.string.LoginFailed);
			        builder.show();	
			        
			        //Hide loading    		
			        RelativeLayout loading = (RelativeLayout)findViewById(R.id.loading);		
					loading.setVisibility(View.GONE);
				}
			}
			else {
				//Remove credentials
				Application.saveCredentials(null, null);
				// With no reply, credentials are cleared and a reconnect is offered.
				showReconnect(call, force, type);
			}
		}		
			// Last step of the chain: the full profile is stored, MainActivity is opened, and this
			// screen finishes so Back doesn't return to the intro.
			if (type == Application.CALL_TYPE_LOGINFULL) {
	    	
	    		if (data!=null) {	    			
	    			
	    			ArrayList<String> arr = data.toStringArray();
					Application.saveArrayList(arr);
	    			
					Intent newIntent = new Intent(this,MainActivity.class);
					this.startActivity(newIntent);
	    			this.finish();
					
				}
	    		else showReconnect(call, force, type);    

		}
	}
	
	
	
	/**
	 * Supplies one page for each drawable in list, each inflated from introimage.
	 */
	class ViewPagerAdapter extends PagerAdapter{
		        
		int width;
		LayoutInflater inflater;
		
	   public ViewPagerAdapter(){
		    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    width = size.x;
		    
	    	inflater = getLayoutInflater();
	   }
	    
	   @Override
	   public int getCount() {
		   return list.length;
	   }
	    
	   @Override
	   public int getItemPosition (Object object){
	       // POSITION_NONE makes the pager rebuild every page on a data change instead of keeping
	       // the existing views.
	       return POSITION_NONE;
	   }
	        
	   @Override
	   public void destroyItem(ViewGroup container, int position, Object object) {
	          
		   container.removeView((View) object);
	   }

	    
	   @Override
	   public Object instantiateItem(ViewGroup container, int position) {
	       
		    // The view itself is returned as the page key, which is why isViewFromObject compares
		    // by identity and destroyItem can remove the key directly.
		    View new_view = inflater.inflate(R.layout.introimage, null);		    
		    
		    ResizableImageView image = (ResizableImageView) new_view.findViewById(R.id.imageres);
		    image.setImageResource(list[position]);
		    
		    container.addView(new_view);
		    
		    return new_view;
	   }
	        
	   @Override
	   public boolean isViewFromObject(View view, Object object) {
		   
	       return view == object;
	   }
	    
	}
	
}
