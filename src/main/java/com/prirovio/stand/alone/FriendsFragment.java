/*
 * Shows the signed-in user's friends as a two-column staggered grid of cards, loaded a page at a
 * time from the friend-list service. Every server answer is kept in data, and onDataReceived turns
 * each "profile" entry into a FriendContainer in dataFriends, the list the adapter binds. The
 * first page arrives as CALL_TYPE_FRIENDLIST and rebuilds the whole list and adapter. A pull on
 * the swipe layout asks for the next page as CALL_TYPE_ADDFRIENDLIST, and its friends are appended
 * to the list. A long press turns on check mode, in which taps fill selectedData, and
 * deleteFriends sends that selection through the activity's callback.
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

public class FriendsFragment extends AzaParseReceiverFrag implements SwipyRefreshLayout.OnRefreshListener {
        /**
         * Check mode flag. onLongClick toggles it and hideChecks clears it. Both taps and binding
         * read it to decide between selecting and opening, and whether checkboxes show.
         */
        boolean showChecks = false;
        /**
         * Set in onCreateViewHolder to a third of the screen height (height) and half the screen
         * width (width). Both are used as Picasso resize bounds; width also sets the card image's
         * minimum size and its bottom strip height.
         */
        int height;
        int width;
        MyAdapter mAdapter;
        SwipyRefreshLayout swipeLayout;
        RecyclerView mRecyclerView;
        /**
         * Raw server answers, one per loaded page, in request order. As a field it survives view
         * recreation, so a rebuilt view lists every page again without a new request. onRefresh
         * inspects the last element to decide if more pages exist.
         */
        Vector<XmlObject> data;
        /**
         * Holds the same FriendContainer objects that are in dataFriends. FriendContainer does not
         * override equals, so contains, remove and removeAll match by identity.
         */
        Vector<FriendContainer> selectedData = new Vector<FriendContainer>();
        /**
         * Page index sent as cx-profile-buddy-ind. It starts at 0, onRefresh raises it and a
         * failed page lowers it again.
         */
        int page = 0;
        Vector<FriendContainer> dataFriends = new Vector<FriendContainer>();

        /**
         * Stores the given type in the inherited Type field; FriendsMessageFragment passes
         * Application.ID_FRIENDS.
         */
        public FriendsFragment(int type) {
            Type = type;
        }

        /**
         * The platform recreates fragments through a public no-argument constructor; this one
         * leaves Type at its default.
         */
        public FriendsFragment() {
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        public void onCreate(Bundle savedInstanceState) {
            FragName = null;
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.layoutlist, container, false);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.listview);
            swipeLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorSchemeResources(R.color.indicator_1, R.color.indicator_2, R.color.indicator_3,
                    R.color.indicator_4);
            // Two vertical columns, so each card is about half the screen wide, which matches the
            // width computed in onCreateViewHolder.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
                    StaggeredGridLayoutManager.VERTICAL); // (int spanCount,
                                                          // int orientation)
            mRecyclerView.setLayoutManager(staggeredGridLayoutManager);

            // Requests at most 15 friends for the current page. On a fresh fragment page is 0.
            // When data already holds answers, this URL only travels along as the call string.
            String httpget = "https://backend.service.example/odp-pandorafriends.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id="
                    + Application.getMyId() + "&cx-profile-buddy-ind=" + page + "&page-maxamount=15";
            // On first creation data is null. A cached Application.MyPandoraFriends answer then
            // becomes page 0, so no request is made.
            if (data == null && Application.MyPandoraFriends != null) {
                data = new Vector<XmlObject>();
                data.add(Application.MyPandoraFriends);
            } else if (data == null) {
                data = new Vector<XmlObject>();
            }
            // Empty only when there was neither a cached answer nor an earlier page; otherwise the
            // list is rebuilt from the stored answers.
            if (data.isEmpty()) {
                if (callBack == null) {
                    callBack = new AsyncCallback(this);
                }
                // CALL_TYPE_FRIENDLIST marks the first page; the response arrives in the single-object
                // onDataReceived.
                callBack.makeCall(httpget, false, Application.CALL_TYPE_FRIENDLIST);
            } else {
                // Passing every stored answer rebuilds dataFriends from all pages, so pages loaded
                // before the view was recreated appear again.
                onDataReceived(data, Application.CALL_TYPE_FRIENDLIST, httpget, false);
            }
            return rootView;
        }

        /**
         * Rebuilds dataFriends from every answer in d. It clears the list, then reads each
         * "profile" child of each answer: image url and videourl come from its first "preview"
         * child, name and id from "alias" and "id". Any other type or a null d leaves everything
         * unchanged. Example: answers holding 15 and 4 profiles give 19 cards.
         */
        void onDataReceived(Vector<XmlObject> d, int type, String call, boolean f) {
            if (type == Application.CALL_TYPE_FRIENDLIST && d != null) {
                dataFriends.clear();
                for (XmlObject object : d) {
                    Vector<XmlObject> profile = object.getDataClass("profile");
                    for (XmlObject o : profile) {
                        // Null profile entries are skipped, so a page can yield fewer cards than
                        // its profile count.
                        if (o != null) {
                            Vector<XmlObject> p = o.getDataClass("preview");
                            FriendContainer f1 = new FriendContainer();
                            // A friend without a preview keeps url and videourl null and isVideo
                            // false.
                            if (p != null && !p.isEmpty()) {
                                f1.url = p.elementAt(0).getDataString("url");
                                f1.videourl = p.elementAt(0).getDataString("videourl");
                                // isVideo only records that a videourl exists.
                                if (f1.videourl != null) {
                                    f1.isVideo = true;
                                }
                            }
                            f1.name = o.getDataString("alias");
                            f1.id = o.getDataString("id");
                            dataFriends.add(f1);
                        }
                    }
                }
                // A fresh adapter replaces the old one because the list was cleared and refilled.
                mAdapter = new MyAdapter();
                mRecyclerView.setAdapter(mAdapter);
            }
        }

        /**
         * CALL_TYPE_FRIENDLIST is the first page and CALL_TYPE_ADDFRIENDLIST a further page from onRefresh. Nothing happens
         * once the fragment has no activity, so no view is touched after detach.
         */
        @Override
        void onDataReceived(XmlObject d, int type, String call, boolean f, int id) {

            if (getActivity() == null) {

            } else if (type == Application.CALL_TYPE_FRIENDLIST) {
                if (d != null) {
                    // Stored first, so a later view rebuild and onRefresh both count this page;
                    // the full rebuild then draws it.
                    data.add(d);
                    onDataReceived(data, Application.CALL_TYPE_FRIENDLIST, call, false);
                } else {
                    // A null answer is treated as a failed request, and the call, flag and type
                    // are handed to showReconnect.
                    showReconnect(call, f, type);
                }
            } else if (type == Application.CALL_TYPE_ADDFRIENDLIST) {
                if (d != null) {
                    data.add(d);
                    // Only this page's profiles are appended, mapped as in the list variant, so
                    // existing cards stay and notifyDataSetChanged reveals the new ones.
                    Vector<XmlObject> profile = d.getDataClass("profile");
                    for (XmlObject o : profile) {
                        if (o != null) {
                            Vector<XmlObject> p = o.getDataClass("preview");
                            FriendContainer f1 = new FriendContainer();
                            if (p != null && !p.isEmpty()) {
                                f1.url = p.elementAt(0).getDataString("url");
                                f1.videourl = p.elementAt(0).getDataString("videourl");
                                if (f1.videourl != null) {
                                    f1.isVideo = true;
                                }
                            }
                            f1.name = o.getDataString("alias");
                            f1.id = o.getDataString("id");
                            dataFriends.add(f1);

                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // Stops the spinner that the pull started.
                    swipeLayout.setRefreshing(false);
                } else {
                    // The page did not come, so the next pull asks for it again.
                    page--;
                    swipeLayout.setRefreshing(false);
                }

            }
        }

        /**
         * Removes the selection locally before the request, then sends one call of type CALL_TYPE_DELETEPANDORAFRIENDS with a
         * cx-buddy-id suffix per friend. The callback belongs to MainActivity, so the reply goes
         * there.
         */
        public void deleteFriends() {
            // Removes the selected friends from the grid before any reply arrives, matching by
            // identity.
            dataFriends.removeAll(selectedData);
            // One suffix per selected friend; selecting ids a and b gives "&cx-buddy-id=a" and
            // "&cx-buddy-id=b".
            Vector<String> deleteUrl = new Vector<String>();
            for (FriendContainer u : selectedData) {
                deleteUrl.add("&cx-buddy-id=" + u.id);
            }

            String httpget = "https://backend.service.example/odp-deleteprofilefriend.jsp;jsessionid=" + Application.getJSessionId() + "?cmd=ODPRemovePandoraBuddy";
            // Creates the activity's callback on first use, bound to the activity.
            if (((MainActivity) getActivity()).callBack == null) {
                ((MainActivity) getActivity()).callBack = new AsyncCallback(((MainActivity) getActivity()));
            }
            ((MainActivity) getActivity()).callBack.makeCallMultiple(httpget, false, Application.CALL_TYPE_DELETEPANDORAFRIENDS, deleteUrl);
            // hideChecks then also redraws the grid, which drops the removed cards and hides the
            // checkboxes.
            selectedData.clear();
            hideChecks();
        }

        /**
         * Leaves check mode: restores the home action bar, empties the selection and redraws every
         * card so the checkboxes disappear. It needs mAdapter set, which happens once the first
         * page has been listed.
         */
        public void hideChecks() {
            ((MainActivity) getActivity()).forceHomeActionBar();
            selectedData.clear();
            showChecks = false;
            mAdapter.notifyDataSetChanged();
        }

        /**
         * This method, hideChecks, deleteSelectedContent and selectedData are the calls
         * FriendsMessageFragment forwards to the tab that is showing.
         */
        public boolean isShowingChecks() {
            return showChecks;
        }

        public void deleteSelectedContent() {
            deleteFriends();
        }

        /**
         * Returns the number of selected friends, not the selection itself.
         */
        public int selectedData() {
            return selectedData.size();
        }

        /**
         * The swipe direction is ignored; every pull is handled the same way.
         */
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            // Only load the next page when the last one came back full; the answers in data count,
            // not the list, which shrinks when friends are deleted.
            if (!data.isEmpty() && data.lastElement().getDataClass("profile").size() == Application.MAX_FRIEND_SEARCH) {
                // Advanced before the URL is built, so the request asks for the next index. With
                // 15 friends on page 0, page 1 is requested. With 15 more on page 1, page 2 is
                // requested; with 14, loading stops.
                page++;
                // Created lazily with this fragment as receiver, so the answer comes back through
                // onDataReceived with CALL_TYPE_ADDFRIENDLIST.
                if (callBack == null) {
                    callBack = new AsyncCallback(this);
                }
                String httpget = "https://backend.service.example/odp-pandorafriends.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id="
                        + Application.getMyId() + "&cx-profile-buddy-ind=" + page + "&page-maxamount=15";
                callBack.makeCall(httpget, false, Application.CALL_TYPE_ADDFRIENDLIST);
            } else {
                // There is no further page, so the spinner stops at once.
                swipeLayout.setRefreshing(false);
            }

        }

        /**
         * One friend card. Its image, name and checkbox are looked up once in the constructor, and
         * bound friend data arrives through setData.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private CardView cardView;
            public MyImageView mImageView;
            public RelativeLayout bottom;
            public ImageView message;
            public ImageView msg;
            public CheckBox check;
            FriendContainer container;
            public TextView name;

            public ViewHolder(CardView cView, MyAdapter parent) {
                super(cView);
                cardView = cView;
                cardView.setOnClickListener(this);
                cardView.setOnLongClickListener(this);
                // The tag is replaced on every bind by setData; onClick reads the friend back from
                // it.
                cardView.setTag(container);
                mImageView = (MyImageView) cardView.findViewById(R.id.image);
                // A square minimum of half the screen width.
                mImageView.setMinimumHeight(width);
                mImageView.setMinimumWidth(width);
                bottom = (RelativeLayout) cardView.findViewById(R.id.bottomLayout);
                // The bottom strip is a fifth of the cell width; a 1080 px wide screen gives width
                // 540 and a 108 px strip.
                FrameLayout.LayoutParams aza = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, width / 5);
                aza.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                bottom.setLayoutParams(aza);
                mImageView.mContext = getActivity();
                mImageView.setTag(bottom);
                check = (CheckBox) cardView.findViewById(R.id.check);
                name = (TextView) cardView.findViewById(R.id.Name);
                msg = (ImageView) cardView.findViewById(R.id.msg);
                msg.setVisibility(View.GONE);
                // Opens the one-to-one chat with the friend bound at click time, passing id, name
                // and preview url.
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ActivityOptionsCompat options;
                        // Creates the start bounds of the cell selected
                        options = ActivityOptionsCompat.makeScaleUpAnimation(mImageView, mImageView.getWidth() / 2, mImageView.getHeight() / 2,
                                mImageView.getWidth(), mImageView.getHeight());
                        Intent intent = new Intent(getActivity(), One2OneActivity.class);
                        intent.putExtra("id", container.id);
                        intent.putExtra("name", container.name);
                        intent.putExtra("url", container.url);

                        // Started through the activity with request code REFRESH_DRAWER, so the result goes
                        // to the activity.
                        ActivityCompat.startActivityForResult(getActivity(), intent, Application.REFRESH_DRAWER, options.toBundle());
                        // Drives the drawer toggle from 0 to 1 over 350 ms with deceleration while
                        // the new activity opens; the same animation follows a plain tap.
                        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                                ((MainActivity) getActivity()).getToggle().onDrawerSlide(null, slideOffset);
                            }
                        });
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setDuration(350);
                        anim.start();

                    }
                });
            }

            /**
             * Called on each bind, keeping the field and the card tag on the same friend when a
             * holder is recycled.
             */
            public void setData(FriendContainer c) {
                container = c;
                cardView.setTag(container);
            }

            @Override
            public void onClick(View arg0) {
                // This local shadows the field but holds the same object once setData has run.
                FriendContainer container = (FriendContainer) arg0.getTag();
                if (showChecks) {
                    // In check mode a tap flips the box and adds or removes this friend in the
                    // selection.
                    check.setChecked(!check.isChecked());
                    if (check.isChecked()) {
                        selectedData.add(container);
                    } else {
                        selectedData.remove(container);
                    }
                } else {
                    ActivityOptionsCompat options;
                    options = ActivityOptionsCompat.makeScaleUpAnimation(mImageView, mImageView.getWidth() / 2, mImageView.getHeight() / 2,
                            mImageView.getWidth(), mImageView.getHeight());
                    // Outside check mode a tap opens FullPeekActivity for this friend, scaling up
                    // from the image centre.
                    Intent intent = new Intent(getActivity(), FullPeekActivity.class);
                    intent.putExtra("id", container.id);
                    ActivityCompat.startActivityForResult(getActivity(), intent, Application.REFRESH_DRAWER, options.toBundle());
                    ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float slideOffset = (Float) valueAnimator.getAnimatedValue();
                            ((MainActivity) getActivity()).getToggle().onDrawerSlide(null, slideOffset);
                        }
                    });
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.setDuration(350);
                    anim.start();
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // Entering check mode selects the pressed friend at once; leaving it empties the
                // selection. Either way every card is redrawn to show or hide its checkbox.
                showChecks = !showChecks;
                if (showChecks) {
                    ((MainActivity) getActivity()).forceBackActionBar();
                    ((MainActivity) getActivity()).openDeleteFriendsMsg();
                    selectedData.add(container);
                } else {
                    ((MainActivity) getActivity()).forceHomeActionBar();
                    ((MainActivity) getActivity()).closeDeleteFriendsMsg();
                    selectedData.clear();
                }
                mAdapter.notifyDataSetChanged();
                return true;
            }

        }

        // Adapter
        public class MyAdapter extends RecyclerView.Adapter<ViewHolder> {
            /**
             * Taken from the activity at construction; a new adapter is built after each full list
             * load.
             */
            private LayoutInflater layoutInflater;

            public MyAdapter() {
                layoutInflater = LayoutInflater.from(getActivity());
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The screen size is read for each new holder and written into the fragment's
                // width and height; a 1080×1920 display gives width 540 and height 640.
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                width = size.x / 2;
                height = size.y / 3;
                CardView itemCardView = (CardView) layoutInflater.inflate(R.layout.friendrow, parent, false);
                return new ViewHolder(itemCardView, this);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, final int position) {
                // Bound first, so the holder's click handlers act on this friend.
                holder.setData(dataFriends.elementAt(position));
                holder.name.setText(dataFriends.elementAt(position).name);
                if (showChecks) {
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    holder.check.setVisibility(View.GONE);
                }
                // The tick is recomputed from the selection on every bind, so a recycled holder
                // never keeps a previous friend's state.
                holder.check.setChecked(selectedData.contains(dataFriends.elementAt(position)));
                // set image
                Picasso.with(getActivity()).load(dataFriends.elementAt(position).url).resize(width, height).onlyScaleDown()
                        .into(holder.mImageView.targetBlur);
            }

            @Override
            public int getItemCount() {
                return dataFriends.size();
            }

        }

        /**
         * One friend as shown on a card. Selection relies on object identity, because there is no
         * equals override.
         */
        public class FriendContainer {
            String url;
            String videourl;

            boolean isVideo = false;
            String name;
            String id;
        }
    }
