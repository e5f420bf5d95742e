// Stand-in for the material range bar library's RangeBar (com.appyvet.rangebar.RangeBar), which no
// registry serves: a bar of ticks 18..99 (interval 1) with two thumbs. It draws a line and the two
// thumbs (with their values above them while the pins are shown); a touch drags the nearer thumb. The
// listener gets the pin indices and the tick values as integer strings whenever a pin moves.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

	public interface OnRangeBarChangeListener {
		void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
				String leftPinValue, String rightPinValue);
	}

	/**
	 * The tick range is fixed and the AttributeSet is never read in this stub, unlike the library,
	 * which takes tickStart, tickEnd, tickInterval and the colors from layout attributes.
	 */
	private static final int TICK_START = 18;
	private static final int TICK_END = 99;
	private static final int TICK_COUNT = TICK_END - TICK_START + 1;

	private final float density;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int leftIndex = 0;
	private int rightIndex = TICK_COUNT - 1;
	private boolean temporaryPins = true;
	// 0: no thumb is dragged, 1: the left one, 2: the right one
	private int dragged = 0;
	private OnRangeBarChangeListener listener;

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		linePaint.setColor(0xFFBDBDBD);
		linePaint.setStrokeWidth(2 * density);
		rangePaint.setColor(0xFFE53935);
		rangePaint.setStrokeWidth(4 * density);
		thumbPaint.setColor(0xFFE53935);
		textPaint.setColor(0xFF424242);
		textPaint.setTextSize(14 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTemporaryPins(boolean temporaryPins) {
		this.temporaryPins = temporaryPins;
		invalidate();
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
		this.listener = listener;
	}

	public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
		// Indices outside the bar are clamped here, while the library's setRangePinsByIndices
		// rejects them with an IllegalArgumentException.
		setPins(leftPinIndex, rightPinIndex);
	}

	public int getLeftIndex() {
		return leftIndex;
	}

	public int getRightIndex() {
		return rightIndex;
	}

	public float getTickStart() {
		return TICK_START;
	}

	private void setPins(int left, int right) {
		left = Math.max(0, Math.min(TICK_COUNT - 1, left));
		right = Math.max(0, Math.min(TICK_COUNT - 1, right));
		if (left == leftIndex && right == rightIndex) {
			return;
		}
		leftIndex = left;
		rightIndex = right;
		invalidate();
		if (listener != null) {
			listener.onRangeChangeListener(this, leftIndex, rightIndex,
					String.valueOf(TICK_START + leftIndex), String.valueOf(TICK_START + rightIndex));
		}
	}

	private float thumbRadius() {
		return 10 * density;
	}

	private float barLeft() {
		return getPaddingLeft() + 2 * thumbRadius();
	}

	private float barRight() {
		return getWidth() - getPaddingRight() - 2 * thumbRadius();
	}

	private float xOfIndex(int index) {
		return barLeft() + (barRight() - barLeft()) * index / (TICK_COUNT - 1);
	}

	private int indexOfX(float x) {
		float width = barRight() - barLeft();
		if (width <= 0) {
			return 0;
		}
		int index = Math.round((x - barLeft()) / width * (TICK_COUNT - 1));
		return Math.max(0, Math.min(TICK_COUNT - 1, index));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (280 * density), widthMeasureSpec);
		int height = resolveSize((int) (72 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 2 / 3f;
		float left = xOfIndex(leftIndex);
		float right = xOfIndex(rightIndex);
		canvas.drawLine(barLeft(), y, barRight(), y, linePaint);
		canvas.drawLine(left, y, right, y, rangePaint);
		canvas.drawCircle(left, y, dragged == 1 ? thumbRadius() * 1.4f : thumbRadius(), thumbPaint);
		canvas.drawCircle(right, y, dragged == 2 ? thumbRadius() * 1.4f : thumbRadius(), thumbPaint);
		if (!temporaryPins || dragged != 0) {
			float textY = y - 2 * thumbRadius();
			canvas.drawText(String.valueOf(TICK_START + leftIndex), left, textY, textPaint);
			canvas.drawText(String.valueOf(TICK_START + rightIndex), right, textY, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragged = Math.abs(x - xOfIndex(leftIndex)) <= Math.abs(x - xOfIndex(rightIndex)) ? 1 : 2;
			// Both thumbs on one tick: the side of the touch picks the thumb that can move there.
			if (leftIndex == rightIndex && x > xOfIndex(rightIndex)) {
				dragged = 2;
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			moveDragged(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveDragged(x);
			return true;
		case MotionEvent.ACTION_UP:
			moveDragged(x);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragged = 0;
			invalidate();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			return true;
		}
		return false;
	}

	private void moveDragged(float x) {
		int index = indexOfX(x);
		if (dragged == 1) {
			setPins(Math.min(index, rightIndex), rightIndex);
		} else if (dragged == 2) {
			setPins(leftIndex, Math.max(index, leftIndex));
		}
		invalidate();
	}
}
