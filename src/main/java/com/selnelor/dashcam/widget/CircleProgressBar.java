/*
 * Draws a ring sized to the view's shorter side: a light gray full circle, then a blue arc
 * starting at twelve o'clock whose sweep is the clamped percentage, with that percentage centred
 * as text. setMax and setProgress only store a value and call postInvalidate, so they can be
 * called from a thread other than the UI thread.
 */
package com.selnelor.dashcam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring filled clockwise to progress/max, with the percentage in its middle. */
public class CircleProgressBar extends View {
    private long max = 100;
    private long progress;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(long max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        postInvalidate();
    }

    private int percent() {
        if (max <= 0) {
            return 0;
        }
        // Progress is clamped to 0..max before scaling, so out-of-range values draw an empty or
        // full ring; e.g. progress 30 of max 120 gives 30*100/120 = 25 by integer division.
        return (int) (Math.max(0, Math.min(progress, max)) * 100 / max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        ringPaint.setStrokeWidth(stroke);
        // Half a stroke is added because a stroke is centred on the oval's edge; without it the
        // outer half of the ring would be cut off by the view's bounds.
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(0xFF2196F3);
        canvas.drawArc(oval, -90, 360f * percent() / 100, false, ringPaint);
        textPaint.setTextSize(size / 4f);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(percent() + "%", getWidth() / 2f, y, textPaint);
    }
}
