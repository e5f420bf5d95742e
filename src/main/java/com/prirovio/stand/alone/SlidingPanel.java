/*
 * Slides itself vertically by its own height with a TranslateAnimation each time toggle is called.
 * Opening makes the panel visible and slides it in from below, or from above after changeSide.
 * Closing slides it out the same way, and collapseListener hides it once the animation ends.
 */
package com.prirovio.stand.alone;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * Simple LinearLayout based sliding panel that can collapse/expand itself vertically.
 *
 */
public class SlidingPanel extends LinearLayout  {
 
    /**
     * Duration of the slide in milliseconds. The constructor replaces it with the slidingSpeed
     * attribute, or 300 when that attribute is not set.
     */
    private int speed = 300; // default speed
    /**
     * Starts false whatever the panel's initial visibility is; each toggle call flips it.
     */
    public boolean isOpen = false;

    /**
     * When false the panel moves below its position, when true above it; changeSide sets it true
     * and nothing sets it back.
     */
    boolean side=false;
    public SlidingPanel(Context context, AttributeSet attrs){
        super(context, attrs);
        // The attributes are read once, then the TypedArray is recycled as the framework requires.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0,0);
        speed = ta.getInt(R.styleable.SlidingPanel_slidingSpeed, 300);
        ta.recycle();

    }
    public void changeSide()
    {
        side=true;
    }
    public void toggle() {
        isOpen = !isOpen;
        TranslateAnimation anim=null;
        if (isOpen) {
           // The panel must be visible before the slide-in starts, or nothing would be drawn.
           setVisibility(View.VISIBLE);
            if(side)
                anim = new TranslateAnimation(0.0f, 0.0f, -getHeight(), 0.0f);
            else
                anim = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
        } else {
            if(side)
                anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -getHeight());
            else
                anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
            // Only the closing animation hides the panel, and only at its end, so it slides out
            // instead of vanishing at once.
            anim.setAnimationListener(collapseListener);
        }

        anim.setDuration(speed);
        // A factor of 1.0 gives the standard quadratic ease-in.
        anim.setInterpolator(new AccelerateInterpolator(1.0f));
        startAnimation(anim);
    }

    Animation.AnimationListener collapseListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation){
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {}

        public void onAnimationStart(Animation animation) {}
    };



}
