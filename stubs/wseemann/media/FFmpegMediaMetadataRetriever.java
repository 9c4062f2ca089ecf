/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever (an FFmpeg-based frame and metadata
 * reader, native). It hands every call on to Android's own android.media.MediaMetadataRetriever,
 * so it loads no native library; a source Android cannot read throws as the original does.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class FFmpegMediaMetadataRetriever {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        retriever.setDataSource(path);
    }

    /** A network source, with the request headers to send. */
    public void setDataSource(String uri, HashMap<String, String> headers) {
        retriever.setDataSource(uri, headers);
    }

    public Bitmap getFrameAtTime() {
        return retriever.getFrameAtTime();
    }

    /** option: the same frame-choice constants as MediaMetadataRetriever (3 = closest). */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }

    public void release() {
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
