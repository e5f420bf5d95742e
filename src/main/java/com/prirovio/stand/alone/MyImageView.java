package com.prirovio.stand.alone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * The picture of a friend or message cell. Picasso loads into targetBlur, which blurs the bottom
 * strip of the picture where the name bar lies over it. The view holds the target, since Picasso
 * keeps targets only weakly.
 */
public class MyImageView extends ImageView {

    Context mContext;

    Target targetBlur = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Bitmap shown = bitmap;
            try {
                // The bar over the picture is a fifth of the cell's width, and the cell is square.
                shown = Application.BlurBuilder.blurPart(mContext, bitmap, bitmap.getHeight() / 5);
            } catch (Throwable e) {
                // No blur available: the plain picture is shown.
                e.printStackTrace();
                shown = bitmap;
            }
            setImageBitmap(shown);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            setImageResource(R.drawable.default_loading);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            setImageResource(R.drawable.default_loading);
        }
    };

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
}
