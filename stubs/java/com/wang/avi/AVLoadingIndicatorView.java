// Stand-in for AVLoadingIndicatorView (com.wang.avi.AVLoadingIndicatorView), which no registry serves:
// a plain busy indicator that draws an open ring while it is visible. No animation.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final int defaultSize;

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		defaultSize = (int) (48 * density);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The color and style are fixed here and the attributes are ignored, while the library
		// reads its indicator and color from layout attributes.
		paint.setColor(0xFF9E9E9E);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = paint.getStrokeWidth() / 2;
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(w, h);
		float left = getPaddingLeft() + (w - size) / 2;
		float top = getPaddingTop() + (h - size) / 2;
		oval.set(left + half, top + half, left + size - half, top + size - half);
		canvas.drawArc(oval, -90, 270, false, paint);
	}
}
