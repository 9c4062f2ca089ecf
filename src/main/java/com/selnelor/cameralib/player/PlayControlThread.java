/*
 * Runs every player command on its own HandlerThread. Commands arrive as messages in
 * handleMessage, through Handler.Callback, and are executed against a CameraPlayerImpl while
 * holding mPlayLock. Each outcome goes back to the UI handler as a result message whose arg1 is
 * CONTROL_SUCCESS or CONTROL_FAIL. As the player's listener, the class also turns transport, error
 * and seek-buffering events into UI messages, with bPlaying gating progress updates. mPlayLock
 * guards mPlayer across the handler, the getters and stopPlayer, while mBquit lets stopPlayer
 * silence commands already queued; startPlayer must supply the surface and clear the flag before a
 * VIDEO_PULL.
 */
package com.selnelor.cameralib.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.Utility;

/**
 * 播放控制及或徐更新界面时间栏、时间、音量线程类<br>
 * 播放器的所有操作都由该类的handle用给消息来控制实现
 */

public class PlayControlThread extends HandlerThread implements Handler.Callback,
        ICameraPlayer.HiDVPlayerListener {
    /**
     * 操作成功
     */
    public static final int CONTROL_SUCCESS = 100;
    /**
     * 操作失败
     */
    public static final int CONTROL_FAIL = 101;
    /**
     * 不支持该操作消息
     */
    public static final int UNSUPPORT_OPERATE = 200;
    /**
     * 更新时间
     */
    public static final int UPDATE_POSITION = 201;

    /**
     * 更新音量
     */
    public static final int UPDATE_VOLUME = 202;


    /**
     * 播放消息
     */
    public static final int UPDATE_PLAY_STATE_PLAYING = 203;
    /**
     * 设置播放源结果
     */
    public static final int LOCAL_PLAY_SET_URI_RESULT = 26;
    /**
     * 暂停消息
     */
    public static final int UPDATE_PLAY_STATE_PAUSED = 204;

    /**
     * 停止消息
     */
    public static final int UPDATE_PLAY_STATE_STOPPED = 205;

    /**
     * 摄像机未插入消息
     */
    public static final int UPDATE_PLAY_STATE_NO_MEDIA_PRESENT = 206;
    /**
     * 错误提示
     */
    public static final int PLAY_ERROR = 400;
    /**
     * 开始状态
     */
    public static final int VIDEO_PULL = 12;
    /**
     * 播放状态
     */
    public static final int VIDEO_PLAY = 13;
    /**
     * 停止状态
     */
    public static final int VIDEO_STOP = 14;
    /**
     * 暂停状态
     */
    public static final int VIDEO_PAUSE = 15;
    /**
     * seek状态
     */
    public static final int VIDEO_SEEK = 16;
    /**
     * 设置音量
     */
    public static final int SET_VOLUME = 17;
    /**
     * 设置音量结果
     */
    public static final int SET_VOLUME_RESULT = 24;
    /**
     * 停止
     */
    public static final int VIDEO_STOP_RESULT = 106;

    /**
     * seek
     */
    public static final int VIDEO_SEEK_RESULT = 23;
    /**
     * 播放
     */
    public static final int VIDEO_PLAY_RESULT = 22;
    /**
     * 暂停
     */
    public static final int VIDEO_PAUSE_RESULT = 21;
    /**
     * seekbar
     */
    public static final int SEEKBAR_MAX = 100;
    /**
     * seek buffer load
     */
    public static final int SEEK_BUFFERRING_LOAD = 301;
    /**
     * Handled like VIDEO_PLAY, but answered with IMAGE_PLAY_RESULT and without updating bPlaying.
     */
    public static final int IMAGE_PLAY = 103;
    public static final int IMAGE_PLAY_RESULT = 104;
    /**
     * seek buffer start
     */
    public static final int SEEK_BUFFERRING_START = 300;
    /**
     * seek buffer end
     */
    public static final int SEEK_BUFFERRING_END = 302;
    private static final String TAG = "PlayControlThread";
    /**
     * 调度类
     */
    private Handler mUIHandler;
    /**
     * Null when the two-argument constructor is used. It is handed to CameraPlayerImpl, whose
     * constructor calls getSystemService on it, so a VIDEO_PULL needs a non-null context.
     */
    private Context mContext;
    /**
     * Replaced on each VIDEO_PULL and set to null by VIDEO_STOP and stopPlayer. Every access in
     * this class holds mPlayLock.
     */
    private ICameraPlayer mPlayer;
    /**
     * Tracks whether playback is running. It gates onUpdateProgress and is written both by command
     * results and by player callbacks.
     */
    private boolean bPlaying = false;
    private final Object mPlayLock = new Object();
    /**
     * Volatile, so a stopPlayer call from another thread is seen by handleMessage, which checks it
     * both before the work and before replying.
     */
    private volatile boolean mBquit = false;
    /**
     * Set by startPlayer and read when VIDEO_PULL creates the player.
     */
    private SurfaceHolder videoSurfaceHolder;

    public PlayControlThread(String threadName, Handler handler) {
        this(threadName, handler, null);
    }

    public PlayControlThread(String threadName, Handler handler, Context context) {
        super(threadName);
        this.mUIHandler = handler;
        this.mContext = context;
    }

    /**
     * Order matters. The quit flag goes up first so queued messages are ignored, then every
     * pending message on the UI handler is removed, and only then is the player unregistered,
     * stopped and released under the lock, so its stop report reaches no one.
     */
    public void stopPlayer() {
        mBquit = true;
        mUIHandler.removeCallbacksAndMessages(null);
        synchronized (mPlayLock) {
            if (null != mPlayer) {
                mPlayer.unRegisterListener(this);
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    public void startPlayer(SurfaceHolder videoSurfaceHolder) {
        this.videoSurfaceHolder = videoSurfaceHolder;
        // Clears the flag raised by stopPlayer, so handleMessage processes commands again.
        mBquit = false;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public boolean quit() {
        // unRegisterDeviceListener has an empty body, so this behaves like a plain HandlerThread
        // quit.
        unRegisterDeviceListener();
        return super.quit();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isSuccess = false;
        // The reply starts as UNSUPPORT_OPERATE, and most cases change what only when a player
        // exists. So an unknown command, or one sent with no player, is answered as
        // UNSUPPORT_OPERATE with CONTROL_FAIL.
        Message message = mUIHandler.obtainMessage();
        message.what = UNSUPPORT_OPERATE;

        synchronized (mPlayLock) {
            // Returns without replying after stopPlayer, so commands still queued on this thread
            // are discarded.
            if (mBquit) {
                return true;
            }

            Log.e(TAG, "handleMessage: ===" + msg.what);
            switch (msg.what) {
                /**开始播放**/
                case VIDEO_PULL:
                    // The previous player is unregistered before it is stopped, so its stop event
                    // does not reach this listener. It is then released, and mPlayer is reassigned
                    // right after.
                    if (mPlayer != null) {
                        mPlayer.unRegisterListener(this);
                        mPlayer.stop();
                        mPlayer.release();
                    }
                    mPlayer = new CameraPlayerImpl(mContext, this.videoSurfaceHolder);
                    mPlayer.registerListener(this);
                    LogHelper.d(TAG, "REMOTE DataSource = " + msg.obj);
                    // msg.obj must be non-null; its string form is the media source.
                    String m_source = msg.obj.toString();
                    Log.e(TAG, "handleMessage: " + msg.obj);
                    // Only http sources are rewritten to another file name, by a rule that depends
                    // on the device type; other sources are played as given. On a sport camera,
                    // for example, a name ending in .MP4 ends in .LRV instead. replace changes
                    // every .MP4 in the string.
                    if (m_source.startsWith("http://")) {
                        switch (DeviceType.getCurrentDevice()) {
                            case SPORT_CAMERA:
                                m_source = m_source.replace(".MP4", ".LRV");
                                break;
                            case DRIVING_RECORD:
                                m_source = Utility.getSmallFilePath(m_source);
                                break;
                            default:
                                m_source = m_source.replace(".MP4", ".LRV");
                        }
                    }
                    isSuccess = mPlayer.setDataSource(m_source, ICameraPlayer.HiDVMediaType.VIDEO);
                    // The &= operator does not short-circuit, so prepare and play still run after
                    // an earlier step fails. The result is true only if all three steps succeed.
                    isSuccess &= mPlayer.prepare();
                    isSuccess &= mPlayer.play();
                    message.what = LOCAL_PLAY_SET_URI_RESULT;
                    // bPlaying starts as the combined result, and later PLAYING or PAUSED
                    // callbacks overwrite it.
                    bPlaying = isSuccess;

                    break;
                /**播放*/
                case VIDEO_PLAY:
                    if (mPlayer != null) {
                        isSuccess = mPlayer.play();
                        bPlaying = isSuccess;
                        message.what = VIDEO_PLAY_RESULT;
                    }

                    break;
                /**停止*/
                case VIDEO_STOP:
                    if (mPlayer != null) {
                        mPlayer.unRegisterListener(PlayControlThread.this);
                        isSuccess = mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                        // Set to the inverse of the stop result, so a failed stop leaves bPlaying
                        // true.
                        bPlaying = !isSuccess;
                        message.what = VIDEO_STOP_RESULT;
                    }

                    break;
                /**暂停*/
                case VIDEO_PAUSE:
                    if (mPlayer != null) {
                        isSuccess = mPlayer.pause();
                        bPlaying = !isSuccess;
                        message.what = VIDEO_PAUSE_RESULT;
                    }

                    break;
                /**播放进度*/
                case VIDEO_SEEK:
                    int seekprogress;
                    if (mPlayer != null) {
                        // msg.obj must hold an Integer seekbar value.
                        seekprogress = ((Integer) msg.obj);

                        ICameraPlayer.HiDVPlayerType type = mPlayer.getType();
                        if (type == ICameraPlayer.HiDVPlayerType.REMOTE_FILE_PLAYER) {
                            // The value is multiplied by 1000 and then divided by SEEKBAR_MAX.
                            // With the remote player, whose getType always returns this type, 37
                            // becomes 37000 / 100 = 370. Without the multiplication, integer
                            // division turns any value below 100 into 0.
                            seekprogress = seekprogress * 1000;
                        }

                        seekprogress = seekprogress / SEEKBAR_MAX;
                        isSuccess = mPlayer.seek(seekprogress);
                        message.what = VIDEO_SEEK_RESULT;
                    }

                    break;
                /**设置音量*/
                case SET_VOLUME:
                    if (mPlayer != null) {
                        int volume_value = (Integer) msg.obj;
                        isSuccess = mPlayer.setVolume(volume_value);
                    }
                    // Set outside the null check, so with no player the reply is SET_VOLUME_RESULT
                    // with CONTROL_FAIL, not UNSUPPORT_OPERATE.
                    message.what = SET_VOLUME_RESULT;
                    break;
                // Starts the current player without updating bPlaying. Control then falls into
                // default, which only breaks.
                case IMAGE_PLAY:
                    if (mPlayer != null) {

                        isSuccess = mPlayer.play();
                        message.what = IMAGE_PLAY_RESULT;
                    }
                default:
                    break;
            }

            LogHelper.d(TAG, "operate = " + msg.what + (isSuccess ? " success" : " failed"));
            if (isSuccess) {
                message.arg1 = CONTROL_SUCCESS;
            } else {
                message.arg1 = CONTROL_FAIL;
            }

            // Checked again because stopPlayer raises the flag without taking the lock, so it may
            // have started while this command ran; in that case the reply is dropped.
            if (!mBquit) {
                mUIHandler.sendMessage(message);
            }
            return true;
        }
    }

    /**
     * 获取视频高
     *
     * @return
     */
    public int getVideoHeight() {
        int videoHeight = 0;
        // The getters share mPlayLock with handleMessage, so they wait out a command in progress,
        // and they report 0 when no player exists.
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                videoHeight = mPlayer.getVideoHeight();
            }

        }

        return videoHeight;
    }

    /**
     * 获取视频宽
     *
     * @return
     */
    public int getVideoWidth() {
        int videoWidth = 0;
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                videoWidth = mPlayer.getVideoWidth();
            }

        }
        return videoWidth;
    }

    /**
     * 获取时长
     *
     * @return
     */
    public int getDuration() {
        int duration = 0;
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                duration = mPlayer.getDuration();
            }

        }
        return duration;
    }

    /**
     * 获取当前位置
     *
     * @return
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                currentPosition = mPlayer.getCurrentPosition();
            }

        }
        return currentPosition;
    }

    /**
     * Detaches this thread from the player's callbacks but leaves the player running.
     */
    public void unRegisterPlayListener() {
        synchronized (mPlayLock) {
            if (mPlayer != null) {
                mPlayer.unRegisterListener(this);
            }
        }
    }

    public void unRegisterDeviceListener() {
    }

    @Override
    public void onTransportStateChange(
            ICameraPlayer.HiDVPlayerStatus currentStatus) {
        LogHelper.d(TAG, "currentStatus = " + currentStatus.toString());
        // PREPARED and any other status are ignored. Each handled status updates bPlaying and
        // sends an empty message to the UI handler.
        switch (currentStatus) {
            case PLAYING:
                bPlaying = true;
                mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_PLAYING);
                LogHelper.d(TAG, "onTransportStateChange Playing");
                break;
            case STOPED:
                bPlaying = false;
                mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_STOPPED);
                LogHelper.d(TAG, "onTransportStateChange Stoped");
                break;
            case PAUSED:
                bPlaying = false;
                mUIHandler.sendEmptyMessage(UPDATE_PLAY_STATE_PAUSED);
                LogHelper.d(TAG, "onTransportStateChange Paused");
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(String message) {
        // An error clears the playing flag and forwards the player's text as the obj of a
        // PLAY_ERROR message.
        bPlaying = false;
        Message msg = mUIHandler.obtainMessage();
        msg.what = PLAY_ERROR;
        msg.obj = message;
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void onUpdateProgress(int progress, int total) {
        // Progress is dropped while bPlaying is false, which covers pause, stop, error and the gap
        // between seek start and seek end.
        if (bPlaying) {
            Message msg = mUIHandler.obtainMessage();
            msg.what = UPDATE_POSITION;
            msg.arg1 = progress;
            msg.arg2 = total;
            mUIHandler.sendMessage(msg);
        }
    }

    @Override
    public void onMediaChanged(String event) {

    }

    @Override
    public void onUpdateVolume(int volume) {
        // Forwarded unconditionally, with the volume in arg1.
        Message msg = mUIHandler.obtainMessage();
        msg.what = UPDATE_VOLUME;
        msg.arg1 = volume;
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void onSeekBufferringState(
            ICameraPlayer.HiDVPlayerSeekStatus currentStatus, int SeekBufferingPercent) {
        Message msg = mUIHandler.obtainMessage();
        // SEEK_START and SEEK_END toggle bPlaying, so progress updates pause during seek
        // buffering, and SEEK_MID passes the percent in arg1. Any other status still sends a
        // message, with what left at its obtained value of 0.
        switch (currentStatus) {
            case SEEK_START:

                bPlaying = false;
                msg.what = SEEK_BUFFERRING_START;
                break;

            case SEEK_MID:
                msg.what = SEEK_BUFFERRING_LOAD;
                msg.arg1 = SeekBufferingPercent;
                break;

            case SEEK_END:
                bPlaying = true;
                msg.what = SEEK_BUFFERRING_END;
                break;

            default:
                break;
        }
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void onBufferring(int percent) {

    }
}
