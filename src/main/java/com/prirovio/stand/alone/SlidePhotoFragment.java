/*
 * Shows profiles as a swipeable card stack and sends a like or dislike for each dismissed card. A
 * load starts with a friends request whose id list reaches the Vector<String> onDataReceived,
 * which builds an exclusion-and-filter search body with prepareJson and asks for 30 profiles
 * starting at offset page; the XmlObject onDataReceived then turns each profile into a card with
 * click, tooltip and dismiss handlers. Incoming requests become extra cards through
 * onReceivePandoraRequest, and their ids go into pandoraIds so that a like on them accepts and a
 * dislike rejects. Every dismissal increments skipkissCount, and when it equals the adapter's card
 * count checkSkipKissCount empties the stack, moves page on by 30 and starts the chain again.
 */
package com.prirovio.stand.alone;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.andtinder.model.CardModel;
import com.andtinder.model.Orientations;
import com.andtinder.view.CardContainer;
import com.andtinder.view.SimpleCardStackAdapter;
import com.flurry.android.FlurryAgent;
import com.wang.avi.AVLoadingIndicatorView;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows profiles as a swipeable card stack. It fetches the user's friend ids
 * (CALL_TYPE_GETPANDORAREQUESTED), then searches profiles that exclude them (CALL_TYPE_SEARCH).
 * Incoming pandora requests are added to the same stack as extra cards.
 */
public class SlidePhotoFragment extends AzaParseReceiverFrag {
	/**
	 * Card view holding the stack; handlers find the card being acted on with
	 * adapter.getCardModel(mCardContainer.getRealPos()).
	 */
	private com.andtinder.view.CardContainer mCardContainer;
	/**
	 * Replaced by a new instance on each reset rather than cleared; listeners read this field when
	 * they run, so they see whichever adapter is current at that moment.
	 */
	SimpleCardStackAdapter adapter;
	/**
	 * Last search result, kept so onCreateView can rebuild cards without a new request; it is set
	 * to null when a search returns nothing, which makes the next onCreateView fetch again.
	 */
	XmlObject data;
	/**
	 * Pending incoming requests, set by sendPandoraRequest or onCreateView and cleared by
	 * onReceivePandoraRequest once its messages are read; an empty search result also consults it.
	 */
	XmlObject pandoradata;
	/**
	 * Offset sent as from= in the search, moved in steps of 30 to match size=30; after two full
	 * stacks it is 60 and the search asks for from=60.
	 */
	int page=0;
	AVLoadingIndicatorView avloadingIndicatorView;
	/**
	 * True after an empty or failed search; together with a hidden spinner it lets a tap on the
	 * root view restart loading.
	 */
	boolean emptypage=false;
	/**
	 * Time in milliseconds of the last accepted skip or kiss button press, -1 before the first;
	 * both buttons share it, so a kiss within 500 ms of a skip is dropped too.
	 */
	long pressed=-1;
	private TextView skipBtn,kissBtn,msgBtn,peekBtn;
	/**
	 * Set by a button just before it forces the swipe, so the dismiss listener can log a button
	 * press apart from a hand swipe; either dismiss callback clears both.
	 */
	boolean kissClicked=false,skipClicked=false;
	/**
	 * Cards dismissed from the current adapter; checkSkipKissCount compares it with
	 * adapter.getCount(), so it must be reset whenever the adapter is replaced.
	 */
	int skipkissCount=0;
	/**
	 * Ids of profiles that sent a request; membership decides between accepting and sending a new
	 * kiss, and whether a dislike is sent as a reject.
	 */
	Vector<String> pandoraIds=new Vector<String>();
	/**
	 * Gender of the own profile, read in onCreateView with "MALE" when absent.
	 */
	String gen;
	public SlidePhotoFragment(int t){
		// Stores t in the inherited Type field.
		Type = t;

	}

	/**
	 * Android re-creates fragments through a public no-argument constructor; this one leaves Type
	 * unset.
	 */
	public SlidePhotoFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// Assigned before super.onCreate so the name is in place while the parent's onCreate runs.
		FragName = "Main";

		super.onCreate(savedInstanceState);


	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.slidephoto,container, false);


		// Uses the activity's profile, or rebuilds one from the list Application.loadArrayList
		// returns when the activity has none.
		XmlObject profile=((MainActivity)getActivity()).profile;
		if(profile==null){
			profile= XmlObject.toXmlObject(Application.loadArrayList());
		}
		gen=profile.getDataString("gender");
		if(gen==null) gen="MALE";
		
		skipBtn=(TextView)rootView.findViewById(R.id.skipBtn);
		kissBtn=(TextView)rootView.findViewById(R.id.kissBtn);
		msgBtn=(TextView)rootView.findViewById(R.id.msgBtn);
		peekBtn=(TextView)rootView.findViewById(R.id.peekBtn);
		mCardContainer = (com.andtinder.view.CardContainer)rootView.findViewById(R.id.layoutview);

		// A fresh adapter with skipkissCount at 0 keeps the count in step with the empty stack.
		adapter = new SimpleCardStackAdapter(getActivity());
		skipkissCount=0;
		mCardContainer.setAdapter(adapter);

		mCardContainer.setOrientation(Orientations.Orientation.Ordered);
		avloadingIndicatorView=(AVLoadingIndicatorView)rootView.findViewById(R.id.avloadingIndicatorView);
		// A null data means no search result is held; otherwise the held result is replayed into
		// cards without a request, and the call string passed is only read by showReconnect, which
		// this branch cannot reach because data is non-null.
		if (data==null){
			avloadingIndicatorView.setVisibility(View.VISIBLE);
			String httpget="https://service.datingapp.example/pandora/v2/user/"+Application.getMyId()+"/friends";	
			if(callBack==null) callBack=new AsyncCallback(this);
			// The friend id list comes back through the Vector<String> onDataReceived, which then
			// starts the search.
			callBack.makeCall(httpget, false, Application.CALL_TYPE_GETPANDORAREQUESTED, true, null);
		}else {
			String httpget="https://service.datingapp.example/search?size=30&from=0";
			
			onDataReceived(data, Application.CALL_TYPE_SEARCH, httpget, false, -1);
		}
		// Copies stored requests into pandoradata because onReceivePandoraRequest reads that
		// field; it is skipped while requests are already pending.
		if(pandoradata==null && Application.MyPandoraPandoraMsg!=null){
			pandoradata=Application.MyPandoraPandoraMsg;
			onReceivePandoraRequest();
		}

		// tapping the empty page restarts the search
		rootView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {

				// Ignored while a load is running (spinner visible) or while the stack did not end
				// empty or failed.
				if(avloadingIndicatorView.getVisibility()==View.GONE && emptypage){
					// Back to the first page of results, then the same reset and
					// friends-then-search chain as forceRefresh.
					page=0;
					adapter = new SimpleCardStackAdapter(getActivity());
					skipkissCount=0;
					mCardContainer.setAdapter(adapter);

					mCardContainer.setOrientation(Orientations.Orientation.Ordered);

					emptypage=false;
					avloadingIndicatorView.setVisibility(View.VISIBLE);
					Snackbar s=Snackbar.make(((MainActivity)getActivity()).findViewById(R.id.coordinator), R.string.searchingProfiles, Snackbar.LENGTH_LONG);
					View view=s.getView();
					view.setBackgroundColor(Color.parseColor(""+getResources().getString(R.string.redpandoraString)));
					s.show();
					if(callBack==null) callBack=new AsyncCallback(SlidePhotoFragment.this);
					String httpget="https://service.datingapp.example/pandora/v2/user/"+Application.getMyId()+"/friends";	
					callBack.makeCall(httpget, false, Application.CALL_TYPE_GETPANDORAREQUESTED, true, null);
				}
			}
		});
		return rootView;
	}
	/**
	 * Same reset as the empty-page tap but without checking emptypage or the spinner, so a call
	 * during a running load starts another friends request.
	 */
	public void forceRefresh(){
		page=0;
		adapter = new SimpleCardStackAdapter(getActivity());
		skipkissCount=0;
		mCardContainer.setAdapter(adapter);

		mCardContainer.setOrientation(Orientations.Orientation.Ordered);

		emptypage=false;
		avloadingIndicatorView.setVisibility(View.VISIBLE);
		Snackbar s=Snackbar.make(((MainActivity)getActivity()).findViewById(R.id.coordinator), R.string.searchingProfiles, Snackbar.LENGTH_LONG);
		View view=s.getView();
		view.setBackgroundColor(Color.parseColor(""+getResources().getString(R.string.redpandoraString)));
		s.show();
		if(callBack==null) callBack=new AsyncCallback(SlidePhotoFragment.this);
		String httpget="https://service.datingapp.example/pandora/v2/user/"+Application.getMyId()+"/friends";	
		callBack.makeCall(httpget, false, Application.CALL_TYPE_GETPANDORAREQUESTED, true, null);
	}
	public void forceSkip(){
		// Clicks skipBtn after 300 ms, so the press goes through the 500 ms guard and is logged as
		// a button skip; before cards have loaded the button has no listener and the click does
		// nothing.
		Application.handler.postDelayed(new Runnable() {
			public void run() {
				skipBtn.performClick();
			}
		}, 300);
		
	}
	public void forceKiss(){
		// Kiss counterpart of forceSkip, clicking kissBtn after 300 ms.
		Application.handler.postDelayed(new Runnable() {
			public void run() {
				kissBtn.performClick();
			}
		}, 300);
		
	}
	/**
	 * A null argument is ignored; otherwise the requests become cards at once, which needs the
	 * view fields set by onCreateView.
	 */
	public void sendPandoraRequest(XmlObject d){
		if(d!=null) {
			pandoradata=d;

			onReceivePandoraRequest();
		}
	}
	/**
	 * Requires pandoradata to be non-null; each "message" carries "senderprofile" entries, and
	 * each entry becomes a card appended to the current adapter.
	 */
	public  void onReceivePandoraRequest(){
		Vector<XmlObject> msgs=pandoradata.getDataClass("message");
		// Cleared before building cards so the same requests are not turned into cards twice.
		pandoradata=null;
		if(!msgs.isEmpty()){
			// The spinner is hidden only when there is at least one message, so an empty list
			// leaves a running search's spinner shown.
			avloadingIndicatorView.setVisibility(View.GONE);
		}
		for(XmlObject m:msgs){
			Vector<XmlObject> arr= m.getDataClass("senderprofile");

			for(XmlObject o : arr){
				// Recording the id makes a later like accept and a dislike reject this profile
				// instead of sending a new kiss.
				pandoraIds.add(o.getDataString("id"));
				// The first preview supplies the card image; a sender with no preview makes
				// elementAt(0) throw.
				XmlObject preview=o.getDataClass("preview").elementAt(0);
				String n;
				// With alias "abc" and age "25" the label is "abc, 25"; without an age it is just
				// "abc".
				if(o.getDataString("age")!=null) n=o.getDataString("alias")+", "+o.getDataString("age");
				else n=o.getDataString("alias");
				CardModel cardModel = new CardModel(n, preview.getDataString("url"));

				// The tag has three fields (id, alias, url) and no age.
				cardModel.setTag(new String[]{o.getDataString("id"),o.getDataString("alias"),preview.getDataString("url")});

				// getDrawable(int, Theme) exists from API 21; older versions use the one-argument
				// form. Request cards get the large skip and kiss images, search cards smaller
				// ones.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) 
					cardModel.setCardDislikeImageDrawable(getActivity().getResources().getDrawable( R.drawable.skip_huge,null)); 
				else  
					cardModel.setCardDislikeImageDrawable(getActivity().getResources().getDrawable(R.drawable.skip_huge));
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) 
					cardModel.setCardLikeImageDrawable(getActivity().getResources().getDrawable( R.drawable.kiss_huge,null)); 
				else  
					cardModel.setCardLikeImageDrawable(getActivity().getResources().getDrawable(R.drawable.kiss_huge));

				// Opens PeekActivity with a shared-element transition; the target layout must use
				// the same transition names ("name", "skipbtn", "picture", "kissbtn", "msgbtn")
				// for the views to animate across.
				cardModel.setOnClickListener(new CardModel.OnClickListener() {

					@Override
					public void OnClick(CardModel c, final View v) {
						FlurryAgent.logEvent("LandingProfile");
						String[] arr=(String[]) c.getTag();
						TextView t=(TextView)v.findViewById(R.id.name);
						ImageView i=(ImageView)v.findViewById(R.id.image);
						TextView s=(TextView)getActivity().findViewById(R.id.skipBtn);
						TextView k=(TextView)getActivity().findViewById(R.id.kissBtn);
						TextView m=(TextView)getActivity().findViewById(R.id.msgBtn);
						ActivityOptionsCompat options;
					    options = ActivityOptionsCompat.makeSceneTransitionAnimation(
					            getActivity(), Pair.create((View)t, "name"),Pair.create((View)s, "skipbtn"),Pair.create((View)i, "picture"),
					            Pair.create((View)k, "kissbtn"),Pair.create((View)m, "msgbtn")
					            );
					
						Intent intent=new Intent(getActivity(),PeekActivity.class);
						intent.putExtra("id", arr[0]);
						intent.putExtra("alias", arr[1]);
						intent.putExtra("url", arr[2]);
						// Request card tags hold three fields, so the age extra here ends up "".
						intent.putExtra("age", arr.length>3?arr[3]:"");
						// The result for request code REFRESH_DRAWER goes to the hosting activity, not to
						// this fragment.
						ActivityCompat.startActivityForResult(getActivity(),intent,Application.REFRESH_DRAWER, options.toBundle());
						// Runs offsets 0 to 1 over 350 ms with deceleration into the activity's
						// drawer toggle, passing a null drawer view.
						final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator valueAnimator) {

								 float slideOffset = (Float) valueAnimator.getAnimatedValue();
								((MainActivity)getActivity()).getToggle().onDrawerSlide(null, slideOffset);
							}
						});

						anim.setInterpolator(new DecelerateInterpolator());

						anim.setDuration(350);

						anim.start();
					}
				});
				cardModel.setOnClickKissListener(new CardModel.OnClickKissListener() {

					@Override
					public void OnClickKiss(View view, int off) {
						
						
						 String str=((MainActivity)getActivity()).getResources().getString(R.string.tooltipKiss);
						 // The **AZA** token in the tooltip text is replaced by the count off; the
						 // tooltip sits left of the view, shows after 800 ms and closes on an
						 // outside touch or after 6000 ms.
						 str=str.replace("**AZA**",""+off);
					 TooltipManager.getInstance()
					    .create((MainActivity)getActivity(), 2)
					    .anchor(view, TooltipManager.Gravity.LEFT)
					    .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 6000)
					    .activateDelay( 800)
					    .text(str)
				        .maxWidth(500)
					    .show();
						
					}
				});
				cardModel.setOnClickPhotoListener(new CardModel.OnClickPhotoListener() {

					@Override
					public void OnClickPhoto(View view, int off) {
						
						
						 String str=((MainActivity)getActivity()).getResources().getString(R.string.tooltipPhoto);
						 // Same as the kiss tooltip but with the photo text and anchored to the
						 // right.
						 str=str.replace("**AZA**",""+off);
					 TooltipManager.getInstance()
					    .create((MainActivity)getActivity(), 2)
					    .anchor(view, TooltipManager.Gravity.RIGHT)
					    .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 6000)
					    .activateDelay( 800)
					    .text(str)
					    .maxWidth(500)
					    .show();
						
					}
				});

				cardModel.setOnCardDismissedListener(new CardModel.OnCardDismissedListener() {
					@Override
					public void onLike() {
						if(kissClicked)FlurryAgent.logEvent("LandingKiss");
						else FlurryAgent.logEvent("LandingKissRight");
						kissClicked=false;skipClicked=false;
						// The tag must be read before checkSkipKissCount, which may swap in an
						// empty adapter; reading afterwards would look in the new adapter.
						CardModel c=adapter.getCardModel(mCardContainer.getRealPos());
						String[] arr=(String[]) c.getTag();
						sendPandoraRequestCall(arr[0]);
						skipkissCount++;
						// Counting and the possible reload come before the onboarding hint, so on
						// the last card the stack is already reloading when the hint appears.
						checkSkipKissCount();
						checkKissMsg();
					}
					@Override
					public void onDislike() {
						if(skipClicked)FlurryAgent.logEvent("LandingSkip");
						else FlurryAgent.logEvent("LandingSkipLeft");
						kissClicked=false;skipClicked=false;
						CardModel c=adapter.getCardModel(mCardContainer.getRealPos());
						String[] arr=(String[]) c.getTag();
						// Request cards tell the server about a dislike; the search cards'
						// onDislike sends nothing.
						sendPandoraRejectCall(arr[0]);
						skipkissCount++;
						checkSkipKissCount();
						checkSkipMsg();
					}
				});
				// Appended after any cards the adapter already holds, so it also raises the count
				// checkSkipKissCount waits for.
				adapter.add(cardModel);
			}
			// Runs once per message inside the outer loop, refreshing the container with the cards
			// added so far.
			mCardContainer.setAdapter(adapter);
			// Buttons are wired only when this message had sender profiles; the listeners replace
			// those set when search cards load.
			if(!arr.isEmpty()){
				skipBtn.setVisibility(View.VISIBLE);
				skipBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// With a press accepted at 1000 ms, a press at 1300 ms is dropped (300 <
						// 500) and one at 1500 ms goes through.
						if(pressed==-1 || (System.currentTimeMillis()-pressed)>=500){
							skipClicked=true;
							pressed=System.currentTimeMillis();
							mCardContainer.ForceDislike();
						}
					}
				});
				kissBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if(pressed==-1 || (System.currentTimeMillis()-pressed)>=500){
							kissClicked=true;
							pressed=System.currentTimeMillis();
							mCardContainer.ForceLike();
						}
					}
				});
				peekBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						CardModel c=adapter.getCardModel(mCardContainer.getRealPos());
						
						// Reuses the current card's own click listener on the shown view, so a
						// peek behaves exactly like tapping that card.
						c.getOnClickListener().OnClick(c,mCardContainer.getSelectedView());
					}
				});
				msgBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View arg0) {
						FlurryAgent.logEvent("LandingOne2One");
							CardModel c=adapter.getCardModel(mCardContainer.getRealPos());
							String[] arr=(String[]) c.getTag();
							String id=arr[0];
							String alias=arr[1];
							ActivityOptionsCompat options;
							
					        // Scales the new activity up from the centre of the pressed button,
					        // starting at the button's size; unlike the search version no age
					        // extra is sent.
					        options  = ActivityOptionsCompat.makeScaleUpAnimation(arg0, arg0.getWidth()/2 ,arg0.getHeight()/2, 
					 		          arg0.getWidth(), arg0.getHeight());
								Intent intent=new Intent(getActivity(),One2OneActivity.class);
								intent.putExtra("id", id);
								intent.putExtra("name", alias);
								intent.putExtra("url", arr[2]);
								ActivityCompat.startActivityForResult(getActivity(),intent,Application.REFRESH_DRAWER, options.toBundle());
								final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
								anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(ValueAnimator valueAnimator) {

										 float slideOffset = (Float) valueAnimator.getAnimatedValue();
										((MainActivity)getActivity()).getToggle().onDrawerSlide(null, slideOffset);
									}
								});

								anim.setInterpolator(new DecelerateInterpolator());

								anim.setDuration(350);

								anim.start();
						}
					});
				kissBtn.setVisibility(View.VISIBLE);
				msgBtn.setVisibility(View.VISIBLE);	
				peekBtn.setVisibility(View.VISIBLE);
			}
		}


	}
	/**
	 * Reloads once every card in the adapter, request cards included, has been dismissed; with 30
	 * search cards and 2 request cards that is after 32 dismissals, and page still grows by 30.
	 */
	public void checkSkipKissCount(){
		if(skipkissCount==adapter.getCount()){
			adapter = new SimpleCardStackAdapter(getActivity());
			mCardContainer.setAdapter(adapter);

			mCardContainer.setOrientation(Orientations.Orientation.Ordered);
			// Buttons are hidden until the next load wires and shows them again.
			kissBtn.setVisibility(View.INVISIBLE);
			msgBtn.setVisibility(View.INVISIBLE);	
			peekBtn.setVisibility(View.INVISIBLE);
			skipBtn.setVisibility(View.INVISIBLE);
			skipkissCount=0;
			page+=30;

			avloadingIndicatorView.setVisibility(View.VISIBLE);
			Snackbar s=Snackbar.make(((MainActivity)getActivity()).findViewById(R.id.coordinator), R.string.searchingProfiles, Snackbar.LENGTH_SHORT);
			View view=s.getView();
			view.setBackgroundColor(Color.parseColor(""+getResources().getString(R.string.redpandoraString)));
			s.show();
			if(callBack==null) callBack=new AsyncCallback(SlidePhotoFragment.this);
			String httpget="https://service.datingapp.example/pandora/v2/user/"+Application.getMyId()+"/friends";	
			callBack.makeCall(httpget, false, Application.CALL_TYPE_GETPANDORAREQUESTED, true, null);
		}
	}
	/**
	 * Only ids that arrived as pandora requests are rejected on the server. The response goes to
	 * the activity's callback as CALL_TYPE_REJECTPANDORAFRIENDS.
	 */
	public void sendPandoraRejectCall(String id){
		// Null ids and ids that did not come from a request are ignored; the call uses the
		// activity's callBack, so the response goes to MainActivity rather than here.
		if(id!=null && pandoraIds.contains(id)){
			String httpget="https://odp.datingapp.example/odp-addprofilefriend.jsp;jsessionid="+Application.getJSessionId()+"?cx-buddy-id="+id+"&cmd=ODPRejectPandoraBuddy";
			if(((MainActivity)getActivity()).callBack ==null) ((MainActivity)getActivity()).callBack = new AsyncCallback(((MainActivity)getActivity()));
			((MainActivity)getActivity()).callBack.makeCall(httpget, false, Application.CALL_TYPE_REJECTPANDORAFRIENDS);
		}
	}
	/**
	 * An id from a received request is accepted (CALL_TYPE_ADDPANDORAFRIENDS, push
	 * TYPE_PANDORAMATCH). Any other id gets a new kiss request (CALL_TYPE_SENDPANDORAKISS, push
	 * TYPE_PANDORAKISS) whose text is the sentKiss string.
	 */
	public void sendPandoraRequestCall(String id){
		if(id!=null && pandoraIds.contains(id)){
			// The push to the sender goes out before the server accept call.
			Application.sendAnonymousPush(getResources().getString(R.string.matchFound), id, Application.TYPE_PANDORAMATCH);
			String httpget="https://odp.datingapp.example/odp-addprofilefriend.jsp;jsessionid="+Application.getJSessionId()+"?cx-buddy-id="+id+"&cmd=ODPAddPandoraBuddy";
			if(((MainActivity)getActivity()).callBack==null) ((MainActivity)getActivity()).callBack=new AsyncCallback(((MainActivity)getActivity()));
			((MainActivity)getActivity()).callBack.makeCall(httpget, false, Application.CALL_TYPE_ADDPANDORAFRIENDS);
		}else{
			// The same sentKiss text serves as the push message and as the cx-m-contents value of
			// the request.
			String  kiss=getResources().getString(R.string.sentKiss);
			Application.sendAnonymousPush(kiss,id,Application.TYPE_PANDORAKISS);
			String httpget="https://odp.datingapp.example/odp-sendpandorarequest.jsp;jsessionid="+Application.getJSessionId()+"?cx-m-recipientid="+id+"&cmd=ODPSendPandoraRequest&cx-m-contents="+kiss;
			// Uses this fragment's callback, but neither onDataReceived here acts on
			// CALL_TYPE_SENDPANDORAKISS.
			if(callBack==null) callBack=new AsyncCallback(SlidePhotoFragment.this);
			callBack.makeCall(httpget, false, Application.CALL_TYPE_SENDPANDORAKISS);
		}
	}
	/**
	 * Builds a search body of the form query.filtered with a bool query (must_not ids, must
	 * clauses) and a geo_distance filter of 20000km around the device, plus a sort by ascending
	 * plane distance in km from the same point; a JSONException is printed and the object built so
	 * far is returned.
	 */
	private JSONObject prepareJson(Vector<String> requestedPandora) {
		JSONObject j=new JSONObject();
		try{
			JSONObject q=new JSONObject();
			JSONObject f=new JSONObject();
			JSONObject q1=new JSONObject();
			JSONObject b1=new JSONObject();
			JSONObject f1=new JSONObject();
			JSONObject g=new JSONObject();
			JSONObject l=new JSONObject();		
			j.put("query", q);
			// Objects are linked before they are filled; put keeps the reference, so later puts
			// into q1, b1 or l still show up inside j.
			q.put("filtered", f);
			f.put("query", q1);
			q1.put("bool",b1);
			f.put("filter",f1);
			f1.put("geo_distance", g);
			g.put("distance", "20000km");
			g.put("location", l);
			// Index 0 is read as latitude and index 1 as longitude, both here and in the sort.
			double[] geo=Application.getLocation();
			l.put("lat", geo[0]);
			l.put("lon", geo[1]);
			String gen=Application.getFavoriteGender();
			// "BOTH" becomes "" so that no gender clause is added.
			if(gen.equals("BOTH")) gen="";
			// Each value is compared with "" below; an empty value adds no clause for that field.
			String orientation=Application.excludeNone(Application.getFavoriteOrientation());
			String relathionship=Application.excludeNone(Application.getFavoriteRelationship());
			String ethnicity=Application.excludeNone(Application.getFavoriteEthnicity());
			String genderid=Application.excludeNone(Application.getFavoriteGenderId());

			// exclude myself and the already requested profiles
			JSONObject mn1=new JSONObject();
			b1.put("must_not", mn1);
			JSONObject id1=new JSONObject();
			mn1.put("ids", id1);
			JSONArray val1=new JSONArray();
			// Own id at index 0, then each friend id from index 1: own "7" with friends "12" and
			// "40" gives [7,12,40]. A non-numeric id throws NumberFormatException, which the
			// JSONException catch does not handle.
			val1.put(0,Integer.parseInt(Application.getMyId()));
			if(requestedPandora!=null && !requestedPandora.isEmpty()){
				for(int i=0;i<requestedPandora.size();i++){
					val1.put(i+1,Integer.parseInt(requestedPandora.elementAt(i)));
				}
			}
			id1.put("values",val1);
			JSONArray mu1=new JSONArray();
			b1.put("must", mu1);
			// Next free slot in must; optional clauses are skipped, so putting at index, which
			// always equals the array length, appends without gaps.
			int index=0;
			JSONObject e1=new JSONObject();	
			mu1.put(index, e1);
			index++;
			JSONObject r1=new JSONObject();
			e1.put("range", r1);
			JSONObject p1=new JSONObject();
			r1.put("noPandoraPreviews", p1);
			// Keeps only profiles with at least one preview.
			p1.put("gte", 1);
			if(!gen.equals("")){
				JSONObject e2=new JSONObject();	
				mu1.put(index, e2);
				index++;
				JSONObject ma1=new JSONObject();
				e2.put("match", ma1);
				ma1.put("gender", gen);
			}
			JSONObject e2=new JSONObject();	
			mu1.put(index, e2);
			index++;
			JSONObject r2=new JSONObject();
			e2.put("range", r2);
			JSONObject p2=new JSONObject();
			r2.put("age", p2);
			// Minimum and maximum favourite ages are parsed as integers and sent as the age
			// range's from and to.
			p2.put("from", Integer.parseInt(Application.getFavoriteMinAge()));
			p2.put("to", Integer.parseInt(Application.getFavoriteMaxAge()));
			if(!orientation.equals("")){
				JSONObject e3=new JSONObject();	
				mu1.put(index, e3);
				index++;
				JSONObject ma1=new JSONObject();
				e3.put("match", ma1);
				ma1.put("cx_profile_orientation", orientation);
			}
			if(!relathionship.equals("")){
				JSONObject e3=new JSONObject();	
				mu1.put(index, e3);
				index++;
				JSONObject ma1=new JSONObject();
				e3.put("match", ma1);
				ma1.put("cx_profile_martial_status", relathionship);
			}
			if(!ethnicity.equals("")){
				JSONObject e3=new JSONObject();	
				mu1.put(index, e3);
				index++;
				JSONObject ma1=new JSONObject();
				e3.put("match", ma1);
				ma1.put("cx_profile_ethnicity", ethnicity);
			}
			if(!genderid.equals("")){
				JSONObject e3=new JSONObject();	
				mu1.put(index, e3);
				index++;
				JSONObject ma1=new JSONObject();
				e3.put("match", ma1);
				ma1.put("cx_profile_gender_id", genderid);
			}
			// sort by distance
			JSONArray s=new JSONArray();
			j.put("sort", s);
			JSONObject s1=new JSONObject();
			s.put(0,s1);
			JSONObject g1=new JSONObject();
			s1.put("_geo_distance", g1);
			JSONObject l1=new JSONObject();
			g1.put("location", l1);
			l1.put("lat", geo[0]);
			l1.put("lon", geo[1]);
			// Ascending order puts the nearest profiles first; plane distance is computed with a
			// flat-earth approximation, quicker than the arc method.
			g1.put("order","asc");
			g1.put("unit", "km");
			g1.put("distance_type", "plane");
		}catch (JSONException e){
			e.printStackTrace();
		}
		return j;
	}

	/**
	 * One-shot hints: while the filter hint is unshown, a dismissal shows it (OK opens the
	 * matching screen); after that, the next one shows the skip hint, and later dismissals show
	 * nothing.
	 */
	private void checkSkipMsg(){
		if(!Application.getFilterSaved() || !Application.getSkipped()){
			if(!Application.getFilterSaved()) {
				// The flag is set before the dialog appears, so closing it without choosing still
				// counts as shown.
				Application.setFilterSaved(true);
				AlertDialog.Builder builder=new AlertDialog.Builder((MainActivity)getActivity());
				builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int arg1) {
					
						((MainActivity)getActivity()).gotoFragment(Application.ID_MATCHING);

						d.cancel();

					}
				});
				builder.setNegativeButton(R.string.Cancel, null);

				builder.setMessage(R.string.OnBoardingFilter);

				builder.show();
				
				}else{
				Application.setSkipped(true);
				AlertDialog.Builder builder=new AlertDialog.Builder((MainActivity)getActivity());
				builder.setPositiveButton(R.string.Ok,null);
				
				builder.setMessage(R.string.OnBoardingSkipped);

				builder.show();

				}
		}
	}
	/**
	 * Same one-shot pattern as checkSkipMsg: first the profile picture prompt, then the kiss
	 * explanation, then nothing.
	 */
	private void checkKissMsg(){
		if(!Application.getPhotoUploaded() || !Application.getKissedSend()){
			if(!Application.getPhotoUploaded()) {
				FlurryAgent.logEvent("PregressiveProfileUploadProfilePic");
				Application.setPhotoUploaded(true);
				AlertDialog.Builder builder=new AlertDialog.Builder((MainActivity)getActivity());
				builder.setPositiveButton(R.string.LoadMyBox, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int arg1) {
						FlurryAgent.logEvent("HintUploadPictureLoadMyBox");
						ImageView cover=(ImageView) ((MainActivity)getActivity()).findViewById(R.id.cover);
						// Clicks the activity's cover image view, leaving the upload flow to
						// whatever that view's click does.
						cover.performClick();
						d.cancel();
					}
				});
				builder.setNegativeButton(R.string.NotNow, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						FlurryAgent.logEvent("HintUploadPictureNotNow");
						dialog.cancel();
					}});
				builder.setTitle(R.string.OnBoardingProfileTitle);
				builder.setMessage(R.string.OnBoardingProfile);

				builder.show();
				
				}else{
				FlurryAgent.logEvent("HintWhatsKiss");
				Application.setKissedSend(true);
				AlertDialog.Builder builder=new AlertDialog.Builder((MainActivity)getActivity());
				builder.setPositiveButton(R.string.Ok,null);
				
				builder.setMessage(R.string.OnBoardingKisses);

				builder.show();

				}
		}
	}

	/**
	 * The friend id list (CALL_TYPE_GETPANDORAREQUESTED) becomes the exclusion list for the search
	 * at the current page offset. Its result comes back as CALL_TYPE_SEARCH.
	 */
	@Override
	void onDataReceived(Vector<String> obj, int type, String call,boolean force, int id) {
		// friend ids received: search profiles excluding them
		if(type==Application.CALL_TYPE_GETPANDORAREQUESTED && getActivity()!=null){
			// The current page offset goes into the URL; the body from prepareJson excludes the
			// own id and every received friend id.
			String httpget="https://service.datingapp.example/search?size=30&from="+page;
			JSONObject j=prepareJson(obj);

			Snackbar s=Snackbar.make(((MainActivity)getActivity()).findViewById(R.id.coordinator), R.string.searchingProfiles, Snackbar.LENGTH_SHORT);
			View view=s.getView();
			view.setBackgroundColor(Color.parseColor(""+getResources().getString(R.string.redpandoraString)));
			s.show();
			if(callBack==null) callBack=new AsyncCallback(this);
			callBack.makeCall(httpget, false, Application.CALL_TYPE_SEARCH, false, j);
		}

	}

	/**
	 * Handles the search result (CALL_TYPE_SEARCH). A null result marks the page empty and offers a
	 * reconnect.
	 */
	@Override
	public
	void onDataReceived(XmlObject d, int type, String call,
			boolean force, int id) {
		// Responses that arrive after detaching are dropped before any view is touched.
		if(getActivity()==null) return;
		if (type==Application.CALL_TYPE_SEARCH)
			{
			// The spinner is hidden for every search response, including a null one.
			avloadingIndicatorView.setVisibility(View.GONE);
			// Stored even when null, so a later onCreateView fetches again instead of replaying.
			data =d;
			if(data!=null){
				long time=System.currentTimeMillis();
				Vector<XmlObject> arr=data.getDataClass("profile");
				// The two printed times measure reading the profile list and building the cards.
				System.out.println("AZA onDataReceived1 Profile time "+(System.currentTimeMillis()-time)); 
				time=System.currentTimeMillis();
				if(!arr.isEmpty()){
					// Adds profiles in reverse response order: for p0, p1, p2 the adapter receives
					// p2, p1, p0.
					for(int i=(arr.size()-1);i>=0;i--){
						XmlObject o=arr.elementAt(i);
						
						String n;
						if(o.getDataString("age")!=null) n=o.getDataString("alias")+", "+o.getDataString("age");
						else n=o.getDataString("alias");
						CardModel cardModel = new CardModel(n, o.getDataString("previewurl"));
						// Both counts are parsed as integers; a missing or non-numeric value
						// throws NumberFormatException.
						cardModel.setphotonum(Integer.parseInt(o.getDataString("pandorapreviewamount")));
						cardModel.setfriendnum(Integer.parseInt(o.getDataString("totalamountpandora")));
						String age=o.getDataString("age");
						// The fourth field is the age, or empty when there is none.
						cardModel.setTag(new String[]{o.getDataString("id"),o.getDataString("alias"),o.getDataString("previewurl"),(age==null)?"":age});
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) 
							cardModel.setCardDislikeImageDrawable(getActivity().getResources().getDrawable( R.drawable.skip,null)); 
						else  
							cardModel.setCardDislikeImageDrawable(getActivity().getResources().getDrawable(R.drawable.skip));
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) 
							cardModel.setCardLikeImageDrawable(getActivity().getResources().getDrawable( R.drawable.kiss_button,null)); 
						else  
							cardModel.setCardLikeImageDrawable(getActivity().getResources().getDrawable(R.drawable.kiss_button));

						cardModel.setOnClickListener(new CardModel.OnClickListener() {

							@Override
							public void OnClick(final CardModel c, final View v) {
								// On the first peek a hint is shown and the profile opens only
								// from its OK button; dismissing the dialog another way opens
								// nothing, and the flags are already set so the hint does not
								// return.
								if(Application.getFirstPeek()){
									Application.setFirstPeek(false);
									Application.setFilterSaved(true);//we dont't need filter anymore
									AlertDialog.Builder builder=new AlertDialog.Builder((MainActivity)getActivity());
									builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface d, int arg1) {
											FlurryAgent.logEvent("HintPublicProfile");
											String[] arr=(String[]) c.getTag();
											TextView t=(TextView)v.findViewById(R.id.name);
											ImageView i=(ImageView)v.findViewById(R.id.image);
											TextView s=(TextView)getActivity().findViewById(R.id.skipBtn);
											TextView k=(TextView)getActivity().findViewById(R.id.kissBtn);
											TextView m=(TextView)getActivity().findViewById(R.id.msgBtn);
											ActivityOptionsCompat options;
										    options = ActivityOptionsCompat.makeSceneTransitionAnimation(
										            getActivity(), Pair.create((View)t, "name"),Pair.create((View)s, "skipbtn"),Pair.create((View)i, "picture"),
										            Pair.create((View)k, "kissbtn"),Pair.create((View)m, "msgbtn")
										            );
										  
											Intent intent=new Intent(getActivity(),PeekActivity.class);
											intent.putExtra("id", arr[0]);
											intent.putExtra("alias", arr[1]);
											intent.putExtra("url", arr[2]);
											// Search tags carry the age as a fourth field, so it
											// is passed through here.
											intent.putExtra("age", arr.length>3?arr[3]:"");
											ActivityCompat.startActivityForResult(getActivity(),intent,Application.REFRESH_DRAWER, options.toBundle());
											final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
											anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
												@Override
												public void onAnimationUpdate(ValueAnimator valueAnimator) {

													 float slideOffset = (Float) valueAnimator.getAnimatedValue();
													((MainActivity)getActivity()).getToggle().onDrawerSlide(null, slideOffset);
												}
											});

											anim.setInterpolator(new DecelerateInterpolator());

											anim.setDuration(350);

											anim.start();
				
										d.cancel();	
										
										}
									});
									
									builder.setMessage(R.string.OnBoardingPeek);
									builder.show();
							
									}else{
									FlurryAgent.logEvent("LandingProfile");
									String[] arr=(String[]) c.getTag();
									TextView t=(TextView)v.findViewById(R.id.name);
									ImageView i=(ImageView)v.findViewById(R.id.image);
									TextView s=(TextView)getActivity().findViewById(R.id.skipBtn);
									TextView k=(TextView)getActivity().findViewById(R.id.kissBtn);
									TextView m=(TextView)getActivity().findViewById(R.id.msgBtn);
									ActivityOptionsCompat options;
								    options = ActivityOptionsCompat.makeSceneTransitionAnimation(
								            getActivity(), Pair.create((View)t, "name"),Pair.create((View)s, "skipbtn"),Pair.create((View)i, "picture"),
								            Pair.create((View)k, "kissbtn"),Pair.create((View)m, "msgbtn")
								            );
								
									Intent intent=new Intent(getActivity(),PeekActivity.class);
									intent.putExtra("id", arr[0]);
									intent.putExtra("alias", arr[1]);
									intent.putExtra("url", arr[2]);
									intent.putExtra("age", arr.length>3?arr[3]:"");
									ActivityCompat.startActivityForResult(getActivity(),intent,Application.REFRESH_DRAWER, options.toBundle());

									final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
									anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
										@Override
										public void onAnimationUpdate(ValueAnimator valueAnimator) {

											 float slideOffset = (Float) valueAnimator.getAnimatedValue();
											((MainActivity)getActivity()).getToggle().onDrawerSlide(null, slideOffset);
										}
									});

									anim.setInterpolator(new DecelerateInterpolator());

									anim.setDuration(350);

									anim.start();
									}
							}
						});
						cardModel.setOnClickKissListener(new CardModel.OnClickKissListener() {

							@Override
							public void OnClickKiss(View view, int off) {
								
								
								 String str=((MainActivity)getActivity()).getResources().getString(R.string.tooltipKiss);
								 str=str.replace("**AZA**",""+off);
							 TooltipManager.getInstance()
							    .create((MainActivity)getActivity(), 2)
							    .anchor(view, TooltipManager.Gravity.LEFT)
							    .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 6000)
							    .activateDelay( 800)
							    .text(str)
						        .maxWidth(500)
							    .show();
								
							}
						});
						cardModel.setOnClickPhotoListener(new CardModel.OnClickPhotoListener() {

							@Override
							public void OnClickPhoto(View view, int off) {
								
								
								 String str=((MainActivity)getActivity()).getResources().getString(R.string.tooltipPhoto);
								 str=str.replace("**AZA**",""+off);
							 TooltipManager.getInstance()
							    .create((MainActivity)getActivity(), 2)
							    .anchor(view, TooltipManager.Gravity.RIGHT)
							    .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 6000)
							    .activateDelay( 800)
							    .text(str)
							    .maxWidth(500)
							    .show();
								
							}
						});
						cardModel.setOnCardDismissedListener(new CardModel.OnCardDismissedListener() {
							@Override
							public void onLike() {
								if(kissClicked)FlurryAgent.logEvent("LandingKiss");
								else FlurryAgent.logEvent("LandingKissRight");
								kissClicked=false;skipClicked=false;
								CardModel c=adapter.getCardModel(mCardContainer.getRealPos());
								String[] arr=(String[]) c.getTag();
								// Sends an accept when the id is in pandoraIds, otherwise a new
								// kiss.
								sendPandoraRequestCall(arr[0]);
								
								skipkissCount++;
								checkSkipKissCount();
								checkKissMsg();
							}
							@Override
							public void onDislike() {
								if(skipClicked)FlurryAgent.logEvent("LandingSkip");
								else FlurryAgent.logEvent("LandingSkipLeft");
								kissClicked=false;skipClicked=false;
								
								// A dislike on a search card only counts the dismissal; nothing is
								// sent to the server.
								skipkissCount++;
								checkSkipKissCount();
								checkSkipMsg();
							}
						});
						// The adapter may already hold request cards, so getCount covers both
						// kinds.
						adapter.add(cardModel);
					}
					System.out.println("AZA onDataReceived2 Profile time "+(System.currentTimeMillis()-time)); 
					mCardContainer.setAdapter(adapter);
					if(!arr.isEmpty()){
						skipBtn.setVisibility(View.VISIBLE);
						skipBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								if(pressed==-1 || (System.currentTimeMillis()-pressed)>=500){
									skipClicked=true;
									pressed=System.currentTimeMillis();
									mCardContainer.ForceDislike();
								}
							}
						});
						kissBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								if(pressed==-1 || (System.currentTimeMillis()-pressed)>=500){
									kissClicked=true;
									pressed=System.currentTimeMillis();
									mCardContainer.ForceLike();
								}
							}
						});
						peekBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								CardModel c=adapter.getCardModel(mCardContainer.getRealPos());
								c.getOnClickListener().OnClick(c,mCardContainer.getSelectedView());
							}
						});
						msgBtn.setOnClickListener(new View.OnClickListener() {

							public void onClick(View arg0) {
								FlurryAgent.logEvent("LandingOne2One");
								CardModel c=adapter.getCardModel(mCardContainer.getRealPos());
								String[] arr=(String[]) c.getTag();
								String id=arr[0];
								String alias=arr[1];
								ActivityOptionsCompat options;
						        options  = ActivityOptionsCompat.makeScaleUpAnimation(arg0, arg0.getWidth()/2 ,arg0.getHeight()/2, 
						 		          arg0.getWidth(), arg0.getHeight());

								Intent intent=new Intent(getActivity(),One2OneActivity.class);
								intent.putExtra("id", id);
								intent.putExtra("name", alias);
								intent.putExtra("url", arr[2]);
								// Unlike the request cards' message button, this one also passes
								// the age.
								intent.putExtra("age", arr.length>3?arr[3]:"");
								ActivityCompat.startActivityForResult(getActivity(),intent,Application.REFRESH_DRAWER, options.toBundle());
								final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
								anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(ValueAnimator valueAnimator) {

										 float slideOffset = (Float) valueAnimator.getAnimatedValue();
										((MainActivity)getActivity()).getToggle().onDrawerSlide(null, slideOffset);
									}
								});

								anim.setInterpolator(new DecelerateInterpolator());

								anim.setDuration(350);

								anim.start();
							}
						});
						kissBtn.setVisibility(View.VISIBLE);
						msgBtn.setVisibility(View.VISIBLE);	
						peekBtn.setVisibility(View.VISIBLE);
					}
				}else{
					// An empty result with pending request data that holds no messages returns
					// quietly; emptypage stays false and no snackbar is shown.
					if(pandoradata!=null){
						Vector<XmlObject> msgs=pandoradata.getDataClass("message");
						if(msgs==null || msgs.isEmpty()){
							return;
						}
					}
					
					// Marks the stack empty so a tap on the page restarts loading, and shows the
					// no-match notice.
					emptypage=true;
					Snackbar s=Snackbar.make(((MainActivity)getActivity()).findViewById(R.id.coordinator), R.string.NoMatching, Snackbar.LENGTH_SHORT);
					View view=s.getView();
					view.setBackgroundColor(Color.parseColor(""+getResources().getString(R.string.redpandoraString)));
					s.show();
				}
			}else {
				// A null result also marks the page empty and lets the inherited showReconnect
				// offer a retry with the original call and type.
				emptypage=true;
				showReconnect(call, force, type);
			}}

	}
}
