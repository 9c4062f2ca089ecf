/*
 * Stand-in for the native camera player com.selnelor.camplayer.HiCamPlayer (RTSP and remote-file
 * playback). It connects to nothing and decodes nothing: it keeps its data source, stream index,
 * display and state, and reports each state change and seek to the listeners its callers set.
 */
package com.selnelor.camplayer;

import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

public class HiCamPlayer {

    public enum HiCamPlayerState {
        HICAMPLAYER_STATE_IDLE,
        HICAMPLAYER_STATE_PREPARED,
        HICAMPLAYER_STATE_PLAY,
        HICAMPLAYER_STATE_PAUSE,
        HICAMPLAYER_STATE_STOP
    }

    public interface HiCamPlayerStateListener {
        void onStateChange(HiCamPlayer player, HiCamPlayerState state);

        void onError(HiCamPlayer player, String message, int extra);

        void onFinish(HiCamPlayer player);

        void onASRChange(HiCamPlayer player);

        void onBufferingUpdate(HiCamPlayer player, int percent);
    }

    public interface onSeekBufferingStateListener {
        void onSeekBufferingStart(HiCamPlayer player);

        void onSeekBufferingEnd(HiCamPlayer player);

        void onSeekBufferingLoadingPercent(HiCamPlayer player, int percent);
    }

    private volatile HiCamPlayerState state = HiCamPlayerState.HICAMPLAYER_STATE_IDLE;
    private volatile HiCamPlayerStateListener listener;
    private volatile onSeekBufferingStateListener seekListener;
    private SurfaceHolder display;
    private String dataSource;
    private int index;
    private int position;

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void setHiCamPlayerListener(HiCamPlayerStateListener l) {
        listener = l;
    }

    public void setOnSeekBufferingStateListener(onSeekBufferingStateListener l) {
        seekListener = l;
    }

    /** A local path (no scheme) must name an existing file; network sources are only kept. */
    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty data source");
        }
        if (state != HiCamPlayerState.HICAMPLAYER_STATE_IDLE) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        if (!path.contains("://") && !new File(path).exists()) {
            throw new IOException("no such file: " + path);
        }
        dataSource = path;
        position = 0;
    }

    public void selectIndex(int index) throws IOException {
        if (dataSource == null) {
            throw new IllegalStateException("selectIndex without data source");
        }
        this.index = index;
    }

    public void prepare() throws IOException {
        if (dataSource == null) {
            throw new IllegalStateException("prepare without data source");
        }
        setState(HiCamPlayerState.HICAMPLAYER_STATE_PREPARED);
    }

    public void start() {
        if (dataSource == null || state == HiCamPlayerState.HICAMPLAYER_STATE_IDLE) {
            throw new IllegalStateException("start in state " + state);
        }
        setState(HiCamPlayerState.HICAMPLAYER_STATE_PLAY);
    }

    public void pause() {
        if (state != HiCamPlayerState.HICAMPLAYER_STATE_PLAY) {
            throw new IllegalStateException("pause in state " + state);
        }
        setState(HiCamPlayerState.HICAMPLAYER_STATE_PAUSE);
    }

    public void stop() {
        if (state != HiCamPlayerState.HICAMPLAYER_STATE_IDLE) {
            setState(HiCamPlayerState.HICAMPLAYER_STATE_STOP);
        }
    }

    /** Nothing is buffered: a seek starts, reaches 100 percent and ends at once. */
    public void seekTo(int msec) {
        position = Math.max(0, msec);
        onSeekBufferingStateListener l = seekListener;
        if (l != null) {
            l.onSeekBufferingStart(this);
            l.onSeekBufferingLoadingPercent(this, 100);
            l.onSeekBufferingEnd(this);
        }
    }

    /** Back to idle, keeping the listeners, as before a new setDataSource. */
    public void reset() {
        dataSource = null;
        position = 0;
        state = HiCamPlayerState.HICAMPLAYER_STATE_IDLE;
    }

    public void release() {
        reset();
        display = null;
        listener = null;
        seekListener = null;
    }

    public boolean isPlaying() {
        return state == HiCamPlayerState.HICAMPLAYER_STATE_PLAY;
    }

    public int getCurrentPosition() {
        return position;
    }

    /** No stream is read, so the length is unknown (0). */
    public int getDuration() {
        return 0;
    }

    /** No frame is decoded, so the size is unknown (0). */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    private void setState(HiCamPlayerState newState) {
        state = newState;
        HiCamPlayerStateListener l = listener;
        if (l != null) {
            l.onStateChange(this, newState);
        }
    }
}
