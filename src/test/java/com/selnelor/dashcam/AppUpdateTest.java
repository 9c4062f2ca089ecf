/*
 * Runs the app's update flow end to end: the check finds a newer version on the HostRule update
 * server and shows a dialog, the confirm button starts UpdateService with the package URL, and the
 * service shows a progress notification, downloads the file and starts the installer. The second
 * test checks that no dialog appears when there is nothing newer or no server.
 */
package com.selnelor.dashcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.selnelor.dashcam.activitys.DeviceManageActivity;
import com.selnelor.dashcam.server.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The update check at start (DeviceManageActivity) against the update stand-in, offering version 2. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public HostRule host = new HostRule(2);

    @Test
    public void newerVersionIsOfferedDownloadedWithProgressAndInstalled() throws Exception {
        Robolectric.buildActivity(DeviceManageActivity.class).setup();
        // The dialog appears only after the check completes, so the test waits up to 30 seconds
        // for it.
        assertTrue(HostRule.waitFor(() -> ShadowDialog.getLatestDialog() != null, Duration.ofSeconds(30)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(HostRule.dialogText().contains("Version 2 is ready."));

        Application app = RuntimeEnvironment.getApplication();
        // Clearing earlier starts makes the next started service the one from the button click.
        shadowOf(app).clearStartedServices();
        dialog.findViewById(R.id.btn_sure).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // The URL points to the package on the update server.
        assertEquals("http://update.example:6688/app/CVR708.apk", start.getStringExtra("apkUrl"));

        // Started as the system starts it, without the controller's idle of the main looper: the
        // download's messages wait there, so its notification is still up below.
        // If the system ends it, it is started again with this intent.
        assertEquals(Service.START_REDELIVER_INTENT,
                Robolectric.buildService(UpdateService.class, start).create().get().onStartCommand(start, 0, 1));
        // At this point exactly one notification, the download progress, is up.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("DashCam update", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Its content PendingIntent is immutable.
        assertTrue(progress.contentIntent.isImmutable());
        // The installer is started once the download finishes, and up to 30 seconds are allowed
        // for that.
        assertTrue(HostRule.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, Duration.ofSeconds(30)));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over through a content URI from the app's FileProvider authority,
        // with the package MIME type.
        assertEquals("com.selnelor.dashcam.fileprovider", install.getData().getAuthority());
        File apk = new File(Environment.getExternalStorageDirectory(), "DVRCam/update/CVR708.apk");
        // The saved file holds exactly the bytes the server offered, and the progress notification
        // is gone.
        assertArrayEquals(host.updates.apk, Files.readAllBytes(apk.toPath()));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void sameVersionOrNoServerOffersNothing() throws Exception {
        // Version 1 offers nothing; a two-second wait on a condition that never holds gives the
        // check time to show a dialog if it were going to.
        host.updates.versionCode = 1;
        Robolectric.buildActivity(DeviceManageActivity.class).setup();
        HostRule.waitFor(() -> false, Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());

        // With the update server stopped, the failed check neither shows a dialog nor finishes the
        // activity.
        host.updates.stop();
        DeviceManageActivity activity = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        HostRule.waitFor(() -> false, Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
