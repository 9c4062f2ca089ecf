/*
 * Tests the camera's second settings screen, whose format, set-time and restore items each need a
 * dialog confirmation. A confirmed action runs on the fragment's worker thread, found through its
 * mBackgroundHandler. The first test runs the three actions in turn and checks the camera's folder
 * and time. The second pauses the worker so a later tap comes before the queued action runs. The
 * third holds host.camera while the activity restarts, so the result arrives for a fragment that
 * has already been replaced.
 */
package com.selnelor.dashcam.activitys.setting;

import static com.selnelor.dashcam.activitys.setting.Screens.await;
import static com.selnelor.dashcam.activitys.setting.Screens.awaitToast;
import static com.selnelor.dashcam.activitys.setting.Screens.cameraFromPreview;
import static com.selnelor.dashcam.activitys.setting.Screens.click;
import static com.selnelor.dashcam.activitys.setting.Screens.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceFragment;

import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.DeviceManageActivity;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Prefer2ActivityTest {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void formatSetTimeAndRestoreWork() throws Exception {
        cameraFromPreview();
        PreferenceFragment screen = Screens.open(Prefer2Activity.class, null);
        click(screen, "format_sd_card");
        confirm();
        // The camera's norm folder must be empty after the format.
        awaitToast(R.string.operation_success);
        assertTrue(host.camera.listDir("norm").isEmpty());

        click(screen, "set_datetime");
        confirm();
        // Set-time is checked only by the length of the camera's systime value.
        await(() -> host.camera.values.get("systime").length() == 14);

        click(screen, "restore_settings");
        confirm();
        Activity activity = screen.getActivity();
        // Restore sends the user to DeviceManageActivity, and the camera refills norm to three
        // files.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DeviceManageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        await(() -> host.camera.listDir("norm").size() == 3);
    }

    /** The looper of the screen's worker thread, where a confirmed action waits its turn. */
    private static Looper worker(PreferenceFragment screen) throws Exception {
        // Looked up on the fragment's runtime class, since getDeclaredField sees only fields
        // declared there.
        Field handler = screen.getClass().getDeclaredField("mBackgroundHandler");
        handler.setAccessible(true);
        return ((Handler) handler.get(screen)).getLooper();
    }

    @Test
    public void theConfirmedActionRunsThoughAnotherItemIsTappedBeforeItStarts() throws Exception {
        cameraFromPreview();
        PreferenceFragment screen = Screens.open(Prefer2Activity.class, null);
        ShadowLooper worker = shadowOf(worker(screen));
        // Paused so the confirmed set-time action waits in the worker's queue.
        worker.pause();
        click(screen, "set_datetime");
        confirm();
        click(screen, "format_sd_card");
        // The format dialog is dismissed with its negative button, so format never runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.customDialogNegative).performClick();
        // Runs the queued set-time action before the looper is resumed.
        worker.idle();
        worker.unPause();
        assertEquals(14, host.camera.values.get("systime").length());
        // The folder still holds three files, so the dismissed format did nothing.
        assertEquals(3, host.camera.listDir("norm").size());
    }

    @Test
    public void aResultForTheScreenThatARestartReplacedIsDropped() throws Exception {
        cameraFromPreview();
        // The controller is kept so the test can stop and restart the same activity.
        ActivityController<Prefer2Activity> activity = Robolectric.buildActivity(Prefer2Activity.class).setup();
        PreferenceFragment screen = (PreferenceFragment) activity.get().getFragmentManager().findFragmentById(android.R.id.content);
        // The worker's thread is kept so the test can wait for it to end after the restart.
        Thread worker = worker(screen).getThread();
        // While host.camera is held, the camera cannot answer, so the restart happens while the
        // request waits.
        synchronized (host.camera) {
            click(screen, "set_datetime");
            confirm();
            // The request is recorded before the answer, so this proves set-time is in flight.
            await(() -> {
                synchronized (host.camera.requests) {
                    return host.camera.requests.stream().anyMatch(r -> r.contains("setsystime"));
                }
            });
            // The user leaves and comes back while the camera answers: the screen shows anew.
            activity.stop().restart();
        }
        // The worker finishes its job, then the thread ends once the replaced fragment lets it go.
        await(() -> !worker.isAlive());
        // Delivers whatever result the worker posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14, host.camera.values.get("systime").length());
        // After the restart, the content holds a new fragment rather than the one that sent the
        // request.
        assertNotSame(screen, activity.get().getFragmentManager().findFragmentById(android.R.id.content));
    }
}
