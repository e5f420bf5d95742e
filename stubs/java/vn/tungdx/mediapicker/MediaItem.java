// Stand-in for the tungdx media picker's MediaItem (vn.tungdx.mediapicker), which no registry serves, in
// the form the app calls: one picked photo or video, kept as a file Uri, that travels in Intents as a
// Parcelable.
package vn.tungdx.mediapicker;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable {
	public static final int PHOTO = 1;
	public static final int VIDEO = 2;

	private final int type;
	private final Uri uriOrigin;

	/**
	 * type is PHOTO or VIDEO; uriOrigin is the file's Uri (Uri.fromFile).
	 */
	public MediaItem(int type, Uri uriOrigin) {
		this.type = type;
		this.uriOrigin = uriOrigin;
	}

	public boolean isVideo() {
		return type == VIDEO;
	}

	public Uri getUriOrigin() {
		return uriOrigin;
	}

	/**
	 * The absolute path of the file. Items hold file Uris, so no lookup through the context is needed.
	 */
	public String getPathOrigin(Context context) {
		return uriOrigin.getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		Uri.writeToParcel(dest, uriOrigin);
	}

	public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
		public MediaItem createFromParcel(Parcel source) {
			int type = source.readInt();
			return new MediaItem(type, Uri.CREATOR.createFromParcel(source));
		}

		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};
}
