/*
 * Moves the button through its states by progress value: setProgress maps the value to a state and
 * either starts a shape animation or only redraws. The animation blends mMorph between 0
 * (full-width pill) and 1 (circle the button's height), and onDraw builds the shape from that
 * value. When the animation ends, its listener sets the text, starts the spinner if needed and
 * hands over to the StateManager. While mMorphing is set, setProgress only stores the value.
 */
package com.selnelor.dashcam.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import com.selnelor.dashcam.R;

/**
 * A button that shows a task's progress: 0 is idle (its own text), 1..99 is running (the button
 * shrinks to a ring: a spinning arc in indeterminate mode, else an arc of progress %), 100 is
 * done and -1 is failed. Each change of state is animated; a progress set while the button
 * changes shape is applied when the change ends (StateManager).
 */
public class CircularProgressButton extends Button {
    private static final long MORPH_MS = 300;
    private static final int COLOR_IDLE = 0xFF2196F3;
    private static final int COLOR_COMPLETE = 0xFF4CAF50;
    private static final int COLOR_ERROR = 0xFFF44336;

    private enum State { IDLE, PROGRESS, COMPLETE, ERROR }

    private State mState = State.IDLE;
    private int mProgress;
    private boolean mIndeterminate;
    private boolean mMorphing;
    private StateManager mStateManager;
    private CharSequence mIdleText;
    private float mMorph;
    private float mAngle;
    private ValueAnimator mMorphAnimator;
    private ValueAnimator mSpinner;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIdleText = getText();
        setBackground(null);
        setTextColor(Color.WHITE);
    }

    public void setIndeterminateProgressMode(boolean indeterminate) {
        mIndeterminate = indeterminate;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (mMorphing) {
            return;
        }
        // Only a change of state starts an animation; e.g. 40 and then 70 both map to PROGRESS, so
        // 70 only redraws the arc.
        State target = stateOf(progress);
        if (target != mState) {
            morphTo(target);
        } else {
            if (mStateManager != null) {
                mStateManager.saveProgress(this);
            }
            invalidate();
        }
    }

    /**
     * Zero is IDLE, any negative is ERROR, 100 and above is COMPLETE and 1..99 is PROGRESS; e.g.
     * -5 gives ERROR and 150 gives COMPLETE.
     */
    private static State stateOf(int progress) {
        if (progress == 0) {
            return State.IDLE;
        }
        if (progress < 0) {
            return State.ERROR;
        }
        return progress >= 100 ? State.COMPLETE : State.PROGRESS;
    }

    private void morphTo(final State target) {
        // Each shape change gets a new StateManager, which the end listener then calls through
        // checkState.
        mStateManager = new StateManager(this);
        mMorphing = true;
        // A spin left from an earlier PROGRESS state is cancelled before the shape changes; it is
        // only started again at the end of a change into indeterminate PROGRESS.
        stopSpinner();
        if (target == State.PROGRESS) {
            // Text is cleared at once when shrinking toward the ring, so it does not show inside
            // the shrinking shape; the other states get their text only when the animation ends.
            setText("");
        }
        final OnAnimationEndListener onEnd = new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                mMorphing = false;
                mState = target;
                setText(textOf(target));
                if (target == State.PROGRESS && mIndeterminate) {
                    startSpinner();
                }
                invalidate();
                mStateManager.checkState(CircularProgressButton.this);
            }
        };
        // Starting from the current mMorph rather than a fixed end lets a change begin from
        // wherever the shape is now; PROGRESS heads for 1 (circle) and every other state for 0
        // (full width).
        mMorphAnimator = ValueAnimator.ofFloat(mMorph, target == State.PROGRESS ? 1f : 0f);
        mMorphAnimator.setDuration(MORPH_MS);
        mMorphAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMorph = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mMorphAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd.onAnimationEnd();
            }
        });
        // mState takes the target before the animation runs, so onDraw already picks the target's
        // fill colour during the change; for PROGRESS it still fills with COLOR_IDLE, because the
        // ring is drawn only once mMorphing is false.
        mState = target;
        mMorphAnimator.start();
    }

    private CharSequence textOf(State state) {
        switch (state) {
            case COMPLETE:
                return getContext().getString(R.string.start_progress_done);
            case ERROR:
                return getContext().getString(R.string.start_progress_failed);
            case PROGRESS:
                return "";
            default:
                return mIdleText;
        }
    }

    private void startSpinner() {
        mSpinner = ValueAnimator.ofFloat(0f, 360f);
        mSpinner.setDuration(1000);
        mSpinner.setRepeatCount(ValueAnimator.INFINITE);
        mSpinner.setInterpolator(new LinearInterpolator());
        mSpinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mSpinner.start();
    }

    private void stopSpinner() {
        if (mSpinner != null) {
            mSpinner.cancel();
            mSpinner = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The spinner repeats without end, so it is cancelled when the view leaves the window.
        stopSpinner();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Width runs from w at mMorph 0 to h at mMorph 1 and stays centred; e.g. w 300, h 60 and
        // mMorph 0.5 give width 180 and left 60. With a corner radius of h/2 the shape is a pill
        // that ends as a circle.
        float width = w + (h - w) * mMorph;
        float left = (w - width) / 2f;
        mRect.set(left, 0, left + width, h);
        mPaint.setStyle(Paint.Style.FILL);
        boolean ring = mState == State.PROGRESS && !mMorphing;
        mPaint.setColor(ring ? Color.WHITE
                : mState == State.COMPLETE ? COLOR_COMPLETE
                : mState == State.ERROR ? COLOR_ERROR : COLOR_IDLE);
        canvas.drawRoundRect(mRect, h / 2f, h / 2f, mPaint);
        if (ring) {
            float stroke = h / 12f;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            // The arcs sit one stroke width inside the white circle.
            mRect.inset(stroke, stroke);
            mPaint.setColor(Color.LTGRAY);
            canvas.drawArc(mRect, 0, 360, false, mPaint);
            mPaint.setColor(COLOR_IDLE);
            if (mIndeterminate) {
                // Indeterminate mode draws a fixed quarter arc whose start follows mAngle, so it
                // turns once per second.
                canvas.drawArc(mRect, mAngle - 90, 90, false, mPaint);
            } else {
                // The sweep is the progress share of a full turn from twelve o'clock; e.g. 25
                // gives 90 degrees.
                canvas.drawArc(mRect, -90, 360f * mProgress / 100, false, mPaint);
            }
        }
        // Calling super.onDraw last draws the button's text over the shape.
        super.onDraw(canvas);
    }
}
