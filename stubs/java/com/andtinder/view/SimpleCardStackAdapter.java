// Stand-in for AndTinder's SimpleCardStackAdapter (com.andtinder.view), which no registry serves, in the
// modified form the app calls. It holds the CardModels and builds each card view in code: the picture
// (loaded with Picasso from the model's URL) in an ImageView with the app's id "image", the title in a
// TextView with the app's id "name", a photo-count badge and a kiss-count badge that pass the counts to
// the model's OnClickPhoto / OnClickKiss listeners, and the like / dislike stamps that CardContainer shows
// while the card is swiped. A tap on the card passes the model and the card view to its OnClickListener.
package com.andtinder.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.andtinder.model.CardModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SimpleCardStackAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<CardModel> mCards = new ArrayList<CardModel>();

	public SimpleCardStackAdapter(Context context) {
		mContext = context;
	}

	public void add(CardModel model) {
		mCards.add(model);
		notifyDataSetChanged();
	}

	public CardModel getCardModel(int position) {
		return mCards.get(position);
	}

	@Override
	public int getCount() {
		return mCards.size();
	}

	@Override
	public Object getItem(int position) {
		return getCardModel(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CardModel model = getCardModel(position);
		Resources res = mContext.getResources();
		String pkg = mContext.getPackageName();
		int pad = (int) (8 * res.getDisplayMetrics().density);

		final FrameLayout card = new FrameLayout(mContext);
		card.setBackgroundColor(Color.WHITE);
		card.setPadding(pad, pad, pad, pad);
		card.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (model.getOnClickListener() != null) {
					model.getOnClickListener().OnClick(model, card);
				}
			}
		});

		ImageView image = new ImageView(mContext);
		image.setId(res.getIdentifier("image", "id", pkg));
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		card.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Picasso.with(mContext).load(model.getImageUrl()).fit().centerCrop().into(image);

		TextView name = new TextView(mContext);
		name.setId(res.getIdentifier("name", "id", pkg));
		name.setText(model.getTitle());
		name.setTextColor(Color.WHITE);
		name.setBackgroundColor(0x88000000);
		name.setPadding(pad, pad, pad, pad);
		card.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		TextView photoBadge = badge(model.getphotonum(), android.R.drawable.ic_menu_camera, pad);
		photoBadge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (model.getOnClickPhotoListener() != null) {
					model.getOnClickPhotoListener().OnClickPhoto(v, model.getphotonum());
				}
			}
		});
		card.addView(photoBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

		TextView kissBadge = badge(model.getfriendnum(), android.R.drawable.btn_star_big_on, pad);
		kissBadge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (model.getOnClickKissListener() != null) {
					model.getOnClickKissListener().OnClickKiss(v, model.getfriendnum());
				}
			}
		});
		card.addView(kissBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		card.addView(stamp(model, true), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		card.addView(stamp(model, false), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return card;
	}

	private TextView badge(int count, int icon, int pad) {
		TextView badge = new TextView(mContext);
		badge.setText("" + count);
		badge.setTextColor(Color.WHITE);
		badge.setBackgroundColor(0x88000000);
		badge.setGravity(Gravity.CENTER_VERTICAL);
		badge.setPadding(pad, pad, pad, pad);
		badge.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return badge;
	}

	private ImageView stamp(CardModel model, boolean like) {
		ImageView stamp = new ImageView(mContext);
		stamp.setImageDrawable(like ? model.getCardLikeImageDrawable() : model.getCardDislikeImageDrawable());
		stamp.setTag(like ? CardContainer.LIKE_STAMP : CardContainer.DISLIKE_STAMP);
		stamp.setVisibility(View.INVISIBLE);
		return stamp;
	}
}
