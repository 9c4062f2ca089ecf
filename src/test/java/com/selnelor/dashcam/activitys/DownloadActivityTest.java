/*
 * Opens DownloadActivity with a newline-separated list of package URLs in the "ServerInfo" extra
 * and checks each row's button: enabled, already latest, or already downloaded when the file sits
 * in the upgrade folder. The test then plays the phone's download manager by hand through
 * ShadowDownloadManager, setting a request's total size, bytes so far and status, and idling the
 * main looper so the activity reacts. It checks the progress dialog's numbers, the install intent
 * after success and the cleanup after cancel.
 */
package com.selnelor.dashcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.selnelor.cameralib.utils.updata.UpgradeDevice;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The packages come from the update stand-in, which serves the APK at /app/CVR708.apk. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Base of every package URL; the test also reads the APK from it directly, so the rule's
     * update server must answer it.
     */
    private static final String SERVER = "http://update.example:6688/app/";
    @Rule
    public HostRule host = new HostRule();

    /**
     * The adapter builds a fresh row on each call, with no view to reuse, so the button reflects
     * the row's state at that moment and clicking it runs that row's listener.
     */
    private static Button button(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.btnDownloadFile);
    }

    /**
     * 300 ms of looper time lets the activity react to the state just set on the request.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void listsThePackagesDownloadsAndInstallsAnApkAndCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Putting hi3556_V1.0.2.sw in the upgrade folder makes row 2 read as downloaded, while
        // V1.0.3, not on disk, stays enabled.
        Files.write(new File(UpgradeDevice.getUpgradePath(app) + "hi3556_V1.0.2.sw").toPath(), new byte[16]);
        Intent intent = new Intent(app, DownloadActivity.class).putExtra("ServerInfo",
                SERVER + "CVR708.apk\n" + SERVER + "DashCam_1.apk\n" + SERVER + "hi3556_V1.0.2.sw\n" + SERVER + "hi3556_V1.0.3.sw");
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listViewPackage);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(button(list, 0).isEnabled());
        assertEquals(app.getString(R.string.already_latest), button(list, 1).getText().toString());
        assertFalse(button(list, 1).isEnabled());
        assertEquals(app.getString(R.string.downloaded), button(list, 2).getText().toString());
        assertFalse(button(list, 2).isEnabled());
        assertTrue(button(list, 3).isEnabled());

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        button(list, 0).performClick();
        // downloadId holds the id of the request the click enqueued, which is how the test finds
        // it.
        DownloadManager.Request request = downloads.getRequest(activity.downloadId);
        assertEquals(SERVER + "CVR708.apk", shadowOf(request).getUri().toString());
        // The phone's download manager at work: half of the APK, then all of it.
        byte[] apk;
        try (InputStream in = new URL(SERVER + "CVR708.apk").openStream()) {
            apk = in.readAllBytes();
        }
        // For a 1000-byte APK the dialog must show max 1000 and progress 500.
        shadowOf(request).setTotalSize(apk.length);
        shadowOf(request).setBytesSoFar(apk.length / 2);
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(apk.length, progress.getMax());
        assertEquals(apk.length / 2, progress.getProgress());
        // The bytes are written where the request points, so the install step finds a real file.
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), apk);
        shadowOf(request).setBytesSoFar(apk.length);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idle();
        assertFalse(progress.isShowing());
        // Success must close the dialog and start an ACTION_VIEW intent typed as an Android
        // package.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        button(list, 3).performClick();
        long id = activity.downloadId;
        // The test presses cancel on the dialog object it already holds, so the second download
        // must reuse that same ProgressDialog.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling removes the request from the download manager and resets downloadId to -1.
        assertNull(downloads.getRequest(id));
        assertFalse(progress.isShowing());
        assertEquals(-1, activity.downloadId);
    }
}
