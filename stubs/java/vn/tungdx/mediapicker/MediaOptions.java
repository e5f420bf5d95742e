// Stand-in for the tungdx media picker's MediaOptions (vn.tungdx.mediapicker), which no registry serves,
// in the form the app calls: what the picker offers (photos always, videos too if asked) and, per kind,
// whether several items may be picked. It travels to the picker in the Intent as a Parcelable.
package vn.tungdx.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaOptions implements Parcelable {
	private final boolean canSelectVideo;
	private final boolean canSelectMultiPhoto;
	private final boolean canSelectMultiVideo;

	MediaOptions(boolean video, boolean multiPhoto, boolean multiVideo) {
		canSelectVideo = video;
		canSelectMultiPhoto = multiPhoto;
		canSelectMultiVideo = multiVideo;
	}

	public boolean canSelectVideo() {
		return canSelectVideo;
	}

	public boolean canSelectMultiPhoto() {
		return canSelectMultiPhoto;
	}

	public boolean canSelectMultiVideo() {
		return canSelectMultiVideo;
	}

	/**
	 * Starts with photos only (photos are always offered), one at a time.
	 */
	public static class Builder {
		private boolean video = false;
		private boolean multiPhoto = false;
		private boolean multiVideo = false;

		public Builder() {
		}

		public Builder canSelectBothPhotoVideo() {
			video = true;
			return this;
		}

		public Builder canSelectMultiPhoto(boolean multi) {
			multiPhoto = multi;
			return this;
		}

		public Builder canSelectMultiVideo(boolean multi) {
			multiVideo = multi;
			return this;
		}

		public MediaOptions build() {
			return new MediaOptions(video, multiPhoto, multiVideo);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(canSelectVideo ? 1 : 0);
		dest.writeInt(canSelectMultiPhoto ? 1 : 0);
		dest.writeInt(canSelectMultiVideo ? 1 : 0);
	}

	public static final Parcelable.Creator<MediaOptions> CREATOR = new Parcelable.Creator<MediaOptions>() {
		public MediaOptions createFromParcel(Parcel source) {
			return new MediaOptions(source.readInt() == 1, source.readInt() == 1, source.readInt() == 1);
		}

		public MediaOptions[] newArray(int size) {
			return new MediaOptions[size];
		}
	};
}
