/*
 * Stand-in for libVLC's org.videolan.libvlc.Media (a media source for a MediaPlayer). It keeps
 * the URI and the options added to it; it reads nothing.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Media {

    public static class VideoTrack {
        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;
    }

    final Uri uri;
    final List<String> options = new ArrayList<>();

    /** A local file path. */
    public Media(LibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new File(path)));
    }

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** Holds no native resource; a MediaPlayer given this media keeps using it. */
    public void release() {
    }
}
