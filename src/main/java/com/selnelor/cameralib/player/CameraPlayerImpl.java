/*
 * Adapts a HiCamPlayer to the ICameraPlayer interface. It creates the player on the given surface,
 * forwards each control call to it, and turns the player's state, error and seek-buffering
 * callbacks into HiDVPlayerListener events. Control methods return false, and queries return zero,
 * when no player exists or the call throws, so callers see failure as a value instead of an
 * exception. A single listener slot, guarded by this object's monitor, is shared between
 * registration and the callbacks. PlayControlThread drives it in the order setDataSource, prepare,
 * play, and ends with stop and release.
 */
package com.selnelor.cameralib.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.camplayer.HiCamPlayer;

import java.io.IOException;

/**
 * 摄像头播放器实现类<br>
 */

public class CameraPlayerImpl implements ICameraPlayer
        , HiCamPlayer.HiCamPlayerStateListener, HiCamPlayer.onSeekBufferingStateListener {
    private String TAG = "CameraPlayerImpl";
    private HiCamPlayer player;
    /**
     * Holds at most one listener, and registering another replaces it. It is read and written only
     * under this object's monitor, by the synchronized blocks below and the synchronized
     * callbacks.
     */
    private HiDVPlayerListener mPlayerListeners;
    /**
     * Used only by setVolume, which changes the system music stream and not the player's own gain.
     */
    private AudioManager audioManager;

    public CameraPlayerImpl(Context context, SurfaceHolder videoSurfaceHolder) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // If creating the player or attaching the surface throws, the constructor returns before
        // the callbacks are attached. When creation itself failed, player stays null, and the
        // control and query methods below fall back to their failure values.
        try {
            player = new HiCamPlayer();
            player.setDisplay(videoSurfaceHolder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e(TAG, "CameraPlayerImpl: 异常" + e.getLocalizedMessage());
            return;
        }
        // Both callback kinds are delivered to this object, which relays them to mPlayerListeners.
        player.setHiCamPlayerListener(this);
        player.setOnSeekBufferingStateListener(this);
    }

    /**
     * 注册播放器回调接口
     *
     * @param listener
     */
    public void registerListener(HiDVPlayerListener listener) {
        synchronized (this) {
            // Replaces any earlier listener; no list is kept.
            mPlayerListeners = listener;
        }
    }

    @Override
    public void unRegisterListener(HiDVPlayerListener listener) {
        synchronized (this) {
            // Clears the slot only if the given listener is the current one, so a stale unregister
            // cannot drop a newer listener. The argument must be non-null because equals is called
            // on it.
            if (listener.equals(mPlayerListeners)) {
                mPlayerListeners = null;
            }
        }
    }

    /**
     * 替换播放器的数据源
     *
     * @param uri   源uri
     * @param type  源类型
     * @return 成功与否
     */
    public boolean setDataSource(String uri, HiDVMediaType type) {
        boolean isSuccess = false;
        Log.e(TAG, "setDataSource: " + uri + "\n" + type);
        if (player == null) {
            isSuccess = false;
        } else if (type == HiDVMediaType.VIDEO) {
            try {
                player.setDataSource(uri);
                // Runs before success is recorded, so a caught exception here also makes the call
                // return false.
                player.selectIndex(2);
                isSuccess = true;
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                e.printStackTrace();
                isSuccess = false;
                Log.e(TAG, "setDataSource: " + e.getLocalizedMessage());
            }
        }
        return isSuccess;
    }

    /**
     * 播放器预处理
     *
     * @return 成功与否
     */
    public boolean prepare() {
        boolean isSuccess = false;
        if (player == null) {
            isSuccess = false;
        } else {
            try {
                // Either of the two caught exception kinds becomes a false return, which
                // PlayControlThread folds into its combined start result.
                player.prepare();
                isSuccess = true;
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                isSuccess = false;
                Log.e(TAG, "prepare: " + e.getLocalizedMessage());
            }
        }
        return isSuccess;
    }

    @Override
    public boolean play() {
        boolean isSuccess = false;
        if (player == null) {
            isSuccess = false;
        } else {
            try {
                player.start();
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                isSuccess = false;
                Log.e(TAG, "play: " + e.getLocalizedMessage());
            }
        }
        return isSuccess;
    }

    @Override
    public boolean pause() {
        boolean isSuccess = false;
        if (player == null) {
            isSuccess = false;
        } else {
            try {
                player.pause();
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                isSuccess = false;
                Log.e(TAG, "pause: " + e.getLocalizedMessage());
            }
        }
        return isSuccess;
    }

    @Override
    public boolean stop() {
        boolean isSuccess = false;
        if (player == null) {
            isSuccess = false;
        } else {
            try {
                player.stop();
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                isSuccess = false;
                LogHelper.e(TAG, "reason=" + e.getMessage());
            }
        }
        return isSuccess;
    }

    @Override
    public boolean seek(int mesc) {
        boolean isSuccess = false;
        if (player == null) {
            isSuccess = false;
        } else {
            // Unlike the other controls, this call has no try block, so an exception from seekTo
            // reaches the caller. The value is passed through as given; PlayControlThread scales
            // it before calling.
            player.seekTo(mesc);
            isSuccess = true;
        }

        return isSuccess;
    }

    @Override
    public int getCurrentPosition() {
        int currenttime;
        if (player == null) {
            // Zero doubles as the answer when no player exists, so callers cannot tell that case
            // from position zero.
            currenttime = 0;
        } else {
            currenttime = player.getCurrentPosition();
        }
        return currenttime;
    }

    @Override
    public int getDuration() {
        int duration;
        if (player == null) {
            duration = 0;
        } else {
            duration = player.getDuration();
        }
        return duration;
    }

    @Override
    public int getVideoWidth() {
        int width = 0;
        if (player == null) {
            width = 0;
        } else {
            width = player.getVideoWidth();
        }
        return width;
    }

    @Override
    public int getVideoHeight() {
        int height = 0;
        if (player == null) {
            height = 0;
        } else {
            height = player.getVideoHeight();
        }
        return height;
    }

    @Override
    public void release() {
        if (player == null) {
            return;
        } else {
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.e(TAG, "reason = " + e.getMessage());
            }
        }
    }

    @Override
    public boolean setVolume(int volume) {
        boolean isSuccess = false;
        if (audioManager != null) {
            // Flags 0 requests no volume UI or sound. The value is passed to the system unchecked,
            // so its valid range is whatever AudioManager allows for STREAM_MUSIC.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public HiDVPlayerType getType() {
        // Constant for this class. PlayControlThread's seek handling multiplies the seekbar value
        // by 1000 when it sees this type.
        return HiDVPlayerType.REMOTE_FILE_PLAYER;
    }

    @Override
    public HiDVPlayerStatus getStatus() {
        return null;
    }

    @Override
    public void onBufferingUpdate(HiCamPlayer player, int bufferingProgress) {
    }

    @Override
    public synchronized void onError(HiCamPlayer player, String message, int extra) {
        // Each relay checks the slot first, because it is null until registerListener runs and
        // again after unRegisterListener clears it.
        if (mPlayerListeners != null) {
            LogHelper.d(TAG, "onError = " + message);
            mPlayerListeners.onError(message);
        }
    }

    @Override
    public synchronized void onFinish(HiCamPlayer player) {
        if (mPlayerListeners != null) {
            // The end of playback is reported as the STOPED transport state, so the controller
            // treats it like a stop.
            mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.STOPED);
        }
    }

    @Override
    public synchronized void onStateChange(HiCamPlayer player, HiCamPlayer.HiCamPlayerState newState) {
        // Only the PREPARED, PLAY and PAUSE states are relayed; every other HiCamPlayer state is
        // dropped.
        switch (newState) {
            case HICAMPLAYER_STATE_PREPARED:
                if (mPlayerListeners != null) {
                    mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PREPARED);
                }
                break;
            case HICAMPLAYER_STATE_PLAY:
                if (mPlayerListeners != null) {
                    mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PLAYING);
                }
                break;
            case HICAMPLAYER_STATE_PAUSE:
                if (mPlayerListeners != null) {
                    mPlayerListeners.onTransportStateChange(HiDVPlayerStatus.PAUSED);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public synchronized void onSeekBufferingStart(HiCamPlayer player) {
        if (mPlayerListeners != null) {
            // Start and end carry no percentage, so -1 is passed; only the loading callback
            // supplies a real value.
            mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_START, -1);
        }
    }

    @Override
    public synchronized void onSeekBufferingEnd(HiCamPlayer player) {
        if (mPlayerListeners != null) {
            mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_END, -1);
        }
    }

    @Override
    public synchronized void onSeekBufferingLoadingPercent(HiCamPlayer player, int percent) {
        if (mPlayerListeners != null) {
            LogHelper.d(TAG, "bufferingpercent = " + percent);
            mPlayerListeners.onSeekBufferringState(HiDVPlayerSeekStatus.SEEK_MID, percent);
        }

    }

    @Override
    public void onASRChange(HiCamPlayer player) {

    }
}
