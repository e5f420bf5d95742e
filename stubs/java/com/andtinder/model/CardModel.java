// Stand-in for AndTinder's CardModel (com.andtinder.model), which no registry serves, in the modified form
// the app calls: one card's title and picture URL, a tag, the photo and kiss counts shown on the card, the
// stamps shown while it is swiped, and the listeners for a tap on the card, a tap on either count and the
// card's dismissal (like = right, dislike = left).
package com.andtinder.model;

import android.graphics.drawable.Drawable;
import android.view.View;

public class CardModel {
	private final String title;
	private final String imageUrl;
	private Object tag;
	private int photonum;
	private int friendnum;
	private Drawable cardLikeImageDrawable;
	private Drawable cardDislikeImageDrawable;
	private OnClickListener onClickListener;
	private OnClickKissListener onClickKissListener;
	private OnClickPhotoListener onClickPhotoListener;
	private OnCardDismissedListener onCardDismissedListener;

	public interface OnClickListener {
		void OnClick(CardModel c, View v);
	}

	public interface OnClickKissListener {
		void OnClickKiss(View view, int off);
	}

	public interface OnClickPhotoListener {
		void OnClickPhoto(View view, int off);
	}

	public interface OnCardDismissedListener {
		void onLike();

		void onDislike();
	}

	public CardModel(String title, String imageUrl) {
		this.title = title;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void setphotonum(int photonum) {
		this.photonum = photonum;
	}

	public int getphotonum() {
		return photonum;
	}

	public void setfriendnum(int friendnum) {
		this.friendnum = friendnum;
	}

	public int getfriendnum() {
		return friendnum;
	}

	public void setCardLikeImageDrawable(Drawable drawable) {
		cardLikeImageDrawable = drawable;
	}

	public Drawable getCardLikeImageDrawable() {
		return cardLikeImageDrawable;
	}

	public void setCardDislikeImageDrawable(Drawable drawable) {
		cardDislikeImageDrawable = drawable;
	}

	public Drawable getCardDislikeImageDrawable() {
		return cardDislikeImageDrawable;
	}

	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	public OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickKissListener(OnClickKissListener listener) {
		onClickKissListener = listener;
	}

	public OnClickKissListener getOnClickKissListener() {
		return onClickKissListener;
	}

	public void setOnClickPhotoListener(OnClickPhotoListener listener) {
		onClickPhotoListener = listener;
	}

	public OnClickPhotoListener getOnClickPhotoListener() {
		return onClickPhotoListener;
	}

	public void setOnCardDismissedListener(OnCardDismissedListener listener) {
		onCardDismissedListener = listener;
	}

	public OnCardDismissedListener getOnCardDismissedListener() {
		return onCardDismissedListener;
	}
}
