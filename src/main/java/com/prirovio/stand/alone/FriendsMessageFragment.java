/*
 * Builds a view pager with two pages, a friends grid and a message list, and binds the activity's
 * TabLayout to it. The pages are created anew each time setupViewPager runs and kept in
 * mFragmentList, which the adapter serves by position. The activity's selection calls reach
 * whichever page is at the pager's current index. Any change in scroll state closes an open check
 * mode first.
 */
package com.prirovio.stand.alone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the Friends tab (ID_FRIENDS) and the Messages tab (ID_MSG), and forwards the selection calls
 * to whichever tab is showing.
 */
public class FriendsMessageFragment extends AzaParseReceiverFrag {
        View rootView;
        MsgFragment msgFrag;
        private TabLayout tabLayout;
        private ViewPager viewPager;
        /**
         * The two lists run in parallel by index: 0 is the friends page with R.string.Friends, 1
         * the messages page with R.string.Messages.
         */
        private final List<AzaParseReceiverFrag> mFragmentList = new ArrayList<AzaParseReceiverFrag>();
        private final List<Integer> mFragmentTitleList = new ArrayList<Integer>();

        public FriendsMessageFragment(int type) {
            Type = type;
        }

        public FriendsMessageFragment() {
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        public void onCreate(Bundle savedInstanceState) {
            FragName = "Sharing Message View";
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.friendsmessage, container, false);
            viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
            setupViewPager(viewPager);

            // The TabLayout lives in the activity's layout, not this fragment's view; it is made
            // visible here and takes its tab titles from getPageTitle.
            tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setBackgroundColor(getResources().getColor(R.color.redpandoraDark));
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.redpandora));

            return rootView;
        }

        /**
         * Returns 0 for friends and 1 for messages.
         */
        public int getPage() {
            return viewPager.getCurrentItem();
        }

        /**
         * These forwarders index mFragmentList with the current pager item, which works because
         * the adapter serves pages in the same order.
         */
        public void hideChecks() {
            mFragmentList.get(viewPager.getCurrentItem()).hideChecks();
        }

        public boolean isShowingChecks() {
            return mFragmentList.get(viewPager.getCurrentItem()).isShowingChecks();
        }

        public void deleteSelectedContent() {
            mFragmentList.get(viewPager.getCurrentItem()).deleteSelectedContent();
        }

        public int selectedData() {
            return mFragmentList.get(viewPager.getCurrentItem()).selectedData();
        }

        private void setupViewPager(ViewPager viewPager) {
            // Cleared so a recreated view does not end up with four pages.
            mFragmentList.clear();
            mFragmentTitleList.clear();
            mFragmentList.add(new FriendsFragment(Application.ID_FRIENDS));
            mFragmentTitleList.add(R.string.Friends);
            msgFrag = new MsgFragment(Application.ID_MSG);
            mFragmentList.add(msgFrag);
            mFragmentTitleList.add(R.string.Messages);
            // This fragment's own platform FragmentManager, matching the android.app.Fragment pages
            // of the v13 adapter; the pages go with this fragment's view.
            ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(adapter);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                    // Fires on every scroll state change, including the start of a drag. Check
                    // mode is therefore closed before the page actually changes, while the current
                    // item is still the page that opened it.
                    if (isShowingChecks()) {
                        ((MainActivity) getActivity()).closeDeleteFriendsMsg();
                        hideChecks();
                    }
                }
            });
        }

        class ViewPagerAdapter extends FragmentStatePagerAdapter {
            public ViewPagerAdapter(FragmentManager manager) {
                super(manager);
            }

            @Override
            public Fragment getItem(int position) {
                // Returns the very instance held in the list, so the forwarded calls reach the
                // page the pager shows.
                return mFragmentList.get(position);
            }

            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public void restoreState(Parcelable arg0, ClassLoader arg1) {
                // Saved pager state is intentionally not restored
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Resolves the stored string resource id through the activity.
                return getActivity().getResources().getString(mFragmentTitleList.get(position));
            }
        }

        @Override
        void onDataReceived(XmlObject d, int type, String call, boolean f, int id) {
            if (getActivity() == null) {
            }
        }
    }
