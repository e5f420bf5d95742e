package com.prirovio.stand.alone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * One-to-one chat with the user in the "id" extra. The conversation is shown oldest first, newest
 * last; pulling the list from the top loads older pages. Text goes out with type
 * CALL_TYPE_SENDONE2ONE_MSG, a photo or video picked and commented goes out as an upload with type
 * CALL_TYPE_SENDONE2ONE_MSG_MEDIA.
 */
public class One2OneActivity extends AzaParseReceiverAct implements SwipyRefreshLayout.OnRefreshListener {
	String id;
	/**
	 * Index of the last page requested with cx-page-ind, and the size of the last page
	 * CALL_TYPE_ONE2ONE or CALL_TYPE_ADDMSGONE2ONE returned: only a full page means older messages
	 * may follow.
	 */
	int page = 0;
	int lastPageSize = 0;

	Vector<MsgContainer> messages = new Vector<MsgContainer>();
	MyAdapter mAdapter;
	RecyclerView mRecyclerView;
	SwipyRefreshLayout swipeLayout;
	EditText msgText;
	int width;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityName = "One2One";

		// The window feature must be requested before super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one2one);

		id = getIntent().getStringExtra("id");
		Application.one2oneID = id;

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setIcon(R.drawable.kiss);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
		loadAvatar(getIntent().getStringExtra("url"));

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		width = size.x;

		mRecyclerView = (RecyclerView) findViewById(R.id.chatlist);
		LinearLayoutManager manager = new LinearLayoutManager(this);
		// Short conversations sit at the bottom, next to the input, like the newest message.
		manager.setStackFromEnd(true);
		mRecyclerView.setLayoutManager(manager);
		mAdapter = new MyAdapter();
		mRecyclerView.setAdapter(mAdapter);

		swipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.indicator_1, R.color.indicator_2,
				R.color.indicator_3, R.color.indicator_4);

		msgText = (EditText) findViewById(R.id.chatmsg);
		findViewById(R.id.chatsend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = msgText.getText().toString().trim();
				if (text.isEmpty())
					return;
				msgText.setText("");
				String httpget = "https://api.service.example/odp-sendmessage.jsp;jsessionid=" + Application.getJSessionId()
						+ "?cmd=ODPSendMessage&cx-m-recipientid=" + id + "&cx-m-contents=" + Application.prepareText(text);
				if (callBack == null) callBack = new AsyncCallback(One2OneActivity.this);
				callBack.makeCall(httpget, false, Application.CALL_TYPE_SENDONE2ONE_MSG);
			}
		});

		findViewById(R.id.chatmedia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ActivityCompat.checkSelfPermission(One2OneActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(One2OneActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Application.WRITE_PERMISSION);
				} else {
					openPicker();
				}
			}
		});

		load(page, Application.CALL_TYPE_ONE2ONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// MainActivity clears the unread badge of this id when the chat returns.
		Application.one2oneID = id;
	}

	/**
	 * Asks for one page of the conversation, newest first: type CALL_TYPE_ONE2ONE first page,
	 * CALL_TYPE_MSGFROMNOTIFICATION page 0 again for what arrived meanwhile, CALL_TYPE_ADDMSGONE2ONE an
	 * older page.
	 */
	void load(int p, int type) {
		String httpget = "https://api.service.example/odp-one2one.jsp;jsessionid=" + Application.getJSessionId()
				+ "?cx-m-target-id=" + id + "&cx-page-ind=" + p + "&page-maxamount=" + Application.MAX_ONE2ONE_SEARCH;
		if (callBack == null) callBack = new AsyncCallback(this);
		callBack.makeCall(httpget, false, type);
	}

	void markAsRead() {
		String httpget = "https://api.service.example/odp-markasread.jsp;jsessionid=" + Application.getJSessionId()
				+ "?cmd=ODPMarkAsRead&cx-m-target-id=" + id;
		if (callBack == null) callBack = new AsyncCallback(this);
		callBack.makeCall(httpget, false, Application.CALL_TYPE_MARKASREAD);
	}

	/**
	 * Called by AzaParse when a chat push from this partner arrives while the chat is on screen.
	 */
	public void refreshNotification() {
		load(0, Application.CALL_TYPE_MSGFROMNOTIFICATION);
	}

	void openPicker() {
		MediaOptions.Builder builder = new MediaOptions.Builder();
		MediaOptions options = builder.canSelectBothPhotoVideo()
				.canSelectMultiPhoto(false)
				.canSelectMultiVideo(false)
				.build();
		String w = getResources().getString(R.string.Warning);
		String m = getResources().getString(R.string.cancelGenericUpload);
		String y = getResources().getString(R.string.Yes);
		String n = getResources().getString(R.string.No);
		MediaPickerActivity.open(this, Application.GET_MEDIA, options, w, m, y, n);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Application.WRITE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			openPicker();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == Application.GET_MEDIA) {
			// The picker allows one item: it goes to the comment screen before it is sent.
			ArrayList<MediaItem> arr = data.getParcelableArrayListExtra("extra_media_selected");
			if (arr == null || arr.isEmpty())
				return;
			Intent intent = new Intent(this, ImageCommentActivity.class);
			intent.putExtra("item", arr.get(0));
			intent.putExtra("videoFromCamera", false);
			intent.putExtra("deleteAfter", data.getBooleanExtra("deleteAfter", false));
			startActivityForResult(intent, Application.ADD_COMMENT);
		} else if (requestCode == Application.ADD_COMMENT) {
			MediaItem item = (MediaItem) data.getParcelableExtra("item");
			String text = data.getStringExtra("text");
			String path = item.getPathOrigin(this);
			boolean isVideo = item.isVideo();
			Vector<String> files = new Vector<String>();
			files.add(path + (isVideo ? "|video" : "|image"));

			// Alternating keys and values, repeated in the upload request.
			Vector<String> params = new Vector<String>();
			params.add("cmd");
			params.add("ODPSendMessage");
			params.add("cx-m-recipientid");
			params.add(id);
			params.add("cx-m-contents");
			params.add(text == null ? "" : text);
			View v = LayoutInflater.from(this).inflate(R.layout.uploaderbar, null, false);
			ProgressBar p = (ProgressBar) v.findViewById(R.id.progress);
			p.setMax(100);
			Uploader up = new Uploader(v, this, isVideo ? Uploader.TYPE_VIDEO : Uploader.TYPE_PHOTO, false);
			LinearLayout l = (LinearLayout) findViewById(R.id.uploaderLayout);
			l.addView(v);
			up.maxSize = new File(path).length();
			if (callBack == null) callBack = new AsyncCallback(this);
			callBack.multipleCallPost("https://api.service.example/odp-sendmessage.jsp;jsessionid=" + Application.getJSessionId(),
					Application.CALL_TYPE_SENDONE2ONE_MSG_MEDIA, files, params, up, data.getBooleanExtra("deleteAfter", false));
		}
	}

	@Override
	void onDataReceived(Vector<Boolean> state, int type, String call, Vector<String> files, Vector<String> params, Uploader up, int callId) {
		if (type != Application.CALL_TYPE_SENDONE2ONE_MSG_MEDIA)
			return;

		// One Boolean per file whose request completed; a missing one is a failure too.
		if (state.size() == files.size() && !state.contains(Boolean.FALSE)) {
			String text = params.elementAt(5);
			Application.sendPush(text.isEmpty() ? getResources().getString(R.string.chatMedia) : text, id, Application.TYPE_MSG);

			// The message now on the server carries the media urls.
			load(0, Application.CALL_TYPE_MSGFROMNOTIFICATION);
		} else {
			showSnackBar(R.string.mediaUploadBug, Snackbar.LENGTH_SHORT);
		}
	}

	@Override
	void onDataReceived(XmlObject data, int type, String call, boolean force, int callId) {
		if (type == Application.CALL_TYPE_ONE2ONE || type == Application.CALL_TYPE_MSGFROMNOTIFICATION || type == Application.CALL_TYPE_ADDMSGONE2ONE) {
			swipeLayout.setRefreshing(false);
			if (data == null) {
				showReconnect(call, force, type);
				return;
			}
			loadAvatar(data.getDataString("targetprofile|preview|url"));

			// The server sends the newest message first.
			Vector<XmlObject> list = data.getDataClass("message");
			if (type == Application.CALL_TYPE_ONE2ONE)
				messages.clear();
			if (type != Application.CALL_TYPE_MSGFROMNOTIFICATION)
				lastPageSize = list.size();
			if (type == Application.CALL_TYPE_ADDMSGONE2ONE) {
				// An older page goes in front. Messages that arrived meanwhile shift the pages,
				// so ones already shown are skipped.
				int added = 0;
				for (XmlObject o : list) {
					if (add(toContainer(o), true))
						added++;
				}
				mAdapter.notifyItemRangeInserted(0, added);
			} else {
				for (int i = list.size() - 1; i >= 0; i--) {
					add(toContainer(list.elementAt(i)), false);
				}
				mAdapter.notifyDataSetChanged();
				if (!messages.isEmpty())
					mRecyclerView.scrollToPosition(messages.size() - 1);
				markAsRead();
			}
		} else if (type == Application.CALL_TYPE_SENDONE2ONE_MSG) {
			if (data == null) {
				showReconnect(call, force, type);
				return;
			}
			if (!Application.check(data)) {
				showSnackBar(R.string.chatSendFailed, Snackbar.LENGTH_SHORT);
				return;
			}

			// The text is read back from the call, so a retried call reports its own text.
			String text = Uri.parse(call).getQueryParameter("cx-m-contents");
			Vector<XmlObject> m = data.getDataClass("message");
			MsgContainer c;
			if (m.isEmpty()) {
				c = new MsgContainer();
				c.text = text;
			} else {
				c = toContainer(m.elementAt(0));
			}
			c.mine = true;
			if (add(c, false)) {
				mAdapter.notifyItemInserted(messages.size() - 1);
				mRecyclerView.scrollToPosition(messages.size() - 1);
			}
			Application.sendPush(text, id, Application.TYPE_MSG);
		} else if (type == Application.CALL_TYPE_MARKASREAD) {
			if (data == null)
				showReconnect(call, force, type);
		}
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Only a full last page can have older messages behind it.
		if (lastPageSize == Application.MAX_ONE2ONE_SEARCH) {
			page++;
			load(page, Application.CALL_TYPE_ADDMSGONE2ONE);
		} else
			swipeLayout.setRefreshing(false);
	}

	/**
	 * Adds a message unless one with the same id is already shown.
	 */
	boolean add(MsgContainer c, boolean atStart) {
		if (c.id != null) {
			for (MsgContainer o : messages) {
				if (c.id.equals(o.id))
					return false;
			}
		}
		if (atStart)
			messages.add(0, c);
		else
			messages.add(c);
		return true;
	}

	MsgContainer toContainer(XmlObject o) {
		MsgContainer c = new MsgContainer();
		c.id = o.getDataString("id");
		c.text = o.getDataString("content");
		c.url = o.getDataString("preview|url");
		c.videourl = o.getDataString("preview|videourl");
		String sender = o.getDataString("senderprofile|id");
		c.mine = sender != null && sender.equals(Application.getMyId());
		return c;
	}

	/**
	 * Shows the partner's picture in the toolbar once. Picasso rejects an empty path, so only a
	 * non-empty url is loaded.
	 */
	void loadAvatar(String url) {
		ImageView avatar = (ImageView) findViewById(R.id.chatavatar);
		if (url == null || url.isEmpty() || avatar.getVisibility() == View.VISIBLE)
			return;
		avatar.setVisibility(View.VISIBLE);
		int side = Application.dpToPx(40);
		Picasso.with(this).load(url).resize(side, side).centerCrop().into(avatar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			close();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		close();
	}

	/**
	 * Returns an empty result, which MainActivity expects for request codes REFRESH_DRAWER and
	 * REFRESH_DRAWER_ONETONE.
	 */
	void close() {
		setResult(Activity.RESULT_OK, new Intent());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			finishAfterTransition();
		else
			finish();
	}

	public class MsgContainer {
		String id, text, url, videourl;
		boolean mine = false;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		LinearLayout row;
		CardView bubble;
		View media;
		ImageView image, overlay;
		TextView text;
		MsgContainer c;
		public ViewHolder(LinearLayout v) {
			super(v);
			row = v;
			bubble = (CardView) v.findViewById(R.id.bubble);
			bubble.setOnClickListener(this);
			media = v.findViewById(R.id.media);
			image = (ImageView) v.findViewById(R.id.image);
			overlay = (ImageView) v.findViewById(R.id.overlay);
			text = (TextView) v.findViewById(R.id.msgtext);
		}
		@Override
		public void onClick(View v) {
			// A video opens in an external player, growing from the centre of the bubble.
			if (c != null && c.videourl != null) {
				Intent tostart = new Intent(Intent.ACTION_VIEW);
				tostart.setDataAndType(Uri.parse(c.videourl), "video/*");
				ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, v.getWidth() / 2, v.getHeight() / 2, 1, 1);
				ActivityCompat.startActivity(One2OneActivity.this, tostart, options.toBundle());
			}
		}
	}

	public class MyAdapter extends RecyclerView.Adapter<ViewHolder> {
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LinearLayout v = (LinearLayout) LayoutInflater.from(One2OneActivity.this).inflate(R.layout.one2onerow, parent, false);
			return new ViewHolder(v);
		}
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			MsgContainer c = messages.elementAt(position);
			holder.c = c;

			// Own messages on the right in the app colour, the partner's on the left.
			holder.row.setGravity(c.mine ? Gravity.END : Gravity.START);
			holder.bubble.setCardBackgroundColor(c.mine ? getResources().getColor(R.color.redpandora) : Color.WHITE);
			holder.text.setTextColor(c.mine ? Color.WHITE : Color.BLACK);
			holder.text.setText(c.text);
			holder.text.setVisibility(c.text == null || c.text.isEmpty() ? View.GONE : View.VISIBLE);
			boolean hasUrl = c.url != null && !c.url.isEmpty();
			holder.media.setVisibility(hasUrl || c.videourl != null ? View.VISIBLE : View.GONE);
			holder.overlay.setVisibility(c.videourl != null ? View.VISIBLE : View.GONE);
			if (hasUrl)
				Picasso.with(One2OneActivity.this).load(c.url).resize(width / 2, width / 2).onlyScaleDown().centerInside()
						.placeholder(R.drawable.default_loading).into(holder.image);
			else {
				// A recycled row may still have a load pending for another message.
				Picasso.with(One2OneActivity.this).cancelRequest(holder.image);
				holder.image.setImageResource(R.drawable.default_loading);
			}
		}
		@Override
		public int getItemCount() {
			return messages.size();
		}
	}
}
