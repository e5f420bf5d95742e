/*
 * Handles Parse push broadcasts: getNotification decides whether a push becomes a system
 * notification, and onPushOpen decides which screen to launch when one is tapped. Both parse the
 * JSON in the "com.parse.Data" extra and consult Application.instanceAct, the shared reference to
 * the current activity, and its paused flag. The content and delete PendingIntents built for each
 * notification re-broadcast the original extras, so a tap arrives at onPushOpen and a swipe at
 * onPushDismiss. The static numMessages counter rises with each notification built and returns to
 * zero on dismiss.
 */
package altalio.parse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;

import com.prirovio.stand.alone.Application;
import com.prirovio.stand.alone.BootActivity;
import com.prirovio.stand.alone.One2OneActivity;
import com.prirovio.stand.alone.R;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AzaParse extends ParsePushBroadcastReceiver
    {    	
    /**
     * Static, so every receiver instance shares one count; it feeds setNumber in getNotification
     * and is reset in onPushDismiss.
     */
    public static int numMessages = 0;
	Vector <String> listname=new Vector<String>();

	/**
	 * Runs when the content intent of a notification built below is broadcast, carrying that
	 * push's original extras.
	 */
	@Override
    public void onPushOpen(Context context, Intent intent) 
    {
		String ObjId="";
		int type=-1;
		String Name="",url="";
		// Stays true only if the payload has none of the routing keys below, or fails to parse
		// before any key is read.
		boolean oldone=true;
		
		try
		{
	    	// A JSONException is swallowed, so malformed data leaves the defaults in place, and
	    	// oldone still true unless a key was read before the failure.
	    	JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

	    	if (json.has("ObjId")){ObjId=json.getString("ObjId");oldone=false;}
			if (json.has("Name")){Name=json.getString("Name");oldone=false;}
			if (json.has("ChatId")){oldone=false;}
			if (json.has("ChatName")){oldone=false;}
			if (json.has("Type")){type=json.getInt("Type");oldone=false;}
	    	} catch (JSONException e) {}
		
		// Without routing keys the app is only reopened at BootActivity, and only when an activity
		// exists and is paused; an app already in the foreground is left alone.
		if (oldone)//OLD ONE
			{
			if (Application.instanceAct!=null && Application.instanceAct.paused==true)
				{
				Intent i = new Intent(context, BootActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
				}
			}
		   else
		  	 {
		   	 // With routing data, a paused or absent activity means the app restarts through
		   	 // BootActivity, which receives the name, Type, url and id extras to route on.
		   	 if ((Application.instanceAct!=null && Application.instanceAct.paused==true) || Application.instanceAct==null)
		    	{
			    Intent i = new Intent(context, BootActivity.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        i.putExtra("name", Name);
		        i.putExtra("Type", type);
				i.putExtra("url", url);
				i.putExtra("id",ObjId);
				context.startActivity(i);
		    	 }
		   	 else if (type==Application.TYPE_MSG)//THIS MEANS IS A CHAT ACTIVITY
		   		 {
		   		 // If the user already has the one-to-one chat for this ObjId open, no activity is
		   		 // started; notifications are cleared and the method returns early.
		   		 if (Application.instanceAct instanceof One2OneActivity && Application.instanceAct.getIntent().getStringExtra("id").equals(ObjId))
		   			 {
		   			 NotificationManager mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		   			 mNotificationManager.cancelAll();
		   			 return;
		   			 }
		   		// Otherwise a foreground app opens a new One2OneActivity for this id;
		   		// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
		   		// activity.
		   		Intent newintent = new Intent(context, One2OneActivity.class);
		    	newintent.putExtra("id", ObjId);
		    	newintent.putExtra("name", Name);
				newintent.putExtra("url",url);
				newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	context.startActivity(newintent);
		   		 }
		   	 }

    	// Every path ends by clearing all of this app's notifications, including other pushes
    	// still showing.
    	NotificationManager mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	    }

    /**
     * Returning null makes Parse show nothing. Only FromPandora pushes pass, and types
     * TYPE_PANDORAMATCH, TYPE_PANDORAKISS and TYPE_MSG also need their user setting on.
     */
    @Override
    protected Notification getNotification(Context context, Intent intent) 
    {
    	// When the global setting is off, control falls through to the final return null, so no
    	// notification is shown.
    	if (Application.getNot())
    		{
    		Bundle extras = intent.getExtras();

    	    // Random request codes keep each notification's PendingIntents distinct; with a shared
    	    // code and FLAG_UPDATE_CURRENT, a new push would overwrite the extras of an earlier
    	    // notification's intents.
    	    Random random = new Random();
    	    int contentIntentRequestCode = random.nextInt();
    	    int deleteIntentRequestCode  = random.nextInt();

    	    String packageName = context.getPackageName();
    	    // The Parse receiver base class maps these two actions to onPushOpen and
    	    // onPushDismiss; setPackage limits delivery to this app.
    	    Intent contentIntent = new Intent("com.parse.push.intent.OPEN");
    	    	   contentIntent.putExtras(extras);
    	    	   contentIntent.setPackage(packageName);

    	    Intent deleteIntent = new Intent("com.parse.push.intent.DELETE");
    	    	   deleteIntent.putExtras(extras);
    	    	   deleteIntent.setPackage(packageName);

    	    PendingIntent pContentIntent = PendingIntent.getBroadcast(context, contentIntentRequestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    PendingIntent pDeleteIntent  = PendingIntent.getBroadcast(context, deleteIntentRequestCode,  deleteIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
   	    
    	    String pushMessage	= "";
    	    String ObjId		= "";
    	    int type=-1;
    	    boolean FromPandora=false;
    	    
    	    try 
    	    	{
    	    	JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
    	    	if (json.has("alert"))		{pushMessage=json.getString("alert");}
    	    	if (json.has("ObjId"))		{ObjId=json.getString("ObjId");}
    	    	json.has("ChatId");
    	    	if (json.has("Type"))		{type=json.getInt("Type");}
    	    	if (json.has("FromPandora"))	{FromPandora=json.getBoolean("FromPandora");}
    	    	} 
    	    catch (JSONException e) {}
	    	
    	    if (FromPandora==false)return null;
    	    // Each per-type check applies only to its own type; any other value, including -1 when
    	    // Type is absent, passes through.
    	    if (type==Application.TYPE_PANDORAMATCH && !Application.getNotMatch() ) return null;
    	    if (type==Application.TYPE_PANDORAKISS && !Application.getKissNot()  ) return null;
    	    if (type==Application.TYPE_MSG && !Application.getNotMsg()   ) return null;

    		if (Application.instanceAct!=null)
    			{
    			// A message for the chat already open refreshes that screen and then still falls
    			// through to build a notification.
    			if ((type==Application.TYPE_MSG) && (Application.instanceAct instanceof One2OneActivity && Application.instanceAct.getIntent().getStringExtra("id").equals(ObjId)))
    				((One2OneActivity)Application.instanceAct).refreshNotification();
    			else if (type==Application.TYPE_PANDORAMATCH)
    				{
    				// TYPE_PANDORAMATCH in the foreground drops the cached friend list and shows a snackbar
    				// instead of a notification.
    				Application.MyPandoraFriends=null;
    				//THIS CANCEL THE BUILD OF THE PUSH MESSAGE
    				Application.instanceAct.showSnackBar(R.string.matchFound,Snackbar.LENGTH_LONG);
    				 return null;
    				}
    			}
    		int defaults = 0;
    	    // All three conditions are the constant true, so lights, vibration and sound are
    	    // always set.
    	    defaults = (true) ? (defaults | Notification.DEFAULT_LIGHTS) : (defaults & ~Notification.DEFAULT_LIGHTS);
    	    defaults = (true) ? (defaults | Notification.DEFAULT_VIBRATE) : (defaults & ~Notification.DEFAULT_VIBRATE);
    	    defaults = (true) ? (defaults | Notification.DEFAULT_SOUND)  : (defaults & ~Notification.DEFAULT_SOUND);

    		// setNumber pre-increments the shared counter, so the first notification after a reset
    		// shows 1.
    		return new NotificationCompat.Builder(context)
    	    		.setSmallIcon(getNotificationIcon())
    	    		.setContentIntent (pContentIntent)
    	    		.setDeleteIntent  (pDeleteIntent)
    	    		.setContentTitle  (context.getResources().getString(R.string.app_name))
    	    		.setContentText   (pushMessage)
    	    		.setDefaults      (defaults)
    	    		.setNumber        (++numMessages)
    	    		.build();
    		}
    	return null;
    	}

	private int getNotificationIcon()
	{
		// From API 21 on, the icon_not resource is used as the small icon; earlier versions get
		// the regular app icon.
		boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.icon_not : R.drawable.icon;
	}

   @Override
   protected void onPushDismiss(Context context, Intent intent) 
   {
	   // Dismissing resets the counter so the next notification starts again at 1; listname is
	   // emptied as well.
	   numMessages=0;
	   listname.clear();
   }

   @Override
   public void onPushReceive(Context context, Intent intent)
	{
	   // Delegates to Parse, which builds the notification through getNotification above.
	   super.onPushReceive(context, intent);
	}
    }
