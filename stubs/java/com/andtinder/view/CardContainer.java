// Stand-in for AndTinder's CardContainer (com.andtinder.view), which no registry serves, in the modified
// form the app calls: a stack of the adapter's cards, the last adapter position on top. A horizontal swipe
// of the top card past a quarter of the container's width (or ForceLike / ForceDislike) dismisses it at
// once and calls its model's OnCardDismissedListener: onLike for right, onDislike for left. A shorter
// swipe puts the card back. getRealPos is the adapter position of the top card, and of the card being
// dismissed while its listener runs. Setting the same adapter again (after cards were added to it)
// rebuilds the stack without the cards already dismissed; a new adapter starts a full stack.
package com.andtinder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.andtinder.model.CardModel;
import com.andtinder.model.Orientations;

import java.util.ArrayList;
import java.util.HashSet;

public class CardContainer extends FrameLayout {
	static final String LIKE_STAMP = "andtinder.like";
	static final String DISLIKE_STAMP = "andtinder.dislike";

	private ListAdapter mAdapter;
	/** Adapter position of each child view, bottom card first. */
	private final ArrayList<Integer> mPositions = new ArrayList<Integer>();
	private final HashSet<Integer> mDismissed = new HashSet<Integer>();
	private int mDismissing = -1;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mDragging = false;

	public CardContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ListAdapter adapter) {
		if (adapter != mAdapter) {
			mDismissed.clear();
		}
		mAdapter = adapter;
		mDismissing = -1;
		removeAllViews();
		mPositions.clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (!mDismissed.contains(i)) {
				addView(adapter.getView(i, null, this), new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mPositions.add(i);
			}
		}
	}

	/**
	 * Ordered, the only orientation, is how the cards already lie: stacked straight.
	 */
	public void setOrientation(Orientations.Orientation orientation) {
	}

	public int getRealPos() {
		if (mDismissing >= 0) {
			return mDismissing;
		}
		if (mPositions.isEmpty()) {
			return -1;
		}
		return mPositions.get(mPositions.size() - 1);
	}

	public View getSelectedView() {
		if (getChildCount() == 0) {
			return null;
		}
		return getChildAt(getChildCount() - 1);
	}

	public void ForceLike() {
		dismissTop(true);
	}

	public void ForceDislike() {
		dismissTop(false);
	}

	private void dismissTop(boolean like) {
		if (mPositions.isEmpty()) {
			return;
		}
		int top = mPositions.size() - 1;
		int position = mPositions.remove(top);
		removeViewAt(top);
		mDismissed.add(position);
		CardModel model = (CardModel) mAdapter.getItem(position);
		CardModel.OnCardDismissedListener listener = model.getOnCardDismissedListener();
		mDismissing = position;
		if (listener != null) {
			if (like) {
				listener.onLike();
			} else {
				listener.onDislike();
			}
		}
		mDismissing = -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && getSelectedView() != null && startsDrag(ev)) {
				mDragging = true;
			}
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View top = getSelectedView();
		if (top == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && startsDrag(ev)) {
				mDragging = true;
			}
			if (mDragging) {
				drag(top, ev.getX() - mDownX);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				float dx = ev.getX() - mDownX;
				if (Math.abs(dx) > getWidth() / 4f) {
					dismissTop(dx > 0);
				} else {
					drag(top, 0);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			drag(top, 0);
			break;
		}
		return true;
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
	}

	/**
	 * Moves the card dx sideways and shows the stamp of the side it is moving to.
	 */
	private void drag(View card, float dx) {
		card.setTranslationX(dx);
		View like = card.findViewWithTag(LIKE_STAMP);
		View dislike = card.findViewWithTag(DISLIKE_STAMP);
		if (like != null) {
			like.setVisibility(dx > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (dislike != null) {
			dislike.setVisibility(dx < 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
