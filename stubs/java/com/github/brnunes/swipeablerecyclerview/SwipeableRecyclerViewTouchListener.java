// Stand-in for the swipeable RecyclerView touch listener
// (com.github.brnunes.swipeablerecyclerview.SwipeableRecyclerViewTouchListener) in the modified form the
// app calls, which no registry serves. A horizontal swipe on an item past half its width asks the listener
// first (view, position, answer); on onDismissed the item slides out, the listener gets the position
// (highest first) while the item's ViewHolder is still bound, and the view's translation and alpha are
// reset; on onDismissedCancel the item slides back.
package com.github.brnunes.swipeablerecyclerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

	public interface SwipeListener {
		boolean canSwipe(int position);

		void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions);

		void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions);

		void onDismissedBySwipeLeft(View view, int position, SwipeBackAnswerListener answer);

		void onDismissedBySwipeRight(View view, int position, SwipeBackAnswerListener answer);
	}

	public interface SwipeBackAnswerListener {
		void onDismissed(View view, int position);

		void onDismissedCancel(View view, int position);
	}

	private final RecyclerView mRecyclerView;
	private final SwipeListener mSwipeListener;
	private final int mSlop;
	private final long mAnimationTime;

	private View mDownView;
	private int mDownPosition;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private int mSwipingSlop;

	public SwipeableRecyclerViewTouchListener(RecyclerView recyclerView, SwipeListener listener) {
		mRecyclerView = recyclerView;
		mSwipeListener = listener;
		mSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
		mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		return handleTouchEvent(e);
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		handleTouchEvent(e);
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	private boolean handleTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			mDownView = null;
			mSwiping = false;
			View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
			if (child != null) {
				int position = mRecyclerView.getChildAdapterPosition(child);
				if (position != RecyclerView.NO_POSITION && mSwipeListener.canSwipe(position)) {
					mDownView = child;
					mDownPosition = position;
					mDownX = e.getRawX();
					mDownY = e.getRawY();
				}
			}
			return false;
		}
		case MotionEvent.ACTION_MOVE: {
			if (mDownView == null) {
				return false;
			}
			float deltaX = e.getRawX() - mDownX;
			float deltaY = e.getRawY() - mDownY;
			if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
				mSwiping = true;
				mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
				mRecyclerView.requestDisallowInterceptTouchEvent(true);
			}
			if (mSwiping) {
				int width = Math.max(1, mDownView.getWidth());
				mDownView.setTranslationX(deltaX - mSwipingSlop);
				mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(deltaX) / width)));
				return true;
			}
			return false;
		}
		case MotionEvent.ACTION_UP: {
			if (mDownView == null) {
				return false;
			}
			boolean swiped = mSwiping;
			float deltaX = e.getRawX() - mDownX;
			final View view = mDownView;
			final int position = mDownPosition;
			mDownView = null;
			mSwiping = false;
			if (!swiped) {
				return false;
			}
			// Only the drag distance decides a dismissal in this stub, since no velocity is
			// tracked, unlike the library, which also dismisses an item on a fast fling.
			if (Math.abs(deltaX) > view.getWidth() / 2) {
				final boolean right = deltaX > 0;
				SwipeBackAnswerListener answer = new SwipeBackAnswerListener() {
					@Override
					public void onDismissed(View v, int pos) {
						dismiss(v, pos, right);
					}

					@Override
					public void onDismissedCancel(View v, int pos) {
						slideBack(v);
					}
				};
				if (right) {
					mSwipeListener.onDismissedBySwipeRight(view, position, answer);
				} else {
					mSwipeListener.onDismissedBySwipeLeft(view, position, answer);
				}
			} else {
				slideBack(view);
			}
			return true;
		}
		case MotionEvent.ACTION_CANCEL: {
			if (mDownView != null && mSwiping) {
				slideBack(mDownView);
			}
			mDownView = null;
			mSwiping = false;
			return false;
		}
		}
		return false;
	}

	private void slideBack(View view) {
		view.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
	}

	private void dismiss(final View view, final int position, final boolean right) {
		int width = view.getWidth();
		view.animate().translationX(right ? width : -width).alpha(0).setDuration(mAnimationTime)
				.setListener(new AnimatorListenerAdapter() {
					private boolean done;

					@Override
					public void onAnimationEnd(Animator animation) {
						if (done) {
							return;
						}
						done = true;
						view.animate().setListener(null);
						// Each dismissal is reported alone in a one-element array here, while the
						// library gathers pending dismissals and reports all their positions,
						// highest first, once the last animation ends.
						int[] reverseSortedPositions = new int[] { position };
						if (right) {
							mSwipeListener.onDismissedBySwipeRight(mRecyclerView, reverseSortedPositions);
						} else {
							mSwipeListener.onDismissedBySwipeLeft(mRecyclerView, reverseSortedPositions);
						}
						view.setTranslationX(0);
						view.setAlpha(1);
					}
				});
	}
}
