// Stand-in for the tungdx media picker's MediaPickerActivity (vn.tungdx.mediapicker.activities), which no
// registry serves, in the modified form the app calls. Built in code (no layout file; the theme comes
// from the manifest), it lists the device's images, and its videos when the options allow, from
// MediaStore (a null cursor gives an empty list). A tap toggles an item; an item of a kind that allows
// only one, or added to such an item, replaces the selection. The OK button asks the caller's question
// (title, message, positive and negative answer) and returns RESULT_OK with the picked items in
// "extra_media_selected" and "deleteAfter" = true for the positive answer. Back returns RESULT_CANCELED.
package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

public class MediaPickerActivity extends Activity {
	public static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";
	public static final String EXTRA_DELETE_AFTER = "deleteAfter";
	private static final String EXTRA_MEDIA_OPTIONS = "extra_media_options";
	private static final String EXTRA_TITLE = "extra_title";
	private static final String EXTRA_MESSAGE = "extra_message";
	private static final String EXTRA_POSITIVE = "extra_positive";
	private static final String EXTRA_NEGATIVE = "extra_negative";

	private MediaOptions mOptions;
	private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
	private final ArrayList<MediaItem> mSelected = new ArrayList<MediaItem>();
	private BaseAdapter mAdapter;
	private Button mDone;

	public static void open(Activity activity, int requestCode, MediaOptions options, String title,
			String message, String positive, String negative) {
		Intent intent = new Intent(activity, MediaPickerActivity.class);
		intent.putExtra(EXTRA_MEDIA_OPTIONS, options);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_POSITIVE, positive);
		intent.putExtra(EXTRA_NEGATIVE, negative);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOptions = (MediaOptions) getIntent().getParcelableExtra(EXTRA_MEDIA_OPTIONS);

		load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaItem.PHOTO);
		if (mOptions.canSelectVideo()) {
			load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaItem.VIDEO);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		ListView list = new ListView(this);
		mAdapter = new ItemAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(mItems.get(position));
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		mDone = new Button(this);
		mDone.setText(android.R.string.ok);
		mDone.setEnabled(false);
		mDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askAndFinish();
			}
		});
		root.addView(mDone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	/**
	 * Adds the files of one MediaStore table, newest first.
	 */
	private void load(Uri table, int type) {
		Cursor cursor = getContentResolver().query(table, new String[] { MediaStore.MediaColumns.DATA },
				null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
		if (cursor == null) {
			return;
		}
		try {
			int data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(data);
				if (path != null) {
					mItems.add(new MediaItem(type, Uri.fromFile(new File(path))));
				}
			}
		} finally {
			cursor.close();
		}
	}

	private boolean allowsMulti(MediaItem item) {
		return item.isVideo() ? mOptions.canSelectMultiVideo() : mOptions.canSelectMultiPhoto();
	}

	private void toggle(MediaItem item) {
		if (!mSelected.remove(item)) {
			boolean single = !allowsMulti(item);
			for (MediaItem s : mSelected) {
				if (!allowsMulti(s)) {
					single = true;
				}
			}
			if (single) {
				mSelected.clear();
			}
			mSelected.add(item);
		}
		mDone.setEnabled(!mSelected.isEmpty());
		mAdapter.notifyDataSetChanged();
	}

	private void askAndFinish() {
		Intent intent = getIntent();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(intent.getStringExtra(EXTRA_TITLE));
		builder.setMessage(intent.getStringExtra(EXTRA_MESSAGE));
		builder.setPositiveButton(intent.getStringExtra(EXTRA_POSITIVE), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finishWith(true);
			}
		});
		builder.setNegativeButton(intent.getStringExtra(EXTRA_NEGATIVE), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finishWith(false);
			}
		});
		builder.show();
	}

	private void finishWith(boolean deleteAfter) {
		Intent result = new Intent();
		result.putParcelableArrayListExtra(EXTRA_MEDIA_SELECTED, new ArrayList<MediaItem>(mSelected));
		result.putExtra(EXTRA_DELETE_AFTER, deleteAfter);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Rows of a check box, a thumbnail (a play icon for videos) and the file name.
	 */
	private class ItemAdapter extends BaseAdapter {

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int side = (int) (64 * getResources().getDisplayMetrics().density);
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(MediaPickerActivity.this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(android.view.Gravity.CENTER_VERTICAL);
				CheckBox check = new CheckBox(MediaPickerActivity.this);
				check.setClickable(false);
				check.setFocusable(false);
				row.addView(check);
				row.addView(new ImageView(MediaPickerActivity.this), new LinearLayout.LayoutParams(side, side));
				TextView name = new TextView(MediaPickerActivity.this);
				name.setPadding(side / 4, 0, 0, 0);
				row.addView(name);
			}
			MediaItem item = mItems.get(position);
			((CheckBox) row.getChildAt(0)).setChecked(mSelected.contains(item));
			ImageView thumb = (ImageView) row.getChildAt(1);
			if (item.isVideo()) {
				Picasso.with(MediaPickerActivity.this).cancelRequest(thumb);
				thumb.setImageResource(android.R.drawable.ic_media_play);
			} else {
				Picasso.with(MediaPickerActivity.this).load(item.getUriOrigin()).resize(side, side).centerCrop()
						.into(thumb);
			}
			((TextView) row.getChildAt(2)).setText(item.getUriOrigin().getLastPathSegment());
			return row;
		}
	}
}
