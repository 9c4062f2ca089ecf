/*
 * Tests SimplePlayerActivity on the camera's recorded files. setUp turns every name in the
 * camera's norm folder into a full download path, and start(index) passes that list and a start
 * index to the activity and keeps the GSY player view. The tests read the player's title, url and
 * state (two of them private fields, read by reflection), check how full screen and back change
 * the requested orientation, and send camera events. An event either comes from the camera over
 * MessageService's socket or is broadcast straight to the app. Depending on the event, the player
 * opens PreviewMainActivity with CLEAR_TOP, finishes, or does both.
 */
package com.selnelor.dashcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SimplePlayerActivityTest {
    @Rule
    public HostRule host = new HostRule();
    /**
     * Full paths, in the order listDir returns the names; the title index and count come from this
     * list.
     */
    private List<String> files;
    private SimplePlayerActivity activity;
    private StandardGSYVideoPlayer player;

    @Before
    public void setUp() {
        HostRule.cameraFound();
        files = new ArrayList<>();
        for (String name : host.camera.listDir("norm")) {
            // The name is appended straight onto getDownloadPath(), and the title test takes the
            // name back after the last '/'.
            files.add(GlobalData.CAMERA_DEVICE.getDownloadPath() + name);
        }
    }

    private void start(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimplePlayerActivity.class);
        // putStringArrayListExtra needs an ArrayList, and `files` is declared only as a List, so a
        // copy is passed.
        intent.putStringArrayListExtra(SimplePlayerActivity.INTENT_FLAG_LIST, new ArrayList<>(files));
        intent.putExtra(SimplePlayerActivity.INTENT_FLAG_START_INDEX, index);
        ActivityController<SimplePlayerActivity> controller = Robolectric.buildActivity(SimplePlayerActivity.class, intent);
        activity = controller.setup().get();
        // The player view belongs to the activity's layout and is kept so the tests can press its
        // buttons.
        player = activity.findViewById(R.id.video_player);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = StandardGSYVideoPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void playsTheChosenFileWithItsPlaceInTheTitle() throws Exception {
        start(1);
        // For a path ending in "/b.mp4" this gives "b.mp4"; start(1) with three files then expects
        // "b.mp4 (2/3)", which is index plus one over the list size.
        String name = files.get(1).substring(files.get(1).lastIndexOf('/') + 1);
        assertEquals(name + " (2/3)", player.getTitleTextView().getText().toString());
        assertEquals(files.get(1), field(player, "url"));
        // The player's private state must be 2 right after setup.
        assertEquals(2, field(player, "state"));
    }

    @Test
    public void fullScreenAndBack() {
        start(0);
        player.getFullscreenButton().performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The first back leaves full screen only.
        player.getBackButton().performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        player.getBackButton().performClick();
        assertTrue(activity.isFinishing());
    }

    private static boolean listening() {
        // The connect succeeds only while MessageService accepts on that port; try-with-resources
        // closes the probe socket at once.
        try (Socket socket = new Socket("127.0.0.1", MessageService.PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void assertPreviewOpened() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void recordingStartedOnTheCameraOpensThePreview() throws Exception {
        start(0);
        // Waits until the app listens, so the pushed event is not sent before anyone can receive
        // it.
        assertTrue(HostRule.waitFor(SimplePlayerActivityTest::listening, Duration.ofSeconds(30)));
        host.camera.clients.add("127.0.0.2"); // as the preview registered the phone
        // Sent from the camera side, so this exercises the socket path rather than a local
        // broadcast.
        host.camera.pushEvent("STATEMNG_START", "", "NORM_REC", "", "SUCCESS");
        // The player finishes itself and, before that, starts the preview; both are checked.
        assertTrue(HostRule.waitFor(activity::isFinishing, Duration.ofSeconds(30)));
        assertPreviewOpened();
    }

    private void event(String eventid, String arg1, String arg2) {
        // For instance, event("MD_MOTIONSTATE_CHANGE", "0", "NORM_REC") yields the lines
        // eventid="MD_MOTIONSTATE_CHANGE", arg1="0", arg2="NORM_REC", payload="" and
        // result="SUCCESS", each ending in a newline.
        String data = "eventid=\"" + eventid + "\"\narg1=\"" + arg1 + "\"\narg2=\"" + arg2 + "\"\npayload=\"\"\nresult=\"SUCCESS\"\n";
        // setPackage limits delivery to the app's own receivers.
        activity.sendBroadcast(new Intent(MessageService.ACTION).setPackage(activity.getPackageName())
                .putExtra(MessageService.EXTRA_DATA, data));
        // Idling the main looper runs the receiver before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void otherCameraEvents() {
        start(0);
        event("MD_MOTIONSTATE_CHANGE", "0", "NORM_REC");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A card error opens the preview over the player.
        event("STORAGEMNG_DEV_ERROR", "", "NORM_REC");
        assertPreviewOpened();
        assertFalse(activity.isFinishing());
        // Playback mode on the camera closes the player, with no preview.
        event("STATEMNG_SWITCH_WORKMODE", "", "PLAYBACK");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
