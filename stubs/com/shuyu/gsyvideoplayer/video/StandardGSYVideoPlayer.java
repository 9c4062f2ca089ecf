/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer (a player
 * view with its own title bar and buttons), including the non-standard setAllFileURIs,
 * setPlayingIndex and setTitleText that the app calls. It decodes nothing: it keeps the list, the
 * index, the source and the state (normal, playing, paused), and shows the title, a back button,
 * a full-screen button and a start button.
 */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.util.ArrayList;

public class StandardGSYVideoPlayer extends FrameLayout {
    private static final int STATE_NORMAL = 0;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSE = 5;

    private final TextView titleTextView;
    private final TextView backButton;
    private final TextView fullscreenButton;
    private final TextView startButton;
    private ArrayList<String> allFileURIs;
    private int playingIndex;
    private String url;
    private boolean isTouchWiget;
    private VideoAllCallBack videoAllCallBack;
    private int state = STATE_NORMAL;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        backButton = addLabel(context, "Back", Gravity.TOP | Gravity.START);
        titleTextView = addLabel(context, "", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        fullscreenButton = addLabel(context, "Full screen", Gravity.BOTTOM | Gravity.END);
        startButton = addLabel(context, "Play", Gravity.CENTER);
    }

    private TextView addLabel(Context context, String text, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(16, 16, 16, 16);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    public void setAllFileURIs(ArrayList<String> uris) {
        allFileURIs = uris;
    }

    public void setPlayingIndex(int index) {
        playingIndex = index;
    }

    public void setTitleText(String title) {
        titleTextView.setText(title);
    }

    /**
     * This stub only stores the url and title, resets the state and always returns true. Unlike
     * the library, it prepares no cache or media source.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        titleTextView.setText(title);
        state = STATE_NORMAL;
        return true;
    }

    public View getStartButton() {
        return startButton;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getBackButton() {
        return backButton;
    }

    public TextView getFullscreenButton() {
        return fullscreenButton;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        this.isTouchWiget = isTouchWiget;
    }

    /**
     * Nothing is opened or decoded here. Unlike the library, which starts real playback through
     * its media engine, this only registers the view and flips the start button's label.
     */
    public void startPlayLogic() {
        if (url == null) {
            return;
        }
        GSYVideoManager.setCurrentPlayer(this);
        setState(STATE_PLAYING);
    }

    public void onVideoPause() {
        if (state == STATE_PLAYING) {
            setState(STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (state == STATE_PAUSE) {
            setState(STATE_PLAYING);
        }
    }

    /** Called by GSYVideoManager when the engine lets this view go. */
    public void releaseVideo() {
        setState(STATE_NORMAL);
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        videoAllCallBack = callBack;
    }

    private void setState(int newState) {
        state = newState;
        startButton.setText(newState == STATE_PLAYING ? "Pause" : "Play");
    }
}
