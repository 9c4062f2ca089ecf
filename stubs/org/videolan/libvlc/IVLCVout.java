/*
 * Stand-in for libVLC's org.videolan.libvlc.IVLCVout (the video output of a MediaPlayer). Only
 * the calls its callers make; the stand-in output keeps the view and size it is given.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth,
                              int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews();
}
