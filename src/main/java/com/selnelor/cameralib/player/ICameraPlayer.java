/*
 * Declares the contract between the player controller and a camera media player: calls to load a
 * source, move through playback, query position, size and state, and release it, plus a listener
 * that receives status, progress, volume, buffering and error callbacks. The type and status enums
 * are the values exchanged through both sides.
 */
package com.selnelor.cameralib.player;

/**
 * 摄像头播放器接口<br>
 * PlayControlThread drives a player only through these calls, and the player reports back
 * through HiDVPlayerListener.
 */

public interface ICameraPlayer {

    /**
     * 媒体类型
     */
    enum HiDVMediaType {
        VIDEO
    }

    /**
     * 播放器类型，远程文件播放器的seek值以秒为单位
     */
    enum HiDVPlayerType {
        REMOTE_FILE_PLAYER
    }

    /**
     * 播放状态
     */
    enum HiDVPlayerStatus {
        /**
         * STOPED is the spelling that callers and implementations must match.
         */
        PREPARED, PLAYING, PAUSED, STOPED
    }

    /**
     * seek缓冲状态
     */
    enum HiDVPlayerSeekStatus {
        SEEK_START, SEEK_MID, SEEK_END
    }

    /**
     * 播放器回调接口
     */
    interface HiDVPlayerListener {
        void onTransportStateChange(HiDVPlayerStatus currentStatus);

        void onError(String message);

        void onUpdateProgress(int progress, int total);

        void onMediaChanged(String event);

        void onUpdateVolume(int volume);

        /**
         * Gives the phase of a seek's buffering together with its percentage.
         */
        void onSeekBufferringState(HiDVPlayerSeekStatus currentStatus, int SeekBufferingPercent);

        void onBufferring(int percent);
    }

    void registerListener(HiDVPlayerListener listener);

    void unRegisterListener(HiDVPlayerListener listener);

    boolean setDataSource(String uri, HiDVMediaType type);

    boolean prepare();

    boolean play();

    boolean pause();

    boolean stop();

    /**
     * The unit depends on getType(): with REMOTE_FILE_PLAYER the value is seconds, whatever the
     * parameter name suggests.
     */
    boolean seek(int mesc);

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    void release();

    boolean setVolume(int volume);

    HiDVPlayerType getType();

    HiDVPlayerStatus getStatus();
}
