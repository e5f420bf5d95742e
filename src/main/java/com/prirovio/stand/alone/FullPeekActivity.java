/*
 * Builds a profile screen from one server reply, then tracks block state in the options menu.
 * onCreate works out the profile id and requests the profile. onDataReceived fills the header, the
 * optional detail rows and a paged gallery from the reply, or offers a reconnect when the reply is
 * null. The menu captured in onCreateOptionsMenu is later changed by block and unblock replies,
 * and every menu action waits until the profile has arrived. The gallery adapter keeps the entry
 * list it is given, and its tap handler opens either an external video player or the full-page
 * image screen.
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
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import github.chenupt.springindicator.SpringIndicator;
import github.chenupt.springindicator.viewpager.ScrollerViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Shows another user's profile, fetched by id, with its preview gallery and block, unblock and
 * report actions. Server replies come back through onDataReceived, keyed by the type passed to
 * makeCall: CALL_TYPE_FULLPROFILE loads the profile, CALL_TYPE_BLOCKUSER follows a block and
 * CALL_TYPE_UNBLOCKUSER follows an unblock.
 */
public class FullPeekActivity extends AzaParseReceiverAct
{
    /**
     * Parsed profile reply. It is null until a non-null CALL_TYPE_FULLPROFILE reply arrives, and
     * onOptionsItemSelected ignores every item while it stays null.
     */
    XmlObject data;
    /**
     * Captured in onCreateOptionsMenu so block and unblock replies can swap which of the two items
     * is visible.
     */
    Menu menu;
    /**
     * Profile to load, kept across recreation through onSaveInstanceState.
     */
    String id;
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ActivityName = "Friends Pandora Box";
        // Window features must be requested before setContentView adds content, so this comes
        // first.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullpeekact);
        // Placeholder title shown until the alias from the reply replaces it.
        mTitle = getResources().getString(R.string.Loading);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.kiss);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);


        // One colour for the background and both scrims keeps the header the same colour whether
        // it is expanded or collapsed.
        CollapsingToolbarLayout collapsing_toolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsing_toolbar.setBackgroundColor(getResources().getColor(R.color.redpandora));
        collapsing_toolbar.setStatusBarScrimColor(getResources().getColor(R.color.redpandora));
        collapsing_toolbar.setContentScrimColor(getResources().getColor(R.color.redpandora));

        // A fresh launch reads the id from the intent, and a recreated activity uses the copy
        // saved in onSaveInstanceState.
        if (savedInstanceState == null)
            id = getIntent().getStringExtra("id");
        else
            id = savedInstanceState.getString("id");

        // The session id goes in the path as a jsessionid segment and the profile id as a query
        // parameter.
        String httpget = "https://api.backend.example/odp-profile.jsp;jsessionid=" + Application.getJSessionId() + "?cx-profile-id=" + id;

        // Without a reply, the profile is requested asynchronously and arrives in onDataReceived.
        // With one, it is replayed through the same handler with id -1.
        if (data == null)
        {
            // callBack is shared with the block and unblock actions and is created by whichever
            // needs it first.
            if (callBack == null)
                callBack = new AsyncCallback(FullPeekActivity.this);

            callBack.makeCall(httpget, false, Application.CALL_TYPE_FULLPROFILE);
        } else
        {
            onDataReceived(data, Application.CALL_TYPE_FULLPROFILE, httpget, false, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Written before calling super so the id is in the bundle the framework keeps.
        savedInstanceState.putString("id", id);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Title shown in both the action bar and the collapsing toolbar.
     */
    private CharSequence mTitle;

    /**
     * Dispatches on type. The trailing id parameter shadows the field of the same name and is not
     * read here.
     */
    @Override
    void onDataReceived(XmlObject receivedData, int type, String call, boolean force, int id)
    {
        if (type == Application.CALL_TYPE_FULLPROFILE)
        {
            // Stored even when null, so after a failed load the menu actions stay inert.
            data = receivedData;
            AVLoadingIndicatorView av = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView);
            TextView loadingview = (TextView) this.findViewById(R.id.loadingview);
            // The loading views are hidden on both success and failure.
            loadingview.setVisibility(View.GONE);
            av.setVisibility(View.GONE);
            if (data != null)
            {
                // Gallery entries, one per preview element, in reply order.
                Vector<UrlContainer> dataUrls = new Vector<UrlContainer>();
                mTitle = data.getDataString("alias");
                CollapsingToolbarLayout collapsing_toolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
                collapsing_toolbar.setTitle(mTitle);
                getSupportActionBar().setTitle(mTitle);

                TextView description = (TextView) findViewById(R.id.description);
                String desc = data.getDataString("description");
                // The description shows only when it is present and non-empty. Otherwise View.GONE
                // removes its view from the layout.
                if (desc != null && !desc.isEmpty())
                    description.setText(data.getDataString("description"));
                else
                    description.setVisibility(View.GONE);

                // The age, gender and country rows each collapse when the reply has no such key.
                if (data.hasDataString("age"))
                {
                    TextView ageValue = (TextView) findViewById(R.id.ageValue);
                    ageValue.setText(data.getDataString("age"));
                } else
                {
                    LinearLayout ageLayout = (LinearLayout) findViewById(R.id.ageLayout);
                    ageLayout.setVisibility(View.GONE);
                }

                if (data.hasDataString("gender"))
                {
                    TextView genderValue = (TextView) findViewById(R.id.genderValue);
                    genderValue.setText(data.getDataString("gender"));
                } else
                {
                    LinearLayout genderLayout = (LinearLayout) findViewById(R.id.genderLayout);
                    genderLayout.setVisibility(View.GONE);
                }


                // Country is read with the key country|name exactly as written.
                if (data.hasDataString("country|name"))
                {
                    TextView countryValue = (TextView) findViewById(R.id.countryValue);
                    countryValue.setText(data.getDataString("country|name"));
                } else
                {
                    LinearLayout countryLayout = (LinearLayout) findViewById(R.id.countryLayout);
                    countryLayout.setVisibility(View.GONE);
                }

                // The metadata search covers the whole reply tree. Each recognised id attribute
                // fills one optional row, and any other id is skipped.
                Vector<XmlObject> vec = data.getDataClassSearchTree("metadata");

                if (vec != null && !vec.isEmpty())
                    for (XmlObject o : vec)
                    {
                        String att = o.getAttrib("id");
                        // Each matched row is made visible, then hidden again if the translated
                        // value equals the NoAnswer text. If the same id appears twice, the later
                        // entry wins.
                        if (att != null && att.equals("cx_profile_ethnicity"))
                        {
                            String val = o.getDataString("value");
                            LinearLayout ethinicityLayout = (LinearLayout) findViewById(R.id.ethinicityLayout);

                            ethinicityLayout.setVisibility(View.VISIBLE);
                            TextView ethinicityValue = (TextView) findViewById(R.id.ethinicityValue);

                            // translateId turns the stored value into display text. Comparing that
                            // text with the NoAnswer string is how an unanswered field is
                            // detected.
                            String s = Application.translateId(val);
                            if (getResources().getString(R.string.NoAnswer).equals(s))
                                ethinicityLayout.setVisibility(View.GONE);
                            else
                                ethinicityValue.setText(s);
                        } else if (att != null && att.equals("cx_profile_gender_id"))
                        {
                            String val = o.getDataString("value");
                            LinearLayout genderIdLayout = (LinearLayout) findViewById(R.id.genderIdLayout);
                            genderIdLayout.setVisibility(View.VISIBLE);
                            TextView genderIdValue = (TextView) findViewById(R.id.genderIdValue);

                            String s = Application.translateId(val);
                            if (getResources().getString(R.string.NoAnswer).equals(s))
                                genderIdLayout.setVisibility(View.GONE);
                            else
                                genderIdValue.setText(s);
                        } else if (att != null && att.equals("cx_profile_dating_public_marital_status"))
                        {
                            String val = o.getDataString("value");
                            LinearLayout relationLayout = (LinearLayout) findViewById(R.id.relationLayout);
                            relationLayout.setVisibility(View.VISIBLE);
                            TextView relationValue = (TextView) findViewById(R.id.relationValue);
                            String s = Application.translateId(val);
                            if (getResources().getString(R.string.NoAnswer).equals(s))
                                relationLayout.setVisibility(View.GONE);
                            else
                                relationValue.setText(s);
                        }
                    }


                // Each preview becomes one page. A videourl marks it as a video, while url still
                // supplies the still image drawn for that page.
                Vector<XmlObject> previews = data.getDataClass("pandoraprofilepreview");
                for (XmlObject o : previews)
                {
                    UrlContainer u = new UrlContainer();
                    String url = o.getDataString("url");
                    String videoUrl = o.getDataString("videourl");
                    u.id = o.getDataString("id");
                    if (url != null)
                        u.url = url;
                    if (videoUrl != null)
                    {
                        u.isVideo = true;
                        u.videourl = videoUrl;
                    }
                    dataUrls.add(u);
                }

                ScrollerViewPager viewPager = (ScrollerViewPager) findViewById(R.id.view_pager);
                SpringIndicator springIndicator = (SpringIndicator) findViewById(R.id.indicator);

                // The adapter holds this vector itself, not a copy.
                ViewPagerAdapter adapter = new ViewPagerAdapter(dataUrls);

                viewPager.setAdapter(adapter);
                // The indicator is attached in every case but made visible only when at least one
                // preview exists.
                springIndicator.setViewPager(viewPager);
                if (!dataUrls.isEmpty())
                    springIndicator.setVisibility(View.VISIBLE);
            } else
            {
                // A null profile reply goes to the reconnect prompt with the original call, force
                // flag and type.
                showReconnect(call, force, type);
            }
        } else if (type == Application.CALL_TYPE_BLOCKUSER)
        {
            // A null reply changes nothing. On success a snackbar confirms the block and the menu
            // switches to offering unblock.
            if (receivedData != null)
            {
                Snackbar s = Snackbar.make(findViewById(R.id.coordinator), R.string.userBlocked, Snackbar.LENGTH_SHORT);
                // Color.parseColor takes a colour string, so the colour comes from a string
                // resource rather than a colour resource.
                s.getView().setBackgroundColor(Color.parseColor("" + getResources().getString(R.string.redpandoraString)));
                s.show();
                MenuItem block = menu.findItem(R.id.menublock);
                block.setVisible(false);
                MenuItem unblock = menu.findItem(R.id.menuunblock);
                unblock.setVisible(true);
            }
        } else if (type == Application.CALL_TYPE_UNBLOCKUSER)
        {
            // Mirrors the block branch: the menu goes back to offering block.
            if (receivedData != null)
            {
                Snackbar s = Snackbar.make(findViewById(R.id.coordinator), R.string.userUnBlocked, Snackbar.LENGTH_SHORT);
                s.getView().setBackgroundColor(Color.parseColor("" + getResources().getString(R.string.redpandoraString)));
                s.show();
                MenuItem block = menu.findItem(R.id.menublock);
                block.setVisible(true);
                MenuItem unblock = menu.findItem(R.id.menuunblock);
                unblock.setVisible(false);
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Block starts visible and unblock hidden. No block state is read from the reply, so the
        // items change only after a block or unblock reply.
        getMenuInflater().inflate(R.menu.peekmenu, menu);
        menu.findItem(R.id.menublock).setVisible(true);
        menu.findItem(R.id.menuunblock).setVisible(false);
        // Kept so onDataReceived can toggle these items later.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Starts as true, so any selection made before the profile loads is reported as handled.
        boolean result = true;
        if (data != null)
        {
            // One builder serves whichever confirmation dialog the chosen item needs.
            AlertDialog.Builder builder = new AlertDialog.Builder(FullPeekActivity.this, R.style.AppCompatAlertDialogStyle);

            switch (item.getItemId())
            {
                // Any item not listed below, including the home arrow, returns RESULT_OK and
                // closes. Lollipop and later use the shared-element exit transition through
                // finishAfterTransition.
                default:
                {
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        finishAfterTransition();
                    else
                        finish();
                    // Only this branch takes its result from the superclass. The other cases keep
                    // true.
                    result = super.onOptionsItemSelected(item);
                    break;
                }

                case R.id.menublock:
                    if (data != null)
                    {

                        // The request is sent only after the user confirms, and its reply arrives
                        // as CALL_TYPE_BLOCKUSER.
                        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The target is the id from the reply, not the id extra used to
                                // load it, and the cmd value selects adding a block.
                                String httpget = "https://api.backend.example/odp-addprofileblock.jsp;jsessionid=" + Application.getJSessionId() + "?cx-m-target-id=" + data.getDataString("id") + "&cmd=ODPAddBlock";
                                if (callBack == null)
                                    callBack = new AsyncCallback(FullPeekActivity.this);
                                callBack.makeCall(httpget, false, Application.CALL_TYPE_BLOCKUSER);
                                dialog.cancel();
                            }
                        });

                        builder.setNegativeButton(R.string.Cancel, null);
                        builder.setMessage(R.string.BlockMsg);
                        builder.show();
                    }
                    break;
                case R.id.menuunblock:
                    if (data != null)
                    {

                        // This is the same confirmation flow, with the reply arriving as
                        // CALL_TYPE_UNBLOCKUSER.
                        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Same endpoint as blocking. Only the cmd value differs, and it
                                // selects deleting the block.
                                String httpget = "https://api.backend.example/odp-addprofileblock.jsp;jsessionid=" + Application.getJSessionId() + "?cx-m-target-id=" + data.getDataString("id") + "&cmd=ODPDeleteBlock";
                                if (callBack == null)
                                    callBack = new AsyncCallback(FullPeekActivity.this);
                                callBack.makeCall(httpget, false, Application.CALL_TYPE_UNBLOCKUSER);
                                dialog.cancel();
                            }
                        });

                        builder.setNegativeButton(R.string.Cancel, null);
                        builder.setMessage(R.string.UnBlockMsg);
                        builder.show();
                    }
                    break;
                case R.id.menureport:
                    // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle
                    // mailto links.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:abuse@reports.example"));
                    // Replaces the **val** token in the ReportUser template with the profile id.
                    // For example, a template containing **val** with id 42 gives the same text
                    // with 42 in its place.
                    String subject = getResources().getString(R.string.ReportUser).replace("**val**", data.getDataString("id"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    startActivity(Intent.createChooser(emailIntent, subject));
                    break;
            }
        }
        return result;
    }

    /**
     * One gallery entry. url is the still image loaded for the page, and videourl is set only when
     * isVideo is true and is what a tap opens.
     */
    public class UrlContainer
    {
        String id;
        String url;
        boolean isVideo = false;
        String videourl;
    }


    /**
     * Each page is an inflated view added straight to the pager. That same view serves as the page
     * key checked by isViewFromObject.
     */
    class ViewPagerAdapter extends PagerAdapter
    {
        private List<UrlContainer> imageList = new ArrayList<UrlContainer>();
        LayoutInflater inflater;
        /**
         * Screen width in pixels, measured once. Every image is requested as a square of this
         * width on each side.
         */
        int width;

        public ViewPagerAdapter(List<UrlContainer> list)
        {
            WindowManager wm = (WindowManager) FullPeekActivity.this.getSystemService(FullPeekActivity.this.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            width = size.x;
            imageList = list;
            inflater = FullPeekActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount()
        {
            return imageList.size();
        }

        @Override
        public int getItemPosition(Object object)
        {

            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of reusing
            // existing views.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {

            // The page key is the view itself, so removing it undoes the addView in
            // instantiateItem.
            container.removeView((View) object);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inflated without a parent, because addView below attaches it.
            View new_view = inflater.inflate(R.layout.imageprofile, null);

            ImageView overlay = (ImageView) new_view.findViewById(R.id.overlay);
            // The overlay appears only on video entries.
            if (imageList.get(position).isVideo)
                overlay.setVisibility(View.VISIBLE);
            else
                overlay.setVisibility(View.GONE);

            ImageView image = (ImageView) new_view.findViewById(R.id.image);

            // Picasso shrinks the image to the width-by-width square but never enlarges a smaller
            // one, crops from the centre, and shows the placeholder until loading finishes.
            Picasso.with(FullPeekActivity.this).load(imageList.get(position).url).resize(width, width).placeholder(R.drawable.default_loading).onlyScaleDown().centerCrop().into(image);
            // The entry is stored as the view tag so the shared click listener knows which page
            // was tapped.
            image.setTag(imageList.get(position));

            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    UrlContainer c = (UrlContainer) view.getTag();
                    if (c.isVideo)
                    {
                        final Intent tostart = new Intent(Intent.ACTION_VIEW);
                        tostart.setDataAndType(Uri.parse(c.videourl), "video/*");
                        // The scale-up starts from a 1 by 1 area at the centre of the tapped view.
                        // For a view at x 100 and 400 wide, the start x is 100 + 400 / 2 = 300.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, (int) (view.getX() + view.getWidth() / 2), (int) (view.getY() + view.getHeight() / 2),
                                1, 1);
                        ActivityCompat.startActivity(FullPeekActivity.this, tostart, options.toBundle());
                    } else
                    {
                        // Images open with a shared-element transition named picture.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(FullPeekActivity.this, Pair.create(view, "picture"));
                        final Intent intent = new Intent(FullPeekActivity.this, FullPageImageActivity.class);
                        intent.putExtra("url", c.url);
                        // The drawable already on screen is put in Application.temp before the
                        // image screen starts.
                        Application.temp = ((ImageView) view.findViewById(R.id.image)).getDrawable();
                        // Request code 1000 identifies this launch in any result it returns.
                        ActivityCompat.startActivityForResult(FullPeekActivity.this, intent, 1000, options.toBundle());
                    }
                }
            });
            container.addView(new_view);

            return new_view;

        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

}
