package com.selnelor.cameralib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Album grid that first offers each touch to a listener (the pull-to-refresh header). A touch
 * the listener consumes does not scroll the grid.
 */
public class HiGridView extends GridView {
    private OnTouchEventListen mTouchListen;

    public interface OnTouchEventListen {
        /** True when the touch is consumed. */
        boolean OnTouchEvent(MotionEvent event);
    }

    public HiGridView(Context context) {
        super(context);
    }

    public HiGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnToulisten(OnTouchEventListen listen) {
        mTouchListen = listen;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchListen != null && mTouchListen.OnTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
