/*
 * Runs playback on a PlayControlThread that is driven by messages. Commands go to it through
 * mControlHandler, which handles them on that thread's looper. Results and state changes come back
 * to mUIHandler on the main thread. bPlaying changes only through setPlaying. The play button
 * therefore reflects the last state that was reported or that play() reset, not the command that
 * was just sent. mProgressTask polls the thread every PROGRESS_PERIOD ms to move the seek bar and
 * the time text. bSeeking stops that update while the user drags. Previous and next stay within
 * the list and start a new VIDEO_PULL.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnelor.cameralib.player.PlayControlThread;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Plays the videos of an album (extra list, starting at extra start) through PlayControlThread:
 * play and pause, previous and next, and a seek bar of PlayControlThread.SEEKBAR_MAX steps.
 */
public class VideoControlActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "VideoControlActivity";
    /**
     * The delay, in milliseconds, between progress refreshes.
     */
    private static final int PROGRESS_PERIOD = 500;

    private ArrayList<String> mList;
    private int mIndex;
    private PlayControlThread mPlayThread;
    private Handler mControlHandler;
    private boolean bPlaying = false;
    private boolean bSeeking = false;
    private TextView tvTitle;
    private TextView tvTime;
    private SeekBar sbProgress;
    private Button btnPlay;

    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every result message carries its outcome in arg1; for the state updates it is read
            // but not used.
            boolean success = msg.arg1 == PlayControlThread.CONTROL_SUCCESS;
            switch (msg.what) {
                // Loading a new path reports success or failure here, and failure leaves the
                // button in the play state.
                case PlayControlThread.LOCAL_PLAY_SET_URI_RESULT:
                    setPlaying(success);
                    if (!success) {
                        ToastManager.displayToast(VideoControlActivity.this, R.string.album_play_failed);
                    }
                    break;
                case PlayControlThread.VIDEO_PLAY_RESULT:
                    if (success) {
                        setPlaying(true);
                    }
                    break;
                case PlayControlThread.VIDEO_PAUSE_RESULT:
                    if (success) {
                        setPlaying(false);
                    }
                    break;
                case PlayControlThread.UPDATE_PLAY_STATE_PLAYING:
                    setPlaying(true);
                    break;
                case PlayControlThread.UPDATE_PLAY_STATE_PAUSED:
                case PlayControlThread.UPDATE_PLAY_STATE_STOPPED:
                    setPlaying(false);
                    break;
                case PlayControlThread.PLAY_ERROR:
                    setPlaying(false);
                    if (msg.obj != null) {
                        ToastManager.displayToast(VideoControlActivity.this, msg.obj.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            int duration = mPlayThread.getDuration();
            int position = mPlayThread.getCurrentPosition();
            if (duration > 0 && !bSeeking) {
                // The long product keeps position times SEEKBAR_MAX from overflowing an int. For
                // example, 30000 ms of a 120000 ms video sets a quarter of SEEKBAR_MAX.
                sbProgress.setProgress((int) ((long) position * PlayControlThread.SEEKBAR_MAX / duration));
            }
            // The time text updates even when the duration is still 0.
            tvTime.setText(formatTime(position) + " / " + formatTime(duration));
            // The task reposts itself until onDestroy removes it.
            mUIHandler.postDelayed(this, PROGRESS_PERIOD);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_control);
        mList = getIntent().getStringArrayListExtra("list");
        mIndex = getIntent().getIntExtra("start", 0);
        if (mList == null || mList.isEmpty()) {
            // This finish happens before the play thread exists, which is why onDestroy checks
            // mPlayThread for null.
            finish();
            return;
        }
        if (mIndex < 0 || mIndex >= mList.size()) {
            mIndex = 0;
        }
        tvTitle = (TextView) findViewById(R.id.tvVideoTitle);
        tvTime = (TextView) findViewById(R.id.tvVideoTime);
        sbProgress = (SeekBar) findViewById(R.id.sbVideoProgress);
        btnPlay = (Button) findViewById(R.id.btnVideoPlay);
        sbProgress.setMax(PlayControlThread.SEEKBAR_MAX);
        btnPlay.setOnClickListener(this);
        findViewById(R.id.btnVideoPrev).setOnClickListener(this);
        findViewById(R.id.btnVideoNext).setOnClickListener(this);
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                bSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bSeeking = false;
                // PlayControlThread scales the value by 1000 / SEEKBAR_MAX, so progress times the
                // length in seconds lands on the same fraction of the video in milliseconds.
                int seconds = mPlayThread.getDuration() / 1000;
                if (seconds > 0) {
                    mControlHandler.obtainMessage(PlayControlThread.VIDEO_SEEK,
                            Integer.valueOf(seekBar.getProgress() * seconds)).sendToTarget();
                }
            }
        });

        mPlayThread = new PlayControlThread(TAG, mUIHandler, this);
        // The thread is started before its looper is asked for.
        mPlayThread.start();
        // The thread itself is the handler's callback, so control messages are handled on the play
        // thread.
        mControlHandler = new Handler(mPlayThread.getLooper(), mPlayThread);
        // The player is given the surface before play() sends the first VIDEO_PULL.
        mPlayThread.startPlayer(((SurfaceView) findViewById(R.id.svVideo)).getHolder());
        play();
        mUIHandler.post(mProgressTask);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnVideoPlay) {
            // The command depends on the last reported state; the button text changes only when
            // the result returns.
            mControlHandler.sendEmptyMessage(bPlaying ? PlayControlThread.VIDEO_PAUSE
                    : PlayControlThread.VIDEO_PLAY);
        } else if (v.getId() == R.id.btnVideoPrev && mIndex > 0) {
            mIndex--;
            play();
        } else if (v.getId() == R.id.btnVideoNext && mIndex < mList.size() - 1) {
            mIndex++;
            play();
        }
    }

    @Override
    protected void onDestroy() {
        if (mPlayThread != null) {
            // The progress task is removed first so it does not poll the player once it is
            // stopped.
            mUIHandler.removeCallbacks(mProgressTask);
            mPlayThread.stopPlayer();
            mPlayThread.quit();
        }
        super.onDestroy();
    }

    private void play() {
        String path = mList.get(mIndex);
        tvTitle.setText(path.substring(path.lastIndexOf("/") + 1));
        sbProgress.setProgress(0);
        // The button shows play until LOCAL_PLAY_SET_URI_RESULT reports success.
        setPlaying(false);
        mControlHandler.obtainMessage(PlayControlThread.VIDEO_PULL, path).sendToTarget();
    }

    private void setPlaying(boolean playing) {
        bPlaying = playing;
        btnPlay.setText(playing ? R.string.album_pause : R.string.album_play);
    }

    private static String formatTime(int millis) {
        // For example, 125000 ms gives "02:05"; minutes are not capped at 59, so 3725000 ms gives
        // "62:05". Locale.US keeps ASCII digits.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
