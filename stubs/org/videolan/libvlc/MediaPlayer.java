/*
 * Stand-in for libVLC's org.videolan.libvlc.MediaPlayer. It renders nothing and connects to
 * nothing: it keeps its media and its state (playing, paused, stopped) and sends the events of
 * each change to the EventListener, on the calling thread. A local file that does not exist
 * gives EncounteredError instead of Playing.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.io.File;

public class MediaPlayer {

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    private final VideoOutput vout = new VideoOutput();
    private volatile EventListener listener;
    private volatile Media media;
    private volatile int state = Event.Stopped;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener l) {
        listener = l;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** A new media stops the current one. */
    public void setMedia(Media m) {
        stop();
        media = m;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        Media m = media;
        if (m == null || state == Event.Playing) {
            return;
        }
        if (state == Event.Stopped) {
            send(Event.Opening);
        }
        String scheme = m.uri.getScheme();
        if ((scheme == null || "file".equals(scheme)) && !new File(m.uri.getPath()).exists()) {
            state = Event.Stopped;
            send(Event.EncounteredError);
            return;
        }
        state = Event.Playing;
        send(Event.Playing);
    }

    public void pause() {
        if (state == Event.Playing) {
            state = Event.Paused;
            send(Event.Paused);
        }
    }

    public void stop() {
        if (state != Event.Stopped) {
            state = Event.Stopped;
            send(Event.Stopped);
        }
    }

    public boolean isPlaying() {
        return state == Event.Playing;
    }

    public void release() {
        listener = null;
        state = Event.Stopped;
        media = null;
        vout.view = null;
    }

    /**
     * The aspect ratio here and the scale below are only stored, while libVLC's player applies
     * both to the video it renders.
     */
    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Nothing is decoded, so there is no video track. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    private void send(int type) {
        EventListener l = listener;
        if (l != null) {
            l.onEvent(new Event(type));
        }
    }

    private static class VideoOutput implements IVLCVout {
        SurfaceView view;
        int width;
        int height;
        boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void attachViews() {
            // Only records whether a view was set, while libVLC's attachViews binds the native
            // video output to the surface.
            attached = view != null;
        }
    }
}
