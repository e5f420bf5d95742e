// Stand-in for the tooltip library's TooltipManager (it.sephiroth.android.library.tooltip), which no
// registry serves, in the form the app calls. After the delay a tooltip shows its text in a popup beside
// the anchor view on the gravity side, no wider than maxWidth, and closes on a touch outside it or when its
// duration has passed. A new tooltip with the id of one already shown (or waiting to show) replaces it.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public class TooltipManager {

	public enum Gravity {
		LEFT, RIGHT
	}

	public enum ClosePolicy {
		TouchOutside
	}

	private static TooltipManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	// id -> the tooltip shown, or waiting to show, under that id
	private final SparseArray<Builder> tooltips = new SparseArray<Builder>();

	public static synchronized TooltipManager getInstance() {
		if (instance == null) {
			instance = new TooltipManager();
		}
		return instance;
	}

	public Builder create(Context context, int id) {
		return new Builder(context, id);
	}

	public class Builder {
		private final Context context;
		private final int id;
		private View anchor;
		private Gravity gravity = Gravity.RIGHT;
		private ClosePolicy closePolicy = ClosePolicy.TouchOutside;
		private long duration;
		private long delay;
		private CharSequence text;
		private int maxWidth;
		private PopupWindow popup;

		private final Runnable showRunnable = new Runnable() {
			@Override
			public void run() {
				open();
			}
		};

		private final Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				hide();
			}
		};

		Builder(Context context, int id) {
			this.context = context;
			this.id = id;
		}

		public Builder anchor(View anchor, Gravity gravity) {
			this.anchor = anchor;
			this.gravity = gravity;
			return this;
		}

		public Builder closePolicy(ClosePolicy policy, long durationMs) {
			this.closePolicy = policy;
			this.duration = durationMs;
			return this;
		}

		public Builder activateDelay(long ms) {
			this.delay = ms;
			return this;
		}

		public Builder text(int resId) {
			this.text = context.getResources().getText(resId);
			return this;
		}

		public Builder text(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder maxWidth(int px) {
			this.maxWidth = px;
			return this;
		}

		public void show() {
			Builder previous = tooltips.get(id);
			if (previous != null) {
				previous.hide();
			}
			tooltips.put(id, this);
			handler.postDelayed(showRunnable, delay);
		}

		private void open() {
			if (tooltips.get(id) != this) {
				return;
			}
			// The anchor's window has gone (the screen was left during the delay): nothing to show.
			if (anchor == null || anchor.getWindowToken() == null) {
				tooltips.remove(id);
				return;
			}
			float density = context.getResources().getDisplayMetrics().density;
			int pad = (int) (8 * density);
			TextView textView = new TextView(context);
			textView.setText(text);
			textView.setTextColor(0xFFFFFFFF);
			textView.setPadding(pad, pad, pad, pad);
			if (maxWidth > 0) {
				textView.setMaxWidth(maxWidth);
			}
			textView.measure(maxWidth > 0 ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int width = textView.getMeasuredWidth();
			int height = textView.getMeasuredHeight();

			GradientDrawable background = new GradientDrawable();
			background.setColor(0xE0303030);
			background.setCornerRadius(4 * density);

			popup = new PopupWindow(textView, width, height, false);
			popup.setBackgroundDrawable(background);
			popup.setOutsideTouchable(closePolicy == ClosePolicy.TouchOutside);
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					handler.removeCallbacks(hideRunnable);
					if (tooltips.get(id) == Builder.this) {
						tooltips.remove(id);
					}
				}
			});

			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			int x = gravity == Gravity.LEFT ? location[0] - width : location[0] + anchor.getWidth();
			int y = location[1] + (anchor.getHeight() - height) / 2;
			popup.showAtLocation(anchor, android.view.Gravity.LEFT | android.view.Gravity.TOP, x, y);
			if (duration > 0) {
				handler.postDelayed(hideRunnable, duration);
			}
		}

		private void hide() {
			handler.removeCallbacks(showRunnable);
			handler.removeCallbacks(hideRunnable);
			if (tooltips.get(id) == this) {
				tooltips.remove(id);
			}
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
		}
	}
}
