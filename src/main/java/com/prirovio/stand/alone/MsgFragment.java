/*
 * Shows an inbox of message threads as cards, one per sender, in a two-column staggered grid, and
 * lets the user open a conversation or select cards for deletion. Raw XmlObject responses collect
 * in data, and onDataReceived(Vector...) rebuilds the flat dataFriends list from all of them for
 * MyAdapter to bind to ViewHolder cards. Network results arrive through the overriding
 * onDataReceived(XmlObject...) callback. That callback either rebuilds the list for the first page
 * or appends a further page that onRefresh requested. Selection state in showChecks and
 * selectedData is shared by the holders, the adapter and the action-bar overrides, and
 * onCreateViewHolder sets width and height before each ViewHolder reads them.
 */
package com.prirovio.stand.alone;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Vector;

public class MsgFragment extends AzaParseReceiverFrag implements SwipyRefreshLayout.OnRefreshListener
{
	
	MyAdapter mAdapter;
	RecyclerView mRecyclerView;
	/**
	 * Every response received so far, one XmlObject per page; it outlives the view, so a recreated
	 * view can rebuild the grid without a request.
	 */
	Vector<XmlObject>data;
	
	/**
	 * True while selection mode is on; a long click toggles it and hideChecks clears it.
	 */
	boolean showChecks = false;
	
	/**
	 * Containers picked in selection mode. FriendContainer defines no equals, so contains and
	 * remove match by reference only.
	 */
	Vector<FriendContainer> selectedData = new Vector<FriendContainer>();
	
	public MsgFragment(int type)
	{
		Type = type;
	}

	public MsgFragment()
	{
	}
		
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Zero-based index of the last page requested; onRefresh raises it before loading more and a
	 * failed load lowers it again.
	 */
	int page =0;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	SwipyRefreshLayout swipeLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.layoutlist,container, false);
		
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.listview);
		
		swipeLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		
		swipeLayout.setColorSchemeResources(R.color.indicator_1, R.color.indicator_2,
				R.color.indicator_3, R.color.indicator_4);
				
		StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
		
		
		String httpget = "https://odp.service.example/odp-inboxgrouped.jsp;jsessionid="+Application.getJSessionId()+"?cx-page-ind="+page+"&page-maxamount=15";
				
		
		// On first creation, a cached message response held by Application seeds data so the grid
		// can show without a request.
		if(data == null && Application.MyPandoraMsg != null)
		{
			System.out.println("AZA MsgFragment test 1");
			data = new Vector<XmlObject>();
			data.add(Application.MyPandoraMsg);
		}
		else if (data == null)
		{
			System.out.println("AZA MsgFragment test 2");
			data = new Vector<XmlObject>();
		}
		
		// An empty list triggers a network load with CALL_TYPE_MSGLIST; otherwise the grid is rebuilt from
		// the cached responses without a request.
		if (data.isEmpty())
		{
			System.out.println("AZA MsgFragment test 3");
			if (callBack == null)
				callBack = new AsyncCallback(this);
			
			// callBack is created lazily and shared with onRefresh; the reply comes back through
			// onDataReceived(XmlObject, ...).
			callBack.makeCall(	httpget, false,Application.CALL_TYPE_MSGLIST);
		}
		else 
		{
			System.out.println("AZA MsgFragment test 4");
			onDataReceived(data, Application.CALL_TYPE_MSGLIST, httpget, false);
		}
			
		
		

		return rootView;
	}
	
	/**
	 * Data for one card; unRead starts at 0, and url, name, id and msg stay null when the response
	 * lacks them.
	 */
	public class FriendContainer
	{
		String url,name,id,msg;
		int unRead = 0;		
	}
	
	Vector<FriendContainer> dataFriends = new Vector<FriendContainer>();
	
	
	/**
	 * Rebuilds dataFriends from scratch over every response in d, one container per sender
	 * element, so two pages of 15 senders give 30 cards. Any other type or a null d changes
	 * nothing.
	 */
	void onDataReceived(Vector<XmlObject> d,int type,String call,boolean force)
	{
		System.out.println("AZA MsgFragment test 5");
		if(type == Application.CALL_TYPE_MSGLIST && d != null)
		{
			dataFriends.clear();
			for(XmlObject object : d)
			{
				Vector<XmlObject> sender = object.getDataClass("sender");
				for(XmlObject da : sender)
				{
					FriendContainer f = new FriendContainer();
					
					Vector<XmlObject> profile = da.getDataClass("senderprofile");
					// With several non-null profiles, the last one's preview url (when present),
					// alias and id win.
					for(XmlObject o: profile)
					{
						if(o != null )
						{
							Vector<XmlObject> p = o.getDataClass("preview");
							if(p != null && !p.isEmpty())
								f.url = p.elementAt(0).getDataString("url");
							
							f.name = o.getDataString("alias");
							f.id = o.getDataString("id");
						}
					}
					// A missing count keeps the default 0, and a non-numeric one falls back to 0.
					String n = da.getDataString("totalunread");
					if(n != null)
					{
						try{
							f.unRead = Integer.parseInt(n);
						}catch(Throwable e)
						{
							f.unRead = 0;
						}
					}
					
					Vector<XmlObject> lstmsg = da.getDataClass("lastmessage");
					for(XmlObject o: lstmsg)
					{
						f.msg = o.getDataString("content");
						String b = o.getAttrib("isread");
						// A last message marked isread="true" zeroes the badge even if totalunread
						// was positive; with several lastmessage entries, the last sets msg.
						if(b!=null && b.equals("true"))
						{
							f.unRead = 0;
						}
					}
					
					dataFriends.add( f );
				}
			}
						
			// A fresh adapter is set rather than notifying the old one, because the whole list was
			// rebuilt.
			mAdapter = new MyAdapter();
			mRecyclerView.setAdapter(mAdapter);
		}
    }
	
	@Override
	void onDataReceived(XmlObject d , int type , String call,boolean force , int id)
	{
		System.out.println("AZA MsgFragment test 6");
		// The reply can arrive after the fragment is detached; returning here keeps later
		// getActivity() calls from running on null.
		if(getActivity() == null)
			return;
			
			
		if(type == Application.CALL_TYPE_MSGLIST)
		{
			System.out.println("AZA MsgFragment test 7");
			if(d!=null)
			{				
				// The first-page reply is stored and the whole list rebuilt; a null reply instead
				// shows the base class's reconnect prompt.
				data.add(d);
				onDataReceived(data, Application.CALL_TYPE_MSGLIST, call, false);
			}
			else
				showReconnect(call, force,type );
				
		}
		else if(type == Application.CALL_TYPE_ADDMSGLIST)
		{
			System.out.println("AZA MsgFragment test 8");
			// A failed load for CALL_TYPE_ADDMSGLIST stops the spinner and leaves the list unchanged; the next
			// pull asks for the same page again.
			if(d == null)
			{	
				page--;
				swipeLayout.setRefreshing(false);
				return;
			}
			
			// Keeping the page in data means a later full rebuild gives these entries their
			// message text and unread counts.
			data.add(d);
			
			
			// CALL_TYPE_ADDMSGLIST appends entries without message text or unread count, one per non-null
			// profile.
			Vector<XmlObject> sender = d.getDataClass("sender");
			for(XmlObject object : sender)
			{
				Vector<XmlObject> profile = object.getDataClass("senderprofile");
				for(XmlObject o: profile)
				{
					if(o != null)
					{
						Vector<XmlObject> p = o.getDataClass("preview");
						
						FriendContainer f = new FriendContainer();
						
						if(p != null && !p.isEmpty())
							f.url = p.elementAt(0).getDataString("url");
						
						f.name = o.getDataString("alias");
						f.id = o.getDataString("id");
						
						dataFriends.add(f);
					}
				}
			}
			
			// The existing adapter is notified instead of replaced, since entries were only
			// appended.
			mAdapter.notifyDataSetChanged();
			swipeLayout.setRefreshing(false);
		}
	
    }
	
	
	public void deleteMsg(Vector<FriendContainer> toDelete)
	{
	}
	
	/**
	 * Leaves selection mode: restores the home action bar, drops every selection and redraws so
	 * all checkboxes hide.
	 */
	@Override
	public void hideChecks()
	{
		((MainActivity) getActivity()).forceHomeActionBar();
		
		selectedData.clear();
		showChecks = false;
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean isShowingChecks()
	{
		return showChecks;
	}
	
	@Override
	public void deleteSelectedContent()
	{
		deleteMsg(selectedData);
	}
	
	@Override
	public int selectedData()
	{
		return selectedData.size();
	}
	
	
	/**
	 * Holds the views of one card and handles both its click and its long click.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener
	{
		public ImageView message;
		private CardView cardView;
		public MyImageView mImageView ;
		public CheckBox check;
		public RelativeLayout bottom;
		public TextView name;
		public ImageView msg;
		public TextView msgtext,msgnum;
		
		FriendContainer c;
		
		public ViewHolder(CardView cView,MyAdapter parent)
		{			
			super(cView);

			cardView = cView;	
			cardView .setOnClickListener(this);	
			// c is still null at this point; setData later sets the real tag, which onClick reads.
			cardView .setTag(c);
					
			mImageView   = (MyImageView)cardView.findViewById(R.id.image);
			// width is already set because onCreateViewHolder computes it just before building
			// this holder.
			mImageView  .setMinimumHeight(width);
			mImageView  .setMinimumWidth(width);
			
			bottom = (RelativeLayout)cardView.findViewById(R.id.bottomLayout);
			
			// The bottom bar is one fifth of the card width; a 1080-pixel-wide screen gives width
			// 540 and a bar 108 high.
			FrameLayout.LayoutParams aza = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width  / 5);
			aza.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			
			bottom.setLayoutParams(aza);
			
			mImageView.mContext = getActivity();
			mImageView.setTag(bottom);
			
			check = (CheckBox)cardView.findViewById(R.id.check);
			
			
			name = (TextView)cardView.findViewById(R.id.NameMsg);		
			name.setVisibility(View.VISIBLE);
			
			
			TextView temp= (TextView)cardView.findViewById(R.id.Name);	
			temp .setVisibility(View.GONE); 
			
			
			msg = (ImageView)cardView.findViewById(R.id.msg);
			msgtext = (TextView)cardView.findViewById(R.id.msgtext);
			msgtext.setVisibility(View.VISIBLE);
			
			msgnum = (TextView)cardView.findViewById(R.id.newmsg);
			msg.setVisibility(View.GONE);
		}
		
		public void setData(FriendContainer cc)
		{
			c = cc;
			cardView.setTag(c);
		}

		
		public void onClick(View arg0) 
		{
			// The container comes from the clicked card's tag, which setData keeps current as
			// holders are recycled.
			FriendContainer c = (FriendContainer)arg0.getTag();
			
			if(showChecks)
			{
				// In selection mode a click flips the checkbox and mirrors the new state in
				// selectedData.
				check.setChecked(!check.isChecked());
				if(check.isChecked()==true)
				{
					selectedData.add(c);
				}
				else
					selectedData.remove(c);
				
			}
			else
			    {
			        
			        ActivityOptionsCompat options = ActivityOptionsCompat.
			                makeScaleUpAnimation(mImageView, mImageView.getWidth()/2, 
			                    mImageView.getHeight()/2, 
			                    mImageView.getWidth(), mImageView.getHeight());
			        
			        Intent intent = new Intent(getActivity(),One2OneActivity.class);
			        intent.putExtra("id", c.id);
			        intent.putExtra("name", c.name);
			        intent.putExtra("url", c.url);
			        
			        // The opened thread's id is stored on Application before the activity starts;
			        // its result comes back under REFRESH_DRAWER_ONETONE.
			        Application.one2oneID = c.id;
			        
			        ActivityCompat.startActivityForResult(getActivity(),intent, Application.REFRESH_DRAWER_ONETONE, options.toBundle());

					// Drives the drawer toggle's slide offset from 0 to 1 over 350 ms with
					// deceleration, passing a null drawer view.
					ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
					   anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
					   {
					       @Override
					       public void onAnimationUpdate(ValueAnimator valueAnimator) 
					       {
					           float slideOffset = (Float) valueAnimator.getAnimatedValue();
					           ((MainActivity)getActivity()).getToggle().onDrawerSlide(null, slideOffset);
					       }
					   });
					   anim.setInterpolator(new DecelerateInterpolator());
					   anim.setDuration(350);
					   anim.start();
					   
			    }
		}

		public boolean onLongClick(View v) 
		{
			// A long click toggles selection mode; entering it selects the pressed card and
			// leaving it clears every selection.
			showChecks = !showChecks;
			if(showChecks)
			{
				((MainActivity) getActivity()).forceBackActionBar();
				((MainActivity) getActivity()).openDeleteFriendsMsg();
				
				selectedData.add(c);
			}
			else  
			{
				((MainActivity) getActivity()).forceHomeActionBar();
				selectedData.clear();
			}
			
			mAdapter.notifyDataSetChanged();		

			return true;
		}	
	
	}
	
	
	/**
	 * Half the screen width and a third of its height, recomputed in each onCreateViewHolder; they
	 * size the image view and Picasso's resize.
	 */
	int width , height;
	
	public class MyAdapter extends RecyclerView.Adapter<ViewHolder> 
	{
		private LayoutInflater layoutInflater;
		
		public MyAdapter() 
		{
			layoutInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
		{
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			width  = size.x / 2 ;
			height = size.y / 3;

			
			CardView itemCardView = (CardView) layoutInflater.inflate(R.layout.friendrow, parent, false);
			
			return new ViewHolder(itemCardView, this);
		}


		@Override
		public void onBindViewHolder(ViewHolder holder, final int position)
		{
			holder.setData(dataFriends.elementAt(position));
			
			holder.name.setText(dataFriends.elementAt(position).name);
			
			
			if(showChecks)
				holder.check.setVisibility(View.VISIBLE);
			else
				holder.check.setVisibility(View.GONE);
			// Checkbox state is restored from selectedData on every bind, because recycled holders
			// keep their old check.
			holder.check.setChecked(selectedData.contains(dataFriends.elementAt(position)));
			
			
			
			
			
			holder.msgtext.setText(dataFriends.elementAt(position).msg);
			
			if(dataFriends.elementAt(position).unRead != 0)
			{
				holder.msgnum.setVisibility(View.VISIBLE);
				// Pads the unread badge: 7 shows as "  7  ", 42 as " 42 ", and 100 or more as "99
				// +".
				holder.msgnum.setText(dataFriends.elementAt(position).unRead <10?"  "+dataFriends.elementAt(position).unRead+"  ":dataFriends.elementAt(position).unRead<100?" "+dataFriends.elementAt(position).unRead+" ":"99 +");
			}
			else
				holder.msgnum.setVisibility(View.GONE);
			
			
			
			
			
			// Picasso fits the image within width by height, and onlyScaleDown keeps smaller
			// images from being enlarged.
			Picasso.with(getActivity()).load(dataFriends.elementAt(position).url).resize(width, height).onlyScaleDown().into(holder.mImageView.targetBlur);
		}


		@Override
		public int getItemCount() 
		{
			return dataFriends.size();
		}
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) 
	{
		
		// More is fetched only when dataFriends exactly fills every page loaded so far: with page
		// 1 and page size N, exactly 2N entries. Any other count means the last page was short, so
		// the spinner simply stops.
		if(page * Application.MAX_INBOX_SEARCH + Application.MAX_INBOX_SEARCH == dataFriends.size())
		{
			// page rises before the request; the CALL_TYPE_ADDMSGLIST failure branch lowers it
			// again.
			page++;
			
			if (callBack == null)
				callBack = new AsyncCallback(this);
			
			String httpget = "https://odp.service.example/odp-inboxgrouped.jsp;jsessionid="+Application.getJSessionId()+"?cx-page-ind="+page+"&page-maxamount=15";
			callBack.makeCall(	httpget, false,Application.CALL_TYPE_ADDMSGLIST);
			
		}
		else
			swipeLayout.setRefreshing(false);
				
	}
	
		
}
