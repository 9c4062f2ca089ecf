/*
 * Animates by having one Runnable post itself again every 300 ms, and each run shows the next
 * prefix of the tail. setTextString sets both parts, startFadeInAnimation and stopFadeInAnimation
 * post and remove the runnable, and detaching from the window stops it.
 */
package com.selnelor.dashcam.widget.loadText;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a text followed by a tail (such as "...") whose characters appear one by one, over and
 * over, while the animation runs.
 */
public class FadeInTextView extends TextView {
    private static final long STEP_MS = 300;
    private String text = "";
    private String fadeText = "";
    private int shown;
    private boolean loading;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Counts from 0 up to the tail's length and wraps; with the tail "..." the shown tail
            // goes "", ".", "..", "..." and then starts over.
            shown = (shown + 1) % (fadeText.length() + 1);
            setText(text + fadeText.substring(0, shown));
            postDelayed(this, STEP_MS);
        }
    };

    public FadeInTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInTextView setTextString(String text, String fadeText) {
        this.text = text;
        this.fadeText = fadeText;
        shown = 0;
        setText(text);
        return this;
    }

    public boolean isLoading() {
        return loading;
    }

    public void startFadeInAnimation() {
        // Removing a pending run first keeps a second start from adding a second chain of runs.
        removeCallbacks(step);
        loading = true;
        shown = 0;
        setText(text);
        postDelayed(step, STEP_MS);
    }

    public void stopFadeInAnimation() {
        removeCallbacks(step);
        loading = false;
        setText(text);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopFadeInAnimation();
    }
}
