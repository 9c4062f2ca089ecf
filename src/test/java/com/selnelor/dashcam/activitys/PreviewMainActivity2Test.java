/*
 * Drives PreviewMainActivity2 under Robolectric against host.camera, after the camera has been
 * marked as found. The preview is expected to register this client, play the camera's RTSP live
 * stream, and show the camera's values and pushed events in its prompt, its status bar and the
 * next screen it starts. Tests change host.camera values, its client list or refuseClients, or
 * push events, then poll until the screen or the camera's state follows. Helpers read the
 * preview's media player, the screen it will start next, and views in the portrait bar. controller
 * holds only the most recently built preview, so lifecycle calls act on that one.
 */
package com.selnelor.dashcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.setting.PreferActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The live preview as the launcher opens it, once DeviceManageActivity has found the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewMainActivity2Test {
    /**
     * Supplies host.camera with its values map, client list, request log and event push.
     */
    @Rule
    public HostRule host = new HostRule();
    /**
     * Replaced by every preview() call; pause().stop().destroy() on it ends the latest preview.
     */
    private ActivityController<PreviewMainActivity2> controller;

    @Before
    public void setUp() {
        HostRule.cameraFound();
    }

    private PreviewMainActivity2 preview() {
        // setup() runs create, start and resume, which is when the preview starts contacting the
        // camera.
        controller = Robolectric.buildActivity(PreviewMainActivity2.class).setup();
        return controller.get();
    }

    private static boolean playing(PreviewMainActivity2 activity, String url) {
        // Holds only when a player exists, has media whose URI matches url exactly, and is
        // playing; mMediaPlayer is read directly from the activity.
        return activity.mMediaPlayer != null && activity.mMediaPlayer.getMedia() != null
                && url.equals(activity.mMediaPlayer.getMedia().getUri().toString()) && activity.mMediaPlayer.isPlaying();
    }

    private static boolean started(PreviewMainActivity2 activity, Class<?> screen) {
        // peek leaves the intent queued, so repeated polls, and a later getNextStartedActivity,
        // still see it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }

    private static String text(PreviewMainActivity2 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A view of the status and command bars, which the portrait screen shows. */
    private static <T extends View> T bar(PreviewMainActivity2 activity, int id) {
        // The search is limited to the portrait fragment, so views with the same id elsewhere are
        // not matched.
        return activity.findViewById(R.id.layoutFragPort).findViewById(id);
    }

    @Test
    public void opensRegistersPlaysTheLiveStreamAndShowsTheStatus() throws Exception {
        // Values are set before the preview is built, so its first status read already sees them.
        host.camera.values.put("sdPromptDesc", "SDPROMPT_NEED_FORMAT");
        host.camera.values.put("ac", "0");
        PreviewMainActivity2 activity = preview();
        // Channel 1 is the stream the preview plays first.
        assertTrue(HostRule.waitFor(() -> playing(activity, "rtsp://127.0.0.1:554/livestream/1"), Duration.ofSeconds(30)));
        assertTrue(host.camera.clients.contains("127.0.0.2"));
        assertEquals(activity.getString(R.string.sd_prompt_need_format), text(activity, R.id.tvPrompt));
        assertTrue(HostRule.waitFor(() -> ((TextView) bar(activity, R.id.tvStorageAvailable)).getText().toString().equals("20.0G/30.0G")
                && activity.findViewById(R.id.video_icon).getVisibility() == View.VISIBLE, Duration.ofSeconds(30)));
        ImageView battery = bar(activity, R.id.ivBatteryCapacity);
        // The battery icon's drawable level carries the camera's battery value, here 80.
        assertEquals(80, battery.getDrawable().getLevel());
        assertEquals(20000, ((ProgressBar) bar(activity, R.id.pbStorgeUsageVolume)).getProgress());
        assertEquals(activity.getString(R.string.shuang_sensor), ((TextView) bar(activity, R.id.sensor_num)).getText().toString());

        // A touch on the screen before the screenshot.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        HostRule.screenshot(activity, "preview.png");

        // Charging turns the battery icon into an animation; sdstatus 0 then replaces the storage
        // text with the no-SD message.
        host.camera.values.put("charge", "1");
        assertTrue(HostRule.waitFor(() -> battery.getDrawable() instanceof AnimationDrawable, Duration.ofSeconds(30)));
        host.camera.values.put("sdstatus", "0");
        assertTrue(HostRule.waitFor(() -> ((TextView) bar(activity, R.id.tvStorageAvailable)).getText().toString().equals(activity.getString(R.string.error_no_sd)), Duration.ofSeconds(30)));
    }

    @Test
    public void recordingStartsOnResumeUnlessTheCameraIsInEmergencyRecording() throws Exception {
        preview();
        // Resuming the first preview sets the camera's running value to true.
        assertTrue(HostRule.waitFor(() -> "true".equals(host.camera.values.get("running")), Duration.ofSeconds(30)));
        controller.pause().stop().destroy();

        host.camera.values.put("running", "false");
        host.camera.values.put("emrrecord", "true");
        // Cleared, so the check below sees only the second preview's requests.
        host.camera.requests.clear();
        preview();
        // A fixed two-second pause; the condition never holds, and the result is ignored.
        HostRule.waitFor(() -> false, Duration.ofSeconds(2));
        assertEquals("false", host.camera.values.get("running"));
        // With emrrecord true, no work-mode command is sent and recording is not started.
        assertFalse(host.camera.requests.toString().contains("workmodecmd"));
    }

    @Test
    public void playbackModeSendsTheUserBackToTheDeviceList() throws Exception {
        host.camera.values.put("workmode", "PLAYBACK");
        PreviewMainActivity2 activity = preview();
        assertTrue(HostRule.waitFor(() -> started(activity, DeviceManageActivity.class), Duration.ofSeconds(30)));
        assertEquals(activity.getString(R.string.playback_mode_no_live_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumAndSettingsAskWhileRecordingAndOpenOnlyAfterTheStop() throws Exception {
        PreviewMainActivity2 activity = preview();
        // STATEMNG_START marks recording, so the album button must ask first.
        assertTrue(HostRule.waitFor(() -> "STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.workState), Duration.ofSeconds(30)));
        bar(activity, R.id.ivBrowseFile).performClick();
        // A short pause to let the dialog appear before its text is read.
        HostRule.waitFor(() -> false, Duration.ofMillis(200));
        assertTrue(HostRule.dialogText().contains(activity.getString(R.string.my_dialog_ask)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertTrue(HostRule.waitFor(() -> started(activity, PhotoAlbumActvity.class), Duration.ofSeconds(30)));
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, album.getIntExtra("filebrowserType", 0));
        assertEquals(0, album.getIntExtra("showType", -1));
        // Confirming stops the recording (running is false) before the album opens.
        assertEquals("false", host.camera.values.get("running"));

        // Set to idle, so the settings button is held back only by the SD status.
        GlobalData.CAMERA_DEVICE.workState = "WORK_STATE_IDLE";
        host.camera.values.put("sdstatus", "0");
        bar(activity, R.id.ivSettings).performClick();
        // After a one-second pause, settings must still be closed while sdstatus is 0.
        HostRule.waitFor(() -> false, Duration.ofSeconds(1));
        assertFalse(started(activity, PreferActivity.class));
        host.camera.values.put("sdstatus", "1");
        bar(activity, R.id.ivSettings).performClick();
        assertTrue(HostRule.waitFor(() -> started(activity, PreferActivity.class), Duration.ofSeconds(30)));
    }

    @Test
    public void heartbeatRegistersAgainAndLeavesWhenTheCameraRefuses() throws Exception {
        PreviewMainActivity2 activity = preview();
        assertTrue(HostRule.waitFor(() -> host.camera.clients.contains("127.0.0.2"), Duration.ofSeconds(30)));
        // Removing the registration checks that the preview registers again later on its own.
        host.camera.clients.clear();
        assertTrue(HostRule.waitFor(() -> host.camera.clients.contains("127.0.0.2"), Duration.ofSeconds(30)));

        // Once the camera refuses clients, the next registration attempt sends the preview back to
        // the device list, and the preview finishes.
        host.camera.refuseClients = true;
        host.camera.clients.clear();
        assertTrue(HostRule.waitFor(() -> started(activity, DeviceManageActivity.class), Duration.ofSeconds(30)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchingTheLensPlaysTheOtherChannelAndAFailedSwitchGoesBack() throws Exception {
        PreviewMainActivity2 activity = preview();
        assertTrue(HostRule.waitFor(() -> bar(activity, R.id.switch_sensor).getVisibility() == View.VISIBLE
                && playing(activity, "rtsp://127.0.0.1:554/livestream/1"), Duration.ofSeconds(30)));
        // The lens switch appears only after the preview knows about a second sensor; clicking it
        // moves playback to channel 2.
        bar(activity, R.id.switch_sensor).performClick();
        assertTrue(HostRule.waitFor(() -> playing(activity, "rtsp://127.0.0.1:554/livestream/2"), Duration.ofSeconds(30)));

        // Events are pushed only once this client is registered again.
        assertTrue(HostRule.waitFor(() -> host.camera.clients.contains("127.0.0.2"), Duration.ofSeconds(30)));
        // A failed live-switch event makes the preview return to channel 1.
        host.camera.pushEvent("STATEMNG_LIVE_SWITCH", "", "NORM_REC", "", "FAILURE");
        assertTrue(HostRule.waitFor(() -> playing(activity, "rtsp://127.0.0.1:554/livestream/1"), Duration.ofSeconds(30)));
        // A later drop of the stream is still reconnected.
        activity.mMediaPlayer.stop();
        assertTrue(HostRule.waitFor(() -> playing(activity, "rtsp://127.0.0.1:554/livestream/1"), Duration.ofSeconds(30)));
    }

    @Test
    public void cameraEventsChangeTheScreen() throws Exception {
        PreviewMainActivity2 activity = preview();
        View recording = activity.findViewById(R.id.video_icon);
        assertTrue(HostRule.waitFor(() -> recording.getVisibility() == View.VISIBLE, Duration.ofSeconds(30)));
        // A stop command through CAMERA_DEVICE hides the recording icon and sets workState to
        // STATEMNG_STOP.
        GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("stop");
        assertTrue(HostRule.waitFor(() -> recording.getVisibility() == View.GONE, Duration.ofSeconds(30)));
        assertEquals("STATEMNG_STOP", GlobalData.CAMERA_DEVICE.workState);

        host.camera.pushEvent("STORAGEMNG_DEV_ERROR", "", "NORM_REC", "SDPROMPT_ERROR_PLUG", "SUCCESS");
        assertTrue(HostRule.waitFor(() -> text(activity, R.id.tvPrompt).equals(activity.getString(R.string.sd_prompt_error_plug)), Duration.ofSeconds(30)));
        // An unplugged card sends the preview to the device list.
        host.camera.pushEvent("STORAGEMNG_DEV_UNPLUGED", "", "NORM_REC", "SDPROMPT_OUT", "SUCCESS");
        assertTrue(HostRule.waitFor(() -> started(activity, DeviceManageActivity.class), Duration.ofSeconds(30)));
    }

    @Test
    public void homeKeyAndBackLeaveAndTheClientIsUnregistered() throws Exception {
        PreviewMainActivity2 activity = preview();
        assertTrue(HostRule.waitFor(() -> host.camera.clients.contains("127.0.0.2"), Duration.ofSeconds(30)));
        // The home-key broadcast is handled like leaving: the device list opens and the preview
        // finishes.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(HostRule.waitFor(() -> started(activity, DeviceManageActivity.class), Duration.ofSeconds(30)));
        assertTrue(activity.isFinishing());
        // The finished screen ends as the system ends it, so its timer no longer registers the client.
        controller.pause().stop().destroy();
        assertTrue(HostRule.waitFor(host.camera.clients::isEmpty, Duration.ofSeconds(30)));

        PreviewMainActivity2 second = preview();
        assertTrue(HostRule.waitFor(() -> host.camera.clients.contains("127.0.0.2"), Duration.ofSeconds(30)));
        // Back does the same as the home key; its client too is gone only after the destroy below.
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(HostRule.waitFor(host.camera.clients::isEmpty, Duration.ofSeconds(30)));
    }

    @Test
    public void unreachableCameraClosesThePreview() throws Exception {
        // With the camera stopped before launch, the preview finishes by itself.
        host.camera.stop();
        PreviewMainActivity2 activity = preview();
        assertTrue(HostRule.waitFor(activity::isFinishing, Duration.ofSeconds(30)));
    }
}
