/*
 * Shows a picked media item, lets the user type a caption with an emoji keyboard, and returns both
 * to the caller. The item and flags arrive as intent extras. The send button returns the item, the
 * caption and the deleteAfter flag with RESULT_OK, and the up arrow or a confirmed back press
 * returns RESULT_CANCELED. The emoji panel and the soft keyboard take turns: opening one hides the
 * other, and a global layout listener tracks whether the keyboard is up. Video from the camera is
 * previewed through a private Picasso instance with a thumbnail handler, and that instance is shut
 * down in onDestroy.
 */
package com.prirovio.stand.alone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import vn.tungdx.mediapicker.MediaItem;

/**
 * Receives emoji picks and backspaces from the emoji fragments and applies them to the caption
 * field.
 */
public class ImageCommentActivity extends AzaParseReceiverAct implements EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener
{

    /**
     * Media item from the launching intent, returned unchanged with the caption.
     */
    MediaItem item;
    EmojiconEditText mEditEmojicon;
    Handler handler = new Handler();
    /**
     * True while the layout listener judges the soft keyboard to be open.
     */
    private boolean isOpened = false;
    CoordinatorLayout mainLayout;
    /**
     * Selects the video-thumbnail path for the preview.
     */
    private boolean videoFromCamera = false;
    /**
     * Non-null only for camera video, and shut down in onDestroy.
     */
    private Picasso picassoInstance;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        item = (MediaItem) getIntent().getParcelableExtra("item");
        videoFromCamera = getIntent().getBooleanExtra("videoFromCamera", false);
        setContentView(R.layout.commentimage);

        ImageView emojiicon = (ImageView) findViewById(R.id.emojiicon);
        emojiicon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LinearLayout emoji_layout = (LinearLayout) findViewById(R.id.emoji_layout);
                // If the panel is hidden, the keyboard is dismissed first and the panel is shown
                // 300 ms later.
                if (emoji_layout.getVisibility() == LinearLayout.GONE)
                {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditEmojicon.getWindowToken(), 0);

                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            LinearLayout emoji_layout = (LinearLayout) findViewById(R.id.emoji_layout);
                            emoji_layout.setVisibility(LinearLayout.VISIBLE);

                        }
                    }, 300);

                } else
                {
                    // If the panel is visible, it is hidden and the keyboard is requested back.
                    emoji_layout.setVisibility(LinearLayout.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(mEditEmojicon, InputMethodManager.SHOW_IMPLICIT);

                }
            }
        });

        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                mainLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // The status bar height is subtracted when the platform exposes it. For example, a
                // 1920 px root with a visible frame from 63 to 1920 gives 63, minus a 63 px status
                // bar gives 0, so the keyboard counts as closed.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0)
                {
                    keypadHeight -= getResources().getDimensionPixelSize(resourceId);
                }

                // More than 200 px of hidden height counts as an open keyboard. For a frame from
                // 63 to 1100 that is 1920 - 1037 - 63 = 820. When the keyboard first opens, any
                // visible emoji panel is hidden.
                if (keypadHeight > 200)
                {
                    if (!isOpened)
                    {

                        LinearLayout emoji_layout = (LinearLayout) findViewById(R.id.emoji_layout);
                        if (emoji_layout.getVisibility() == LinearLayout.VISIBLE)
                            emoji_layout.setVisibility(LinearLayout.GONE);
                    }
                    isOpened = true;
                } else
                {
                    isOpened = false;
                }
            }
        });
        mEditEmojicon = (EmojiconEditText) findViewById(R.id.msg);
        ImageView send = (ImageView) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                Intent resultIntent = new Intent();
                // Returns the item, the caption text, and the caller's deleteAfter flag passed
                // straight through, which is false when the extra is absent.
                resultIntent.putExtra("item", item);
                resultIntent.putExtra("text", mEditEmojicon.getText().toString());
                resultIntent.putExtra("deleteAfter", getIntent().getBooleanExtra("deleteAfter", false));
                setResult(Activity.RESULT_OK, resultIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    finishAfterTransition();
                else
                    finish();

            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // 0x33000000 is black at about 20 percent opacity, so the image shows through the toolbar.
        toolbar.setBackgroundColor(0x33000000);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.kiss);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // The screen size bounds the preview. onlyScaleDown leaves smaller images at their own
        // size before centre cropping.
        WindowManager wm = (WindowManager) getSystemService(this.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        ImageView image = (ImageView) findViewById(R.id.image);
        if (videoFromCamera)
        {
            VideoRequestHandler videoRequestHandler = new VideoRequestHandler();
            picassoInstance = new Picasso.Builder(this).addRequestHandler(videoRequestHandler).build();
            // A Uri such as video:/path/clip.mp4 is routed to VideoRequestHandler, which only the
            // instance built here has registered.
            picassoInstance.load(videoRequestHandler.SCHEME_VIEDEO + ":" + item.getPathOrigin(this)).resize(size.x, size.y).onlyScaleDown().centerCrop().placeholder(R.drawable.default_loading).into(image);
        } else
            Picasso.with(this).load(item.getUriOrigin()).resize(size.x, size.y).onlyScaleDown().centerCrop().placeholder(R.drawable.default_loading).into(image);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item cancels and closes with RESULT_CANCELED.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open emoji panel and brings the keyboard back. Only when the panel
        // is closed does it ask before discarding the media.
        LinearLayout emoji_layout = (LinearLayout) findViewById(R.id.emoji_layout);
        if (emoji_layout.getVisibility() == LinearLayout.VISIBLE)
        {
            emoji_layout.setVisibility(LinearLayout.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

            imm.showSoftInput(mEditEmojicon, InputMethodManager.SHOW_IMPLICIT);

        } else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ImageCommentActivity.this, R.style.AppCompatAlertDialogStyle);

            builder.setTitle(R.string.Warning);
            builder.setMessage(getResources().getString(R.string.CancelSendMedia));

            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        finishAfterTransition();
                    else
                        finish();
                }
            });

            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Only the private camera-video instance is shut down, and the shared Picasso singleton is
        // left running.
        if (picassoInstance != null)
            picassoInstance.shutdown();
        super.onDestroy();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v)
    {
        EmojiconsFragment.backspace(mEditEmojicon);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon)
    {
        EmojiconsFragment.input(mEditEmojicon, emojicon);
    }

    /**
     * Lets Picasso produce a still frame for a local video path given as video:path.
     */
    public class VideoRequestHandler extends RequestHandler
    {
        public String SCHEME_VIEDEO = "video";

        @Override
        public boolean canHandleRequest(Request data)
        {
            // Claims only Uris with the video scheme. All others fall through to Picasso's
            // built-in handlers.
            String scheme = data.uri.getScheme();
            return (SCHEME_VIEDEO.equals(scheme));
        }

        @Override
        public Result load(Request data, int networkPolicy) throws IOException
        {
            // Builds a full-screen-size thumbnail from the file path and reports it as loaded from
            // disk.
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            return new Result(bm, Picasso.LoadedFrom.DISK);
        }
    }

}
