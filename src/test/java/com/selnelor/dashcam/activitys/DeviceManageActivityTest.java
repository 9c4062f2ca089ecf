/*
 * Drives the launcher screen, DeviceManageActivity, through app start, the connect button, help
 * and back, against the camera and phone Wi-Fi that HostRule sets up before each test. Each test
 * builds the screen, clicks its views, then polls with HostRule.waitFor, which sleeps and runs the
 * main looper in turns until the expected next activity, toast or dialog text appears. The connect
 * tests split by the phone's network. On the camera SSID, connect leads straight to
 * PreviewMainActivity2. On another network, the test feeds scan results and waits for the camera
 * network to be configured, then broadcasts a Wi-Fi state change to report the join.
 */
package com.selnelor.dashcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.application.DashCamApp;

import java.time.Duration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make the launcher screenshot draw real pixels into the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceManageActivityTest {
    /**
     * The default constructor gives the update server version 1; the rule starts the camera and
     * update server before each test and stops them, and any started screens, after it.
     */
    @Rule
    public HostRule host = new HostRule();

    /** The start command: boots the app as the launcher does and draws the screen to a PNG. */
    @Test
    public void appStartsAndShowsTheLauncher() throws Exception {
        // The application object is built and its onCreate run before the test body, so these
        // asserts check what that start left behind: device type, local data path, the EventBus
        // registration of getMyBiz and the MessageService start request.
        DashCamApp app = DashCamApp.myApplication;
        assertNotNull(app);
        assertEquals(DeviceType.DRIVING_RECORD, DeviceType.getCurrentDevice());
        assertNotNull(GlobalData.localDataPath);
        assertTrue(EventBus.getDefault().isRegistered(app.getMyBiz()));
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // setup() takes the screen through create, start and resume, so its views are laid out and
        // clickable.
        ActivityController<DeviceManageActivity> controller = Robolectric.buildActivity(DeviceManageActivity.class).setup();
        DeviceManageActivity activity = controller.get();
        for (int id : new int[] {R.id.connect_iv, R.id.ibsetting, R.id.bt_localImage, R.id.bt_localVideo, R.id.iv_help}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // A supplier that never holds makes waitFor run the looper for the whole 500 ms, giving
        // the screen time to settle before it is drawn; the false result is not checked.
        HostRule.waitFor(() -> false, Duration.ofMillis(500));
        // A non-empty file only shows a PNG was written; the picture is for a person to look at.
        assertTrue(HostRule.screenshot(activity, "launcher.png").length() > 0);
    }

    private static DeviceManageActivity launcher() {
        return Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
    }

    /**
     * peekNextStartedActivity leaves the intent in place, so repeated polls in waitFor keep seeing
     * it; with nothing started it returns null and this returns false.
     */
    private static boolean started(DeviceManageActivity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }

    /**
     * The default "" lets contains and split run on a phone with no saved devices instead of
     * failing on null.
     */
    private static String savedDevices() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("devices", 0).getString("notice_item", "");
    }

    @Test
    public void connectOnTheCameraWifiSavesTheDeviceOnceAndOpensThePreview() throws Exception {
        DeviceManageActivity activity = launcher();
        activity.findViewById(R.id.connect_iv).performClick();
        assertTrue(HostRule.waitFor(() -> started(activity, PreviewMainActivity2.class), Duration.ofSeconds(30)));
        // The camera address comes from the guessed gateway, and the client address from the
        // phone's Wi-Fi info, which joinWifi sets to 127.0.0.2.
        assertEquals("127.0.0.1", GlobalData.CAMERA_DEVICE.getIp());
        assertEquals("127.0.0.2", GlobalData.CAMERA_DEVICE.getClientIP());
        assertTrue(savedDevices().contains("127.0.0.1"));
        // assertSame checks the first saved device holds the very object in
        // GlobalData.CAMERA_DEVICE, not an equal copy.
        assertSame(DashCamApp.myApplication.getMyBiz().getDevices().get(0).getCamDev(), GlobalData.CAMERA_DEVICE);

        // Consuming the first preview intent means the next wait only passes if the second click
        // starts a new one.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.connect_iv).performClick();
        assertTrue(HostRule.waitFor(() -> started(activity, PreviewMainActivity2.class), Duration.ofSeconds(30)));
        // Counting by split: a text holding the device URL once splits into 2 pieces, giving 2 - 1
        // = 1; a duplicate save would give 3 pieces and 2.
        assertEquals(1, savedDevices().split("\"devUrl\":\"127.0.0.1\"").length - 1);
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** On another network: the scan offers these networks, and connect asks the system to join the camera. */
    private static DeviceManageActivity connectFrom(DeviceManageActivity activity, String... scanned) throws Exception {
        // Moving the phone off the camera SSID forces connect down the scan-and-join path.
        HostRule.joinWifi("HomeNet");
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : scanned) {
            // Only the SSID differs between results; BSSID, WPA2 security, -40 dBm and 2412 MHz
            // are the same for each.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412));
        }
        shadowOf(wifi()).setScanResults(results);
        activity.findViewById(R.id.connect_iv).performClick();
        return activity;
    }

    private static boolean cameraNetworkAdded() {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            // Android stores a WifiConfiguration SSID inside double quotes, so the camera name is
            // quoted before comparing.
            if (("\"" + HostRule.CAMERA_SSID + "\"").equals(config.SSID)) {
                return true;
            }
        }
        return false;
    }

    /** The join was asked for and its answer, which arms the app for the connection, is handled. */
    private static void awaitJoinAsked() throws Exception {
        // Both conditions are needed: the camera network is configured, and the app's thread named
        // WifiAutoConnect has ended, so the join request has fully returned.
        assertTrue(HostRule.waitFor(() -> cameraNetworkAdded() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "WifiAutoConnect".equals(t.getName())), Duration.ofSeconds(30)));
        // idle runs what that thread posted to the main looper before the test sends any network
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone is now on the network ssid, and the system says so. */
    private static void connectedTo(DeviceManageActivity activity, String ssid) throws Exception {
        // The connection info is updated before the broadcast, so a receiver that reads
        // WifiManager sees the new SSID.
        HostRule.joinWifi(ssid);
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is delivered when the main looper runs, which the following idleFor or
        // waitFor does.
        activity.sendBroadcast(connected);
    }

    @Test
    public void connectFromAnotherNetworkJoinsTheScannedCameraThenOpensThePreview() throws Exception {
        DeviceManageActivity activity = connectFrom(launcher(), "HomeNet", HostRule.CAMERA_SSID);
        awaitJoinAsked();

        // The phone falls back to another saved network first: that is not the camera.
        connectedTo(activity, "HomeNet");
        // Two seconds of looper time let the broadcast and any delayed checks run; the preview
        // must still not start, because the SSID is not the camera's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(started(activity, PreviewMainActivity2.class));

        connectedTo(activity, HostRule.CAMERA_SSID);
        assertTrue(HostRule.waitFor(() -> started(activity, PreviewMainActivity2.class), Duration.ofSeconds(30)));
        assertEquals("127.0.0.1", GlobalData.CAMERA_DEVICE.getIp());
    }

    @Test
    public void connectAfterAPermissionDialogStillHearsTheCameraNetwork() throws Exception {
        ActivityController<DeviceManageActivity> screen = Robolectric.buildActivity(DeviceManageActivity.class).setup();
        // The permission request at start pauses the screen and resumes it, with no stop between.
        screen.pause().resume();
        // The paused and resumed screen must still react to the network broadcast sent later.
        DeviceManageActivity activity = connectFrom(screen.get(), HostRule.CAMERA_SSID);
        awaitJoinAsked();
        connectedTo(activity, HostRule.CAMERA_SSID);
        assertTrue(HostRule.waitFor(() -> started(activity, PreviewMainActivity2.class), Duration.ofSeconds(30)));
    }

    @Test
    public void connectWithoutACameraInTheScanSaysSo() throws Exception {
        // With only HomeNet scanned there is no camera to join, so the screen must show the hint36
        // toast.
        connectFrom(launcher(), "HomeNet");
        String hint = RuntimeEnvironment.getApplication().getString(R.string.hint36);
        assertTrue(HostRule.waitFor(() -> hint.equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(30)));
    }

    @Test
    public void connectThatNeverCompletesTimesOutWithItsDialog() throws Exception {
        // No connectedTo follows, so the join never completes and the app's own timeout must
        // produce the dialog.
        DeviceManageActivity activity = connectFrom(launcher(), HostRule.CAMERA_SSID);
        assertTrue(HostRule.waitFor(DeviceManageActivityTest::cameraNetworkAdded, Duration.ofSeconds(30)));
        String hint = activity.getString(R.string.hint27);
        // Each waitFor step sleeps 20 ms but moves the looper clock 100 ms, so a timeout posted on
        // the main looper fires well within 30 real seconds.
        assertTrue(HostRule.waitFor(() -> HostRule.dialogText().contains(hint), Duration.ofSeconds(30)));
        // A timed-out join must not open the preview.
        assertFalse(started(activity, PreviewMainActivity2.class));
    }

    @Test
    public void helpShowsItsDialog() {
        launcher().findViewById(R.id.iv_help).performClick();
        // The help dialog is shown during the click itself, with no looper run needed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        DeviceManageActivity activity = launcher();
        activity.onBackPressed();
        // The 200 ms looper run lets the exit confirmation show before its text is read.
        HostRule.waitFor(() -> false, Duration.ofMillis(200));
        assertTrue(HostRule.dialogText().contains(activity.getString(R.string.hint25)));
        // The negative button closes the dialog and leaves the screen running.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        HostRule.waitFor(() -> false, Duration.ofMillis(200));
        // A second back press shows the dialog again; its positive button finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertTrue(activity.isFinishing());
    }
}
