/*
 * Shows one image full screen in a zoomable view, loaded by Picasso from the url in the launching
 * intent or the saved state. Picasso runs imageTransf, which scales the downloaded bitmap to the
 * screen along its longer side and recycles the source. targetSet then posts the result to the
 * view; the placeholder is scaled the same way but not recycled. The up button sets RESULT_OK and
 * finishes, with the exit transition on Lollipop and later.
 */
package com.prirovio.stand.alone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class FullPageImageActivity extends AzaParseReceiverAct {
	String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, hence before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullpageimage);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setIcon(R.drawable.kiss);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
		// After recreation the url comes from the state written in onSaveInstanceState; on first
		// start it comes from the intent.
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra("url");
		} else {
			url = savedInstanceState.getString("url");
		}
		Picasso.with(this).load(url).transform(new imageTransf()).placeholder(Application.temp).into(targetSet);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("url", url);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, not just up, returns an empty RESULT_OK intent and closes the screen.
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAfterTransition();
		} else {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Kept in a field because Picasso holds only a weak reference to a Target.
	 */
	private Target targetSet = new Target() {

		@Override
		public void onBitmapLoaded(final Bitmap arg0, Picasso.LoadedFrom arg1) {
			Drawable d = new BitmapDrawable(getResources(), arg0);
			setImage(d);
		}

		// A failed load leaves whatever onPrepareLoad displayed.
		@Override
		public void onBitmapFailed(Drawable arg0) {

		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			// Without a placeholder the default loading image is shown. Otherwise the placeholder
			// bitmap is scaled with recycle false, since the drawable it came from is still in
			// use.
			if (placeHolderDrawable == null) {
				setImage(R.drawable.default_loading);
			} else {
				Bitmap bitmap = ((BitmapDrawable) placeHolderDrawable).getBitmap();
				bitmap = resizeBitmap(bitmap, false);
				Drawable d = new BitmapDrawable(getResources(), bitmap);
				setImage(d);
			}
		}

	};

	/**
	 * Both overloads look the view up on every call and post the change to the UI thread.
	 */
	private void setImage(final int d) {
		runOnUiThread(new Runnable() {
			public void run() {

				ImageViewTouch image = (ImageViewTouch) findViewById(R.id.image);
				image.setImageResource(d);

			}
		});
	}

	private void setImage(final Drawable d) {
		runOnUiThread(new Runnable() {
			public void run() {

				ImageViewTouch image = (ImageViewTouch) findViewById(R.id.image);
				image.setImageDrawable(d);

			}
		});
	}

	// Scales the bitmap to fill the screen along its longer side
	private Bitmap resizeBitmap(Bitmap b, boolean recycle) {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		boolean isLandscape;
		// A square bitmap counts as portrait and is filled by height.
		if (b.getWidth() > b.getHeight()) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}
		int newWidth;
		int newHeight;
		// On a 1080×1920 screen a 2000×1000 bitmap becomes 1080×540, and a 1000×2000 bitmap
		// becomes 960×1920.
		if (isLandscape) {
			newWidth = size.x;
			newHeight = Math.round(((float) newWidth / (float) b.getWidth()) * (float) b.getHeight());
		} else {
			newHeight = size.y;
			newWidth = Math.round(((float) newHeight / (float) b.getHeight()) * (float) b.getWidth());
		}

		Bitmap result = Bitmap.createScaledBitmap(b, newWidth, newHeight, false);
		// createScaledBitmap may return the input unchanged when the size already matches; only a
		// different source is recycled.
		if (result != b && recycle) {
			b.recycle();
		}
		return result;

	}

	private class imageTransf implements Transformation {

		@Override
		public String key() {
			// Picasso caches the transformed bitmap under this key, so each url has its own cached
			// entry.
			return url;
		}

		@Override
		public Bitmap transform(Bitmap arg0) {
			return resizeBitmap(arg0, true);
		}

	}

}
