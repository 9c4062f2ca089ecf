/*
 * Tests the firmware upgrade screen against the camera's upgrade endpoints. writePackage puts a
 * package file with a model and version header into the app's upgrade folder, and openUpgrade
 * starts the screen, which lists only the packages matching the camera. Tapping a row's button
 * first asks the camera to check the package, then uploads it in pieces; the camera keeps the
 * received bytes, the package string and the requests it saw. While the test holds host.camera's
 * lock the camera answers nothing, which lets a cancel land at a chosen moment. awaitUnidled waits
 * without running the main looper, so the upload's progress reports stay queued.
 */
package com.selnelor.dashcam.activitys;

import static com.selnelor.dashcam.activitys.setting.Screens.await;
import static com.selnelor.dashcam.activitys.setting.Screens.awaitToast;
import static com.selnelor.dashcam.activitys.setting.Screens.cameraFromPreview;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selnelor.cameralib.utils.updata.UpgradeDevice;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFirmwareActivityTest {
    @Rule
    public HostRule host = new HostRule();
    private UpgradeFirmwareActivity upgrade;

    /** A package in the upgrade folder: a header naming the model and version, then numbered bytes. */
    public static byte[] writePackage(String name, String model, String version, int size) throws Exception {
        // Body byte i holds i % 251, so byte 300 is 49; the header below then overwrites the first
        // bytes.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i % 251);
        }
        // Fixed widths of 18, 62 and 65 characters give a 145-byte header padded with spaces; a
        // size under 145 would make the arraycopy throw.
        byte[] head = String.format("%-18s%-62s%-65s", "UPGRADE", model, version).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, data, 0, head.length);
        // The name is appended directly to getUpgradePath().
        Files.write(new File(UpgradeDevice.getUpgradePath(RuntimeEnvironment.getApplication()) + name).toPath(), data);
        // The whole file is returned so a test can compare it byte for byte with what the camera
        // received.
        return data;
    }

    /** The screen as About camera's upgrade button starts it. */
    private ListView openUpgrade() {
        cameraFromPreview();
        // Started with a plain intent, as the About camera screen's button starts it.
        upgrade = Robolectric.buildActivity(UpgradeFirmwareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UpgradeFirmwareActivity.class)).setup().get();
        return upgrade.findViewById(R.id.listViewPackage);
    }

    private void tapUpgrade(ListView list, int row) {
        // Gets a fresh row view from the adapter (no view to reuse) and clicks its button
        // directly, so the ListView itself need not be laid out.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btnUpgradeFirmware).performClick();
    }

    private byte[] received() {
        // A copy of everything the camera has accepted so far.
        return host.camera.upgradeBytes.toByteArray();
    }

    /** Waits until done holds without running the screen's looper, which would take the upload's reports. */
    private static void awaitUnidled(BooleanSupplier done) throws InterruptedException {
        // Only sleeps between checks and never idles the looper; fails after 30 seconds.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(1)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private void cancel() {
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancels; idling the main looper runs the screen's handling of it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadsTheMatchingPackageToTheCamera() throws Exception {
        byte[] data = writePackage("camera.sw", "hi3556-a-imx307-imx307", "1.0.0.3_20261215", 100_000);
        writePackage("other.sw", "hi3519-a-imx415", "V1.0.3_20261215", 2048);
        ListView list = openUpgrade();
        // other.sw names another model, so only camera.sw is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("camera.sw", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.textFirmwareName)).getText().toString());

        tapUpgrade(list, 0);
        // The camera reports upgradeStarted after the whole upload, so by then all bytes can be
        // compared.
        await(() -> host.camera.upgradeStarted);
        assertArrayEquals(data, received());
        assertEquals("hi3556-a-imx307-imx307/1.0.0.3.20261215/100000", host.camera.upgradePackage);
        awaitToast(R.string.upload_success);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog counts bytes: both max and progress equal the file length once the upload has
        // finished.
        assertEquals(data.length, progress.getMax());
        assertEquals(data.length, progress.getProgress());
        assertEquals(DeviceManageActivity.class.getName(),
                shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelStopsTheUploadAndTheNextOneGoesOnFromTheCamerasOffset() throws Exception {
        byte[] data = writePackage("camera.sw", "hi3556-a-imx307-imx307", "V1.0.3_20261215", 50_000);
        // Pieces of 1000 bytes, so this 50000-byte package takes 50 of them and a cancel can stop
        // it part way.
        host.camera.unitSize = 1000;
        ListView list = openUpgrade();
        synchronized (host.camera) {
            // Cancelled before the camera answers the package check.
            tapUpgrade(list, 0);
            // Cancelled while the camera is held, so the cancel comes before the check's answer.
            cancel();
        }
        // The upload that follows the check reports to the screen's looper, having sent nothing.
        awaitUnidled(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        synchronized (host.camera.requests) {
            // The check was sent, but no piece and no start of the upgrade followed it.
            assertTrue(host.camera.requests.stream().anyMatch(r -> r.contains("checkupgradepktinfo")));
            assertTrue(host.camera.requests.stream().noneMatch(r -> r.contains("uploadupgradepkt") || r.contains("/upgrade.cgi")));
        }

        tapUpgrade(list, 0);
        // Waits for the first piece to arrive, so the second cancel falls mid-upload.
        awaitUnidled(() -> host.camera.upgradeBytes.size() > 0);
        int kept;
        synchronized (host.camera) {
            // The camera takes no piece meanwhile.
            cancel();
            // Read while the camera is still held, so no piece can land between the cancel and
            // this count.
            kept = host.camera.upgradeBytes.size();
        }
        // Gives a piece that was already in flight time to arrive before the count is checked
        // again.
        HostRule.waitFor(() -> false, Duration.ofMillis(500));
        // At most one more 1000-byte piece may arrive after the cancel.
        assertTrue(host.camera.upgradeBytes.size() <= kept + 1000);
        assertTrue(host.camera.upgradeBytes.size() < data.length);
        assertFalse(host.camera.upgradeStarted);

        // The bytes the camera holds; the next upload must resume from here, not from zero.
        int offset = host.camera.upgradeBytes.size();
        // Taken before the third tap, so subList keeps only that attempt's requests.
        int before = host.camera.requests.size();
        tapUpgrade(list, 0);
        await(() -> host.camera.upgradeStarted);
        assertArrayEquals(data, received());
        List<String> requests;
        synchronized (host.camera.requests) {
            requests = new ArrayList<>(host.camera.requests.subList(before, host.camera.requests.size()));
        }
        String firstPiece = requests.stream().filter(r -> r.contains("uploadupgradepkt")).findFirst().get();
        // If the camera held 7000 bytes, the first piece request must end in "-offset=7000"; the
        // request itself is the failure message.
        assertTrue(firstPiece, firstPiece.endsWith("-offset=" + offset));
    }

    @Test
    public void versionlessOrRemovedPackageAndRefusalGiveTheirMessages() throws Exception {
        writePackage("a.sw", "hi3556-a-imx307-imx307", "V1.0.3_20261215", 4096);
        // An empty version, so the screen rejects this package by its name before asking the
        // camera.
        writePackage("b.sw", "hi3556-a-imx307-imx307", "", 4096);
        ListView list = openUpgrade();

        // Here row 1 is the versionless package.
        tapUpgrade(list, 1);
        awaitToast(R.string.check_pkt_name_failed);

        // The camera now reports another model, so it refuses the package check.
        host.camera.values.put("model", "hi3519-a-imx415");
        tapUpgrade(list, 0);
        awaitToast(R.string.check_pkt_failed);
        // A refused check sends no bytes.
        assertEquals(0, host.camera.upgradeBytes.size());

        // Removed while the list shows it: nothing of the check before is sent for it.
        new File(UpgradeDevice.getUpgradePath(RuntimeEnvironment.getApplication()) + "a.sw").delete();
        // The row still shows a.sw, but the file is gone, so the name check fails again.
        tapUpgrade(list, 0);
        awaitToast(R.string.check_pkt_name_failed);
    }
}
