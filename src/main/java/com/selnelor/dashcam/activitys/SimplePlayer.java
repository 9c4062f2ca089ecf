/*
 * Builds one LibVLC instance and one MediaPlayer in onCreate, binds the player's video output to
 * surfaceView, then plays the chosen entry. playCurrent loads mAllURIs[playingIndex]. ivPrev and
 * ivNext move that index within the list bounds and call playCurrent again. onEvent calls ivNext
 * when a clip ends, so the list plays through to the last entry and then stays stopped. onEvent
 * also keeps the play button icon and the loading bar in step with the player state; onPause only
 * pauses, and onDestroy frees the player and then the library.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.util.VLCOptions;

import java.util.ArrayList;

import butterknife.ButterKnife;

/**
 * List player for the album screens: plays "list"[start] (camera URLs or local paths) on libVLC,
 * with play/pause, previous/next and back. The fields and click methods are bound by
 * SimplePlayer_ViewBinding.
 */
public class SimplePlayer extends Activity implements MediaPlayer.EventListener {
    public final static String INTENT_FLAG_LIST = "list";
    public final static String INTENT_FLAG_START_INDEX = "start";

    SurfaceView surfaceView;
    TextView current;
    SeekBar progress;
    TextView total;
    LinearLayout layoutBottom;
    ImageButton ivPlay;
    LinearLayout layoutControll;
    ProgressBar bottomProgressbar;
    ImageView back;
    TextView title;
    LinearLayout layoutTop;
    FrameLayout llVlc;

    private ArrayList<String> mAllURIs;
    private int playingIndex = 0;
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_player);
        ButterKnife.bind(this);

        mAllURIs = getIntent().getStringArrayListExtra(INTENT_FLAG_LIST);
        // This finish happens before any libVLC object exists, which is why onPause and onDestroy
        // check the player and library for null.
        if (mAllURIs == null || mAllURIs.isEmpty()) {
            finish();
            return;
        }
        // The albums pass -1 when the file is not in the list: start from the first one then.
        playingIndex = getIntent().getIntExtra(INTENT_FLAG_START_INDEX, 0);
        // An index past the end is reset the same way, so playCurrent can always read
        // mAllURIs[playingIndex].
        if (playingIndex < 0 || playingIndex >= mAllURIs.size()) {
            playingIndex = 0;
        }

        mLibVLC = new LibVLC(this, VLCOptions.INSTANCE.getLibOptions());
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setEventListener(this);
        IVLCVout vout = mMediaPlayer.getVLCVout();
        // The video view is set before attachViews so the output has a surface to draw on when
        // playback starts.
        vout.setVideoView(surfaceView);
        vout.attachViews();
        playCurrent();
    }

    private void playCurrent() {
        String source = mAllURIs.get(playingIndex);
        // The text after the last '/', e.g. "/sdcard/a/b.MP4" gives "b.MP4"; a string with no '/'
        // is kept whole because lastIndexOf returns -1.
        String name = source.substring(source.lastIndexOf('/') + 1);
        // Shows a one-based position, e.g. index 2 of 5 entries reads "b.MP4 (3/5)".
        title.setText(String.format("%s (%d/%d)", name, playingIndex + 1, mAllURIs.size()));

        Uri uri = Uri.parse(source);
        // A string with no scheme is treated as a plain file path; one with a scheme, such as
        // http, is passed as a Uri.
        Media m = uri.getScheme() == null ? new Media(mLibVLC, source) : new Media(mLibVLC, uri);
        mMediaPlayer.setMedia(m);
        // After setMedia the player holds its own reference to the media, so this local one is
        // dropped right away.
        m.release();
        mMediaPlayer.play();
    }

    void ivPlay() {
        // Toggles on the player's real state rather than on the button icon.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        } else {
            mMediaPlayer.play();
        }
    }

    void ivPrev() {
        // At the first entry this does nothing.
        if (playingIndex > 0) {
            playingIndex--;
            playCurrent();
        }
    }

    void ivNext() {
        // At the last entry this does nothing, which also ends automatic advancing from onEvent.
        if (playingIndex < mAllURIs.size() - 1) {
            playingIndex++;
            playCurrent();
        }
    }

    void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.fullscreen:
                // Only landscape counts as landscape here, so any other requested orientation,
                // including the unset default, switches to landscape first.
                boolean landscape = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                bottomProgressbar.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.Event.Playing:
                bottomProgressbar.setVisibility(View.GONE);
                ivPlay.setImageResource(R.drawable.simpleplayer_pause);
                break;
            case MediaPlayer.Event.Paused:
            case MediaPlayer.Event.Stopped:
                ivPlay.setImageResource(R.drawable.simpleplayer_play);
                break;
            case MediaPlayer.Event.EndReached:
                ivPlay.setImageResource(R.drawable.simpleplayer_play);
                ivNext();
                break;
            // An error hides the loading bar and shows a toast but does not move on to the next
            // entry.
            case MediaPlayer.Event.EncounteredError:
                bottomProgressbar.setVisibility(View.GONE);
                ivPlay.setImageResource(R.drawable.simpleplayer_play);
                ToastManager.displayToast(this, R.string.simpleplayer_play_error);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is built on mLibVLC, so it is released first.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mLibVLC != null) {
            mLibVLC.release();
            mLibVLC = null;
        }
        super.onDestroy();
    }
}
