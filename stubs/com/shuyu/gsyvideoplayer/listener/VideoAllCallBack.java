/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.listener.VideoAllCallBack (the player's
 * event callback). The app only clears it (setVideoAllCallBack(null)), so no callback is declared.
 */
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
}
