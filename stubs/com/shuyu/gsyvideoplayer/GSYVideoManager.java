/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.GSYVideoManager (the one media engine
 * shared by all player views). It plays nothing: it keeps the view that is playing, one at a time,
 * and releaseAllVideos() returns that view to its normal (not playing) state.
 */
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoManager {
    private static StandardGSYVideoPlayer sPlayer;

    /** Called by a view that starts playing; the view playing before it is released. */
    public static synchronized void setCurrentPlayer(StandardGSYVideoPlayer player) {
        if (sPlayer != null && sPlayer != player) {
            sPlayer.releaseVideo();
        }
        sPlayer = player;
    }

    public static synchronized void releaseAllVideos() {
        if (sPlayer != null) {
            sPlayer.releaseVideo();
            sPlayer = null;
        }
    }
}
