/*
 * Drives PlayControlThread through its messages: the test posts control codes to a Handler on the
 * thread's looper, and every reply the thread sends to a main-looper Handler is recorded in heard.
 * For each control the whole ordered list of replies is compared, with a state update expected
 * before the matching result. Private player fields are read by reflection.
 */
package com.selnelor.cameralib.player;

import static com.selnelor.cameralib.player.PlayControlThread.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class PlayControlThreadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInCamera camera;
    private PlayControlThread thread;
    private Handler control;
    /** What the UI handler heard, as "what" or "what:arg1" for results. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera("127.0.0.1", 80, folder.getRoot());
        camera.start();
        Context context = RuntimeEnvironment.getApplication();
        Handler ui = new Handler(Looper.getMainLooper(), msg -> {
            // e.g. what 5 with arg1 0 is recorded as "5", and with arg1 2 as "5:2".
            heard.add(msg.arg1 == 0 ? String.valueOf(msg.what) : msg.what + ":" + msg.arg1);
            return true;
        });
        thread = new PlayControlThread("play", ui, context);
        thread.start();
        // The thread itself is the Handler's callback, so control messages are handled on its own
        // looper.
        control = new Handler(thread.getLooper(), thread);
        // A player is started on a fresh surface before each test.
        thread.startPlayer(new SurfaceView(context).getHolder());
    }

    @After
    public void tearDown() {
        thread.stopPlayer();
        thread.quit();
        camera.stop();
    }

    /** Sends a control and waits until the UI handler has heard everything expected. */
    private void send(int what, Object obj, String... expected) throws InterruptedException {
        heard.clear();
        control.obtainMessage(what, obj).sendToTarget();
        long end = System.currentTimeMillis() + 30_000;
        // The UI handler only runs when the main looper is idled, so each poll advances it 10 ms;
        // the wait ends when the expected count is reached or after 30 seconds.
        while (heard.size() < expected.length && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Equality checks both order and content; a reply that never came fails here after the 30
        // seconds.
        assertEquals(Arrays.asList(expected), heard);
    }

    /**
     * Reads a private field declared on the object's own class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void controlsReachThePlayerAndItsStatesComeBack() throws Exception {
        String video = "http://127.0.0.1/" + camera.listDir("norm").get(0);
        send(VIDEO_PULL, video, "" + UPDATE_PLAY_STATE_PLAYING, LOCAL_PLAY_SET_URI_RESULT + ":" + CONTROL_SUCCESS);
        // The camera's small twin of the video is played.
        Object player = field(field(thread, "mPlayer"), "player");
        String source = (String) field(player, "dataSource");
        // The played source is the pulled URL with .MP4 replaced by .LRV.
        assertEquals(video.replace(".MP4", ".LRV"), source);
        assertTrue(new File(camera.root, source.substring("http://127.0.0.1/".length())).isFile());

        send(VIDEO_PAUSE, null, "" + UPDATE_PLAY_STATE_PAUSED, VIDEO_PAUSE_RESULT + ":" + CONTROL_SUCCESS);
        // Seek bar 25 of 100 is 250 ms into the remote file.
        send(VIDEO_SEEK, 25, "" + SEEK_BUFFERRING_START, SEEK_BUFFERRING_LOAD + ":100", "" + SEEK_BUFFERRING_END,
                VIDEO_SEEK_RESULT + ":" + CONTROL_SUCCESS);
        // The position after the seek is read straight from the thread.
        assertEquals(250, thread.getCurrentPosition());
        send(VIDEO_PLAY, null, "" + UPDATE_PLAY_STATE_PLAYING, VIDEO_PLAY_RESULT + ":" + CONTROL_SUCCESS);
        send(SET_VOLUME, 7, SET_VOLUME_RESULT + ":" + CONTROL_SUCCESS);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 lands on the music stream.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        send(VIDEO_STOP, null, VIDEO_STOP_RESULT + ":" + CONTROL_SUCCESS);
        // Stopping the video drops the player, so mPlayer is null.
        assertEquals(null, field(thread, "mPlayer"));
    }

    @Test
    public void controlsWithoutAPlayerFailAndAStoppedPlayerAnswersNothing() throws Exception {
        // Play with no video pulled answers UNSUPPORT_OPERATE with CONTROL_FAIL instead of a play
        // result, while a volume change fails under its own result code.
        send(VIDEO_PLAY, null, UNSUPPORT_OPERATE + ":" + CONTROL_FAIL);
        send(SET_VOLUME, 3, SET_VOLUME_RESULT + ":" + CONTROL_FAIL);
        send(VIDEO_PULL, "http://127.0.0.1/" + camera.listDir("norm").get(1), "" + UPDATE_PLAY_STATE_PLAYING,
                LOCAL_PLAY_SET_URI_RESULT + ":" + CONTROL_SUCCESS);
        thread.stopPlayer();
        // With nothing expected, the wait loop ends at once, so the sleep and idle below give any
        // late reply a chance to arrive before heard is checked to be empty.
        send(VIDEO_PAUSE, null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), heard);
    }
}
