/*
 * Shows the user's own preview media as a two-column staggered grid. The data comes either from
 * the cached Application.MyPandoraBox object or from a network request whose result arrives in
 * onDataReceived. That result becomes the dataUrls list of UrlContainer entries, and MyAdapter
 * reads this list directly for its count and bindings. Entries are removed by a confirmed swipe or
 * through a long-press selection mode that fills selectedData for deleteSelected; both paths send
 * "&pid=" fragments through deleteMedias. A tap opens either a video viewer or a full-page image
 * screen, depending on the entry.
 */
package com.prirovio.stand.alone;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.github.brnunes.swipeablerecyclerview.SwipeableRecyclerViewTouchListener;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.util.Vector;

public class BoxFragment extends AzaParseReceiverFrag {
	/**
	 * Stores the given value in the inherited Type field; the no-argument constructor below does
	 * not set it.
	 */
	public BoxFragment(int _Type) {
		Type = _Type;
	}

	public BoxFragment() {
	}

	/**
	 * Set in onCreateView to half the screen width and a third of the screen height. Both bound
	 * the image resize, and width also sets each image's minimum height; a 1080x1920 display gives
	 * 540 and 640.
	 */
	int width;
	int height;
	RecyclerView mRecyclerView;
	MyAdapter mAdapter;
	XmlObject data;
	Toolbar toolbar;
	/**
	 * Selection mode, toggled by a long press: when true, every card shows its checkbox and a tap
	 * toggles selection instead of opening the media.
	 */
	boolean showChecks = false;
	Vector<UrlContainer> selectedData = new Vector<UrlContainer>();
	/**
	 * The list the adapter reads for its count and bindings, so every change to it must be
	 * followed by a notify call on mAdapter.
	 */
	Vector<UrlContainer> dataUrls = new Vector<UrlContainer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the parent's onCreate
		// runs.
		FragName = "My Pandora Box";
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.gallery, container, false);

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Integer division; for example, a 1080x1920 display gives width 540 and height 640.
		width = size.x / 2;
		height = size.y / 3;
		String str = ((MainActivity) getActivity()).getResources().getString(
				R.string.BoxTitleFrag);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(
				str + " " + Application.getMyName());
		FloatingActionButton fab = ((MainActivity) getActivity()).getFabGallery();
		fab.show();
		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gallery);
		StaggeredGridLayoutManager  staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
		// Requests at most 100 previews for the current profile, with the session id carried in
		// the path.
		String httpget = "https://service.example"
				+ "/odp-pandorapreviews.jsp;jsessionid="
				+ Application.getJSessionId() + "?cx-profile-id="
				+ Application.getMyId() + "&upi=0&page-maxamount=100";
		// A cached MyPandoraBox is rendered at once through onDataReceived with status -1 and no
		// request. Otherwise the callback is created on first need and the result arrives later.
		data = Application.MyPandoraBox;
		if (data == null) {
			if (callBack == null) {
				callBack = new AsyncCallback(this);
			}
			// CALL_TYPE_MYPANDORABOX is the one onDataReceived and onUpdate act on; other types are
			// ignored there.
			callBack.makeCall(httpget, false, Application.CALL_TYPE_MYPANDORABOX);
		} else {
			onDataReceived(data, Application.CALL_TYPE_MYPANDORABOX, httpget, false, -1);
		}
		return rootView;
	}
	/**
	 * Removes the selected entries from the list and sends one "&pid=" fragment per entry to
	 * deleteMedias. It then clears the selection and redraws. removeAll matches by identity
	 * because UrlContainer does not override equals. mAdapter must already exist, so a result must
	 * have been received first.
	 */
	void deleteSelected() {
		dataUrls.removeAll(selectedData);
		Vector<String> deleteUrl = new Vector<String>();
		for(UrlContainer selected : selectedData){
			deleteUrl.add("&pid="+selected.id);
		}
		deleteMedias(deleteUrl);
		FlurryAgent.logEvent("Delete My Pandora Media");
		selectedData.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds dataUrls from a fresh result of the same call type and reuses the existing
	 * mAdapter, unlike onDataReceived, which attaches a new adapter and swipe listener. Unlike
	 * onDataReceived, it also skips null preview items. A null result shows the reconnect prompt
	 * instead.
	 */
	void onUpdate(XmlObject result, int type, String call, boolean forceReload) {
		// A result that arrives after the fragment is detached is ignored.
		if (getActivity() != null) {
			if (type == Application.CALL_TYPE_MYPANDORABOX) {
				data = result;
				if (data != null) {
					dataUrls.clear();
					Vector<XmlObject> preview = data.getDataClass("preview");
					for (XmlObject item : preview) {
						if (item != null) {
							UrlContainer urlContainer = new UrlContainer();
							urlContainer.id = item.getDataString("id");
							String urlValue = item.getDataString("url");
							String videoUrlValue = item
									.getDataString("videourl");
							// url and videourl are copied only when present. An entry with a
							// videourl is marked as video, so a tap opens a video viewer rather
							// than the image screen.
							if (urlValue != null) {
								urlContainer.url = urlValue;
							}
							if (videoUrlValue != null) {
								urlContainer.isVideo = true;
								urlContainer.videourl = videoUrlValue;
							}
							dataUrls.add(urlContainer);
						}
					}
					mAdapter.setData(dataUrls);
					mAdapter.notifyDataSetChanged();
				} else {
					showReconnect(call, forceReload, type);
				}
			}
		}
	}

	/**
	 * Turns the result into dataUrls, attaches a new adapter, shows a hint tooltip when there are
	 * no previews, and installs the swipe-to-delete listener. A null result shows the reconnect
	 * prompt.
	 */
	@Override
	void onDataReceived(XmlObject result, int type, String call,
			boolean forceReload, int status) {
		if (getActivity() != null) {
			if (type == Application.CALL_TYPE_MYPANDORABOX) {
				data = result;
				if (data != null) {
					dataUrls.clear();
					Vector<XmlObject> preview = data.getDataClass("preview");
					// Becomes true on the first preview item whatever its content, so it only
					// records whether the list was empty.
					boolean haveAtLeastAnImage = false;
					for (XmlObject item : preview) {
						haveAtLeastAnImage = true;
						UrlContainer urlContainer = new UrlContainer();
						String urlValue = item.getDataString("url");
						String videoUrlValue = item.getDataString("videourl");
						urlContainer.id = item.getDataString("id");
						if (urlValue != null) {
							urlContainer.url = urlValue;
						}
						if (videoUrlValue != null) {
							urlContainer.isVideo = true;
							urlContainer.videourl = videoUrlValue;
						}
						dataUrls.add(urlContainer);
					}
					// A new adapter is attached on every CALL_TYPE_MYPANDORABOX result, replacing any previous
					// one.
					mAdapter = new MyAdapter();
					mRecyclerView.setAdapter(mAdapter);
					// With no previews, a tooltip anchored to the gallery button appears after 800
					// ms and closes on an outside touch or after 9000 ms.
					if(!haveAtLeastAnImage){
						
						final FloatingActionButton fabGallery = (FloatingActionButton) ((MainActivity)getActivity()).findViewById(R.id.fabgallery);
						TooltipManager.getInstance().create((MainActivity) getActivity(), 3)
						  .anchor(fabGallery,TooltipManager.Gravity.RIGHT)
						  .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 9000)
						  .activateDelay(800)
						  .text(R.string.tooltipBoxEmpty)
						  .maxWidth(500)
						  .show();
					}
					// Every item can be swiped. The View-based callbacks only ask for confirmation
					// and report the answer to backListener. The RecyclerView-based callbacks
					// remove the entries and send the delete request.
					final SwipeableRecyclerViewTouchListener  swipeTouchListener = new SwipeableRecyclerViewTouchListener(mRecyclerView,
							                new SwipeableRecyclerViewTouchListener.SwipeListener() {			              
							                    @Override
	                     public boolean canSwipe(int position) {
	                         return true;
	                     }

						                    @Override
						                    public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
						                        
						                    Vector<String> deleteUrl = new Vector<String>();
						    				// Positions come in reverse sorted order, so removing
						    				// higher indexes first keeps lower ones valid; with
						    				// [5, 2], removing index 5 leaves index 2 unchanged.
						    				for (int position : reverseSortedPositions) {
						    					dataUrls.remove(position);
						    					
						    					ViewHolder holder = (ViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
						    					deleteUrl.add("&pid="+holder.container.id);
						    		            mAdapter.notifyItemRemoved(position);
						    		            
						    		        }
						    				mAdapter.notifyDataSetChanged();
						    				deleteMedias(deleteUrl);
						                    }

						                    @Override
						                    public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
						                        Vector<String> deleteUrl = new Vector<String>();
								    			for (int position : reverseSortedPositions) {
								    				dataUrls.remove(position);
								    				ViewHolder holder = (ViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
								    				deleteUrl.add("&pid="+holder.container.id);
								    	            mAdapter.notifyItemRemoved(position);
								    	            
								    	        }
								    			mAdapter.notifyDataSetChanged();
								    			deleteMedias(deleteUrl);
							    			}
						                    @Override
	     public void onDismissedBySwipeLeft(final View recyclerView, final int reverseSortedPositions,final SwipeableRecyclerViewTouchListener.SwipeBackAnswerListener backListener) {
		                        // Yes passes the position to backListener.onDismissed and No
		                        // passes it to onDismissedCancel. Because the dialog cannot be
		                        // cancelled any other way, backListener always receives exactly
		                        // one answer.
		                        AlertDialog.Builder builder;
								builder = new AlertDialog.Builder(getActivity(),
										R.style.AppCompatAlertDialogStyle);
								builder.setTitle(R.string.Warning);
								builder.setCancelable(false);
								builder.setMessage(R.string.MediaDelete);
								builder.setPositiveButton(R.string.Yes,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) { 
										backListener.onDismissed(recyclerView, reverseSortedPositions);
		                        		dialog.cancel();
										          }
					                  });
								builder.setNegativeButton( R.string.No, new DialogInterface.OnClickListener() {
							 		public void onClick(DialogInterface dialog,
									int which) {
										backListener.onDismissedCancel(recyclerView, reverseSortedPositions);
										dialog.cancel();
									}
		                       });
		                    builder.show();
	                     

	                  }
						                    @Override
	 public void onDismissedBySwipeRight(final View recyclerView, final int reverseSortedPositions,final SwipeableRecyclerViewTouchListener.SwipeBackAnswerListener backListener) {
			                        AlertDialog.Builder builder;
									builder = new AlertDialog.Builder(getActivity(),
											R.style.AppCompatAlertDialogStyle);
									builder.setTitle(R.string.Warning);
									builder.setCancelable(false);
									builder.setMessage(R.string.MediaDelete);
									builder.setPositiveButton(R.string.Yes,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											backListener.onDismissed(recyclerView, reverseSortedPositions);
			                        		dialog.cancel();
											          }
						                  });
									builder.setNegativeButton( R.string.No, new DialogInterface.OnClickListener() {
								 		public void onClick(DialogInterface dialog,
										int which) {
											backListener.onDismissedCancel(recyclerView, reverseSortedPositions);
											dialog.cancel();
										}


			                       });
			                    builder.show();


		                  }
						                });
					mRecyclerView.addOnItemTouchListener(swipeTouchListener);
					
					
				} else {
					showReconnect(call, forceReload, type);
				}
			}
		}
	}
	
	/**
	 * Issues one request of type CALL_TYPE_DELETEPANDORAIMAGE on the activity's callback, with every "&pid=" fragment
	 * attached. It needs the fragment to be attached to a MainActivity.
	 */
	public void deleteMedias(Vector<String> deleteUrl) {
		// The "&pid=" fragments are not appended here; makeCallMultiple receives them separately
		// along with the base request.
		String httpget = "https://service.example" + "/odp-deleteprofilepreview.jsp;jsessionid=" + Application.getJSessionId()
				+ "?cmd=ODPManagePandoraPreview&action=DELETE";
		// The activity's callback is created on the first delete and reused afterwards.
		if(((MainActivity) getActivity()).callBack == null){
			((MainActivity) getActivity()).callBack = new AsyncCallback((MainActivity) getActivity());
		}
		((MainActivity) getActivity()).callBack.makeCallMultiple(httpget, false, Application.CALL_TYPE_DELETEPANDORAIMAGE, deleteUrl);
	}

	/**
	 * Keeps no list of its own: it reads the fragment's dataUrls, selectedData and showChecks on
	 * each call, and setData stores nothing.
	 */
	public class MyAdapter extends RecyclerView.Adapter<ViewHolder> {
		private LayoutInflater layoutInflater;

		public MyAdapter() {
			layoutInflater = LayoutInflater.from(getActivity());
		}
		public void setData(Vector<UrlContainer> myDataset) {
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			CardView itemCardView = (CardView) layoutInflater.inflate(
					R.layout.image, parent, false);
			return new ViewHolder(itemCardView, this);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			// Holders are recycled, so the overlay, checkbox visibility and checked state are set
			// on every bind rather than only when a holder is created.
			if (dataUrls.elementAt(position).isVideo) {
				holder.video.setVisibility(View.VISIBLE);
			} else {
				holder.video.setVisibility(View.GONE);
			}
			if (showChecks) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}

			// Checked state comes from membership in selectedData, which is tested by identity.
			holder.check.setChecked(selectedData.contains(dataUrls
					.elementAt(position)));
			// Also stores the entry in the card's tag, where onClick reads it back.
			holder.setData(dataUrls.elementAt(position));
			// Scales the image down only, to fit within width by height, and shows the placeholder
			// while it loads.
			Picasso.with(getActivity()).load(dataUrls.elementAt(position).url)
					.resize(width, height).onlyScaleDown().centerInside()
					.placeholder(R.drawable.default_loading)
					.into(holder.mImageView);
		}

		@Override
		public int getItemCount() {
			return dataUrls.size();
		}

	}

	/**
	 * The card is the target for both click and long click. The bound entry is kept both in
	 * container and in the card's tag.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnLongClickListener {
		private CardView cardView;
		public ImageView mImageView;
		public ImageView video;
		public CheckBox check;
		public boolean isVideo = false;
		UrlContainer container;

		public ViewHolder(CardView v, final MyAdapter adapter) {
			super(v);
			cardView = v;
			cardView.setOnClickListener(this);
			cardView.setOnLongClickListener(this);
			// container is still null in the constructor; setData replaces the tag on every bind.
			cardView.setTag(container);
			mImageView = (ImageView) v.findViewById(R.id.image);
			// Uses width, so every cell is at least as tall as half the screen width.
			mImageView.setMinimumHeight(width);
			video = (ImageView) v.findViewById(R.id.overlay);
			check = (CheckBox) v.findViewById(R.id.check);
		}

		public void setData(UrlContainer pic) {
			container = pic;
			cardView.setTag(container);
		}

		@Override
		public void onClick(final View v) {
			// Chooses among three paths: in selection mode it toggles the checkbox and adds the
			// entry to or removes it from selectedData; a video entry opens a viewer for its
			// videourl; otherwise the full-page image screen opens.
			boolean add = true;
			UrlContainer container = (UrlContainer) v.getTag();
			if (showChecks) {
				check.setChecked(!check.isChecked());
				if (check.isChecked()) {
					add =true;
				} else {
					add=false;
				}
				if(add){
					selectedData.add(container);
				}else{
				    selectedData.remove(container);
				}
			} else if(container.isVideo){
				Intent tostart = new Intent(Intent.ACTION_VIEW);
				Uri fileUri = Uri.parse(container.videourl);
				tostart.setDataAndType(fileUri, "video/*");
				// The scale-up animation starts from the card's centre, computed from the card's
				// position plus half its size.
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
		                v, (int)(v.getX()+v.getWidth()/2), (int)(v.getY()+v.getHeight()/2), 1, 1);
				ActivityCompat.startActivity(getActivity(), tostart, options.toBundle());
			}else {
				ActivityOptionsCompat options =ActivityOptionsCompat
						.makeSceneTransitionAnimation(getActivity(),
						       	 Pair.create((View)mImageView, "picture"));
			
				Intent intent = new Intent(getActivity(), FullPageImageActivity.class);
				intent.putExtra("url", container.url);
				// The loaded drawable is passed through Application.temp so the full-page screen
				// can show it at once. The activity starts with request code REFRESH_DRAWER.
				Application.temp = ((ImageView) ((CardView) v)
						.findViewById(R.id.image)).getDrawable();
				ActivityCompat.startActivityForResult(getActivity(), intent, Application.REFRESH_DRAWER,
						options.toBundle());
				// Animates the drawer toggle's slide offset from 0 to 1 over 350 ms with
				// deceleration while the full-page screen opens.
				ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(
							ValueAnimator valueAnimator) {
						float slideOffset = (Float) valueAnimator
								.getAnimatedValue();
						((MainActivity) getActivity()).getToggle()
								.onDrawerSlide(null, slideOffset);
					}
				});
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(350);
				anim.start();
			}
		}

		@Override
		public boolean onLongClick(final View v) {
			// Entering selection mode selects this card's entry and switches the action bar to
			// back with delete and share options. Leaving it clears the selection and restores the
			// home bar. The full redraw makes every card show or hide its checkbox.
			showChecks = !showChecks;
			if (showChecks) {
				((MainActivity) getActivity()).forceBackActionBar();
				((MainActivity) getActivity()).openDeleteShareOptions();
				selectedData.add(container);
			} else {
				((MainActivity) getActivity()).forceHomeActionBar();  
				selectedData.clear();
			}
			mAdapter.notifyDataSetChanged();
			return true;
		}
	}

	/**
	 * id goes into the "&pid=" delete fragments. url is the image shown in the grid and passed to
	 * the full-page screen. videourl is set only when isVideo is true.
	 */
	public class UrlContainer {
		String id;

		String url;
		String videourl;
		boolean isVideo = false;
	}
}
