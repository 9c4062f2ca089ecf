/*
 * Robolectric tests drive PreviewMainActivity against the camera that HostRule serves. Each test
 * marks the camera found in setUp, then start() builds the activity the way SimplePlayerActivity
 * opens it, and tearDown takes the controller down again. The app's work runs on its own threads,
 * so the test thread polls for results with HostRule.waitFor and reads private fields (the static
 * player, the handler and its message id) by reflection. Camera-side effects are checked through
 * host.camera: its values, folder listings, registered clients and the requests it recorded, which
 * are read under the list's lock.
 */
package com.selnelor.dashcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.camplayer.HiCamPlayer;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.setting.PreferActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewMainActivityTest {
    /**
     * JUnit needs a rule to be a public field; it gives each test a fresh host and camera.
     */
    @Rule
    public HostRule host = new HostRule();
    /**
     * Stays null until start() runs, so tearDown only winds down an activity that a test actually
     * built.
     */
    private ActivityController<PreviewMainActivity> controller;
    private PreviewMainActivity activity;

    @Before
    public void setUp() {
        // Runs before each test, so start() always finds the camera already marked as found.
        HostRule.cameraFound();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Reverses the resumed state that setup() left, in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /** Started as SimplePlayerActivity starts it. */
    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewMainActivity.class);
        // Same flag that SimplePlayerActivityTest checks on the intent the player sends.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        controller = Robolectric.buildActivity(PreviewMainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Returns false rather than failing once 30 seconds pass, so callers wrap it in
        // assertTrue.
        return HostRule.waitFor(done, Duration.ofSeconds(30));
    }

    /** Gives the app's own threads half a second to do what they would. */
    private static void settle() throws InterruptedException {
        HostRule.waitFor(() -> false, Duration.ofMillis(500));
    }

    /**
     * getDeclaredField finds only fields declared on the given class itself; pass a null owner for
     * a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static HiCamPlayer player() {
        try {
            // The player is static, so there is no owner; a reflection failure becomes an
            // AssertionError so this can be called inside the BooleanSupplier lambdas.
            return (HiCamPlayer) field(PreviewMainActivity.class, null, "player");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void liveViewPlaysTheStreamOfThePreviewCamera() throws Exception {
        // Set before start() so the activity sees this preview camera id from its first request.
        host.camera.values.put("previewcamid", "1");
        start();
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // Robolectric's fake holder does not call its callbacks by itself, so the test calls
        // surfaceCreated on each registered callback; the player only starts after that.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The null check comes first because the static player field stays null until the surface
        // has been created.
        assertTrue(waitFor(() -> player() != null && player().isPlaying()));
        // The data source the player was given is compared as an exact string.
        assertEquals("rtsp://127.0.0.1:554/livestream/2", field(HiCamPlayer.class, player(), "dataSource"));
        // Shows that the camera registered this phone as a client while the preview started.
        assertTrue(host.camera.clients.contains("127.0.0.2"));
    }

    @Test
    public void switchingTheLensBeforeThePlayerExistsDoesNotCrash() throws Exception {
        start();
        // Kept so the finally block restores the default handler; without that, later tests would
        // keep collecting into this list.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A copy-on-write list, because the handler runs on whichever thread crashes while the
        // test thread reads the list.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // No surface was created in this test, so the lens switch runs before any player
            // exists.
            click(R.id.switch_sensor);
            Handler handler = (Handler) field(PreviewMainActivity.class, activity, "handler");
            int refresh = (int) field(PreviewMainActivity.class, activity, "MSG_REFRESH_SENSOR_ID");
            // The switch ends by asking the screen to play the new channel, or it crashes.
            for (long end = System.currentTimeMillis() + 30_000; crashes.isEmpty() && !handler.hasMessages(refresh); Thread.sleep(10)) {
                // Fails the test if neither a crash nor the refresh message shows up within 30
                // seconds.
                assertTrue(System.currentTimeMillis() < end);
            }
            // Comparing with List.of() puts any collected throwables into the failure message.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Clicks a button of the bars shown in portrait. */
    private void click(int id) {
        // Searches only inside layoutFragPort, so a view with the same id elsewhere in the layout
        // is not the one clicked.
        activity.findViewById(R.id.layoutFragPort).findViewById(id).performClick();
    }

    private boolean cardLoaded() throws InterruptedException {
        // GlobalData is static and shared; sdCardInfo turning non-null is the sign that the app
        // has loaded the card state that the snapshot and stop paths read.
        return waitFor(() -> GlobalData.CAMERA_DEVICE.sdCardInfo != null);
    }

    private boolean asked(String cgi) {
        // Holds the list's lock while streaming it, so the scan does not interleave with camera
        // threads appending requests.
        synchronized (host.camera.requests) {
            return host.camera.requests.stream().anyMatch(r -> r.contains(cgi));
        }
    }

    @Test
    public void snapshotAsksTheCameraForAPhoto() throws Exception {
        start();
        assertTrue(cardLoaded());
        click(R.id.ivCommand);
        TextView prompt = activity.findViewById(R.id.tvPrompt);
        // The prompt's text is the only result the screen shows for a snapshot, so the test waits
        // for it to read the saved string.
        assertTrue(waitFor(() -> activity.getString(R.string.saved).equals(prompt.getText().toString())));
        // The camera's photo folder must hold four entries after the snapshot.
        assertEquals(4, host.camera.listDir("photo").size());
        assertTrue(asked("workmodecmd.cgi?&-cmd=trigger"));
    }

    @Test
    public void snapshotFailsWithoutACard() throws Exception {
        start();
        assertTrue(cardLoaded());
        // Changed only after the card info was loaded, so the app still believes a card is
        // present; the first tap still sends the trigger, and the camera refuses it.
        host.camera.values.put("sdstatus", "0");
        click(R.id.ivCommand);
        TextView prompt = activity.findViewById(R.id.tvPrompt);
        assertTrue(waitFor(() -> activity.getString(R.string.unsaved).equals(prompt.getText().toString())));

        // Once the status bar knows there is no card, no request is sent at all.
        assertTrue(waitFor(() -> GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 2));
        // Cleared under the same lock the camera's writers are expected to hold, so only requests
        // made after this point count.
        synchronized (host.camera.requests) {
            host.camera.requests.clear();
        }
        click(R.id.ivCommand);
        // The app refuses locally and tells the user with a toast.
        assertEquals(activity.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
        // Lets the app's threads run for a while before the test asserts that no trigger request
        // went out.
        settle();
        assertFalse(asked("trigger"));
    }

    private Intent clickAndConfirm(int id) throws InterruptedException {
        // Kept so the wait below can tell a new dialog from one an earlier click left as the
        // latest.
        Dialog before = ShadowDialog.getLatestDialog();
        click(id);
        // Either a confirmation dialog appears first, or the activity starts directly; the result
        // is ignored, so if neither happens the method returns null.
        waitFor(() -> ShadowDialog.getLatestDialog() != before || shadowOf(activity).peekNextStartedActivity() != null);
        if (ShadowDialog.getLatestDialog() != before) {
            // btn_pos confirms; that click starts the stop-then-open path.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        }
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the next clickAndConfirm sees only the
        // activity it starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void albumAndSettingsOpenAfterRecordingStops() throws Exception {
        // With running set to true, the camera reports that it is recording from the start.
        host.camera.values.put("running", "true");
        start();
        // The app must have read the recording state before the album is tapped, or no stop would
        // be needed.
        assertTrue(waitFor(() -> "STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.workState)));
        Intent album = clickAndConfirm(R.id.ivBrowseFile);
        assertEquals(PhotoAlbumActvity.class.getName(), album.getComponent().getClassName());
        assertEquals(2, album.getIntExtra("filebrowserType", 0));
        assertEquals(0, album.getIntExtra("showType", -1));
        // Recording on the camera was stopped as part of opening the album.
        assertEquals("false", host.camera.values.get("running"));

        // Here `before` is the dialog from the album step, so only a new dialog counts.
        Intent settings = clickAndConfirm(R.id.ivSettings);
        assertEquals(PreferActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void nothingOpensWhenRecordingDoesNotStop() throws Exception {
        start();
        assertTrue(cardLoaded());
        // The card is pulled after its state was loaded, so the stop request is still sent but
        // fails.
        host.camera.values.put("sdstatus", "0");
        click(R.id.ivSettings);
        assertTrue(waitFor(() -> asked("cmd=stop")));
        settle();
        // Null means no activity was started after the failed stop.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
