package com.selnelor.cameralib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * Pull-to-refresh header placed above a list. The list hands it its touches: a downward drag that
 * starts with the list at its top opens the header; releasing it past its full height starts a
 * refresh, which lasts until finishDataRefreshing.
 */
public class RefreshHeadView extends TextView {
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private AbsListView mListView;
    private PullToRefreshListener mListener;
    private int mState = STATE_IDLE;
    /** Raw y of the drag start, or -1 while no drag from the list top is going on. */
    private float mDownY = -1;
    private final int mTouchSlop;
    private final int mRefreshHeight;

    public interface PullToRefreshListener {
        void onRefresh();
    }

    public RefreshHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        setGravity(Gravity.CENTER);
    }

    public void setAbsListView(AbsListView listView) {
        mListView = listView;
    }

    public void setOnRefreshListener(PullToRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Follows one touch event; true while the header takes the gesture.
     */
    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isListAtTop() ? event.getRawY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_REFRESHING) {
                    return false;
                }
                if (mDownY < 0) {
                    if (isListAtTop()) {
                        mDownY = event.getRawY();
                    }
                    return false;
                }
                float distance = event.getRawY() - mDownY;
                if (mState == STATE_IDLE && distance < mTouchSlop) {
                    return false;
                }
                int height = (int) Math.max(0, distance / 2);
                setHeaderHeight(height);
                setState(height >= mRefreshHeight ? STATE_RELEASE : STATE_PULL);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                if (mState == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    setHeaderHeight(mRefreshHeight);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                    return true;
                } else if (mState == STATE_PULL) {
                    finishDataRefreshing();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Closes the header after a refresh, or after a drag that was let go too early. */
    public void finishDataRefreshing() {
        setState(STATE_IDLE);
        setHeaderHeight(0);
    }

    private boolean isListAtTop() {
        if (mListView == null) {
            return false;
        }
        if (mListView.getChildCount() == 0) {
            return true;
        }
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }

    private void setState(int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        if (state == STATE_PULL) {
            setText(R.string.album_pull_refresh);
        } else if (state == STATE_RELEASE) {
            setText(R.string.album_release_refresh);
        } else if (state == STATE_REFRESHING) {
            setText(R.string.album_refreshing);
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
    }
}
