/*
 * Tests the camera settings screen against the fake camera in HostRule, whose values and
 * capabilities maps stand for the device's state and the choices it offers. Most tests first take
 * the camera as the preview leaves it, then open PreferActivity and wait for its own load before
 * acting. Changes are made by tapping preferences through Screens. The test then waits until both
 * the camera map and the preference show the new value, or until a toast reports the failure.
 */
package com.selnelor.dashcam.activitys.setting;

import static com.selnelor.dashcam.activitys.setting.Screens.await;
import static com.selnelor.dashcam.activitys.setting.Screens.awaitToast;
import static com.selnelor.dashcam.activitys.setting.Screens.cameraFromPreview;
import static com.selnelor.dashcam.activitys.setting.Screens.click;
import static com.selnelor.dashcam.activitys.setting.Screens.confirm;
import static com.selnelor.dashcam.activitys.setting.Screens.follow;
import static com.selnelor.dashcam.activitys.setting.Screens.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.selnelor.cameralib.ui.dialog.ModifyWifiActivity;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.DeviceManageActivity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferActivityTest {
    /**
     * A new HostRule for each test gives each one its own fake camera, so map edits in one test do
     * not carry into another.
     */
    @Rule
    public HostRule host = new HostRule();
    /**
     * The fragment returned by open; the list, check and pick helpers all look up keys in it, so
     * it must be set before they are called.
     */
    private PreferenceFragment settings;

    /** Opens the screen as the preview does (no extras) and waits until it shows a value the camera changed since. */
    private void openLoaded() throws InterruptedException {
        cameraFromPreview();
        // This is set after the preview has read the camera. Only the screen's own later load can
        // bring "ON" to the preference, so the wait below proves that load has finished.
        host.camera.values.put("comm/GSR_PARKING", "ON");
        settings = open(PreferActivity.class, null);
        await(() -> "ON".equals(list("GSR_PARKING").getValue()));
    }

    private ListPreference list(String key) {
        return (ListPreference) settings.findPreference(key);
    }

    private CheckBoxPreference check(String key) {
        return (CheckBoxPreference) settings.findPreference(key);
    }

    private void pick(String key, String value) {
        Screens.pick(settings, key, value);
    }

    private boolean camera(String key, String value) {
        return value.equals(host.camera.values.get(key));
    }

    @Test
    public void showsTheCamerasValuesAndChoicesAfterLoading() throws Exception {
        openLoaded();
        // Pairs of keys: each even index is a preference key and the odd index after it is the
        // camera key it mirrors. That is why the loop steps by 2.
        String[] lists = {"MEDIAMODE", "cam/NORM_REC/MEDIAMODE", "ENC_PAYLOAD_TYPE", "cam/NORM_REC/ENC_PAYLOAD_TYPE",
            "REC_TYPE", "cam/NORM_REC/REC_TYPE", "VIDEOMODE", "cam/NORM_REC/VIDEOMODE", "Rec_Split_Time",
            "cam/NORM_REC/Rec_Split_Time", "MD_SENSITIVITY", "cam/NORM_REC/MD_SENSITIVITY", "VOLUME", "comm/VOLUME",
            "SCREEN_DORMANT", "comm/SCREEN_DORMANT", "GSR_SENSITIVITY", "comm/GSR_SENSITIVITY", "GSR_PARKING",
            "comm/GSR_PARKING"};
        for (int i = 0; i < lists.length; i += 2) {
            assertEquals(lists[i], host.camera.values.get(lists[i + 1]), list(lists[i]).getValue());
            // Capabilities are one comma-separated string. For example, "OFF,LOW" splits into the
            // two entry values {"OFF", "LOW"}.
            assertArrayEquals(lists[i], host.camera.capabilities.get(lists[i + 1]).split(","), list(lists[i]).getEntryValues());
        }
        assertEquals("NORM_REC", list("work_mode").getValue());
        assertArrayEquals(new String[] {"front", "back"}, list("cam_id").getEntryValues());
        assertEquals("front", list("cam_id").getValue());
        assertEquals("50", list("SCREEN_BRIGHTNESS").getValue());
        String[] checks = {"AUDIO", "comm/AUDIO", "KEYTONE", "comm/KEYTONE", "BACK_REC", "cam/NORM_REC/BACK_REC",
            "OSD", "cam/NORM_REC/OSD", "FLIP", "cam/NORM_REC/FLIP", "LDC", "cam/NORM_REC/LDC"};
        for (int i = 0; i < checks.length; i += 2) {
            // A checkbox is expected to be checked exactly when the camera's value for its key is
            // "1", and unchecked for any other value.
            assertEquals(checks[i], camera(checks[i + 1], "1"), check(checks[i]).isChecked());
        }

        // The screenshot only has to produce a file with some content; its pixels are not
        // compared.
        assertTrue(HostRule.screenshot(settings.getActivity(), "camera_settings.png").length() > 0);
    }

    @Test
    public void changesAreSentAndShownAndARefusalIsToasted() throws Exception {
        openLoaded();
        pick("VOLUME", "LOW");
        await(() -> camera("comm/VOLUME", "LOW") && "LOW".equals(list("VOLUME").getValue()));
        pick("MEDIAMODE", "720P30");
        await(() -> camera("cam/NORM_REC/MEDIAMODE", "720P30") && "720P30".equals(list("MEDIAMODE").getValue()));
        click(settings, "AUDIO");
        await(() -> camera("comm/AUDIO", "0") && !check("AUDIO").isChecked());

        // The list on screen was filled before this edit and still offers HIGH. The camera,
        // though, no longer accepts it, so the pick below is refused.
        host.camera.capabilities.put("comm/VOLUME", "OFF,LOW");
        pick("VOLUME", "HIGH");
        awaitToast(R.string.operation_failed);
        // After a refusal the preference keeps the last accepted value, "LOW", instead of the one
        // tapped.
        assertEquals("LOW", list("VOLUME").getValue());
    }

    @Test
    public void unreachableCameraKeepsTheValuesAndFailsChanges() throws Exception {
        cameraFromPreview();
        // Holding the camera object's lock across open and stop keeps any code that locks the same
        // object from running between the two calls.
        synchronized (host.camera) {
            // The camera goes once the screen shows what the preview read: an unreachable camera
            // fails the screen's own load only after a timeout.
            settings = open(PreferActivity.class, null);
            host.camera.stop();
        }
        // The condition never holds, so this only lets one second pass. Its result is deliberately
        // not checked.
        HostRule.waitFor(() -> false, Duration.ofSeconds(1));
        // "MID" and "1080P30" are what the preview read, so the screen still shows them although
        // its own load could not reach the camera.
        assertEquals("MID", list("VOLUME").getValue());
        assertEquals("1080P30", list("MEDIAMODE").getValue());
        pick("VOLUME", "LOW");
        awaitToast(R.string.operation_failed);
        assertEquals("MID", list("VOLUME").getValue());
    }

    @Test
    public void workModeHidesAndShowsTheModesItems() throws Exception {
        openLoaded();
        // These video-only keys must be absent in PHOTO mode and present again in NORM_REC mode,
        // while photo_resolution does the opposite.
        String[] videoItems = {"MEDIAMODE", "ENC_PAYLOAD_TYPE", "AUDIO", "REC_TYPE", "VIDEOMODE", "Rec_Split_Time"};
        pick("work_mode", "PHOTO");
        await(() -> camera("workmode", "PHOTO") && "PHOTO".equals(list("work_mode").getValue()));
        click(settings, "settings");
        click(settings, "rec_setting");
        assertNotNull(settings.findPreference("photo_resolution"));
        for (String key : videoItems) {
            assertNull(key, settings.findPreference(key));
        }

        pick("work_mode", "NORM_REC");
        await(() -> camera("workmode", "NORM_REC") && "NORM_REC".equals(list("work_mode").getValue()));
        click(settings, "settings");
        click(settings, "rec_setting");
        assertNull(settings.findPreference("photo_resolution"));
        for (String key : videoItems) {
            assertNotNull(key, settings.findPreference(key));
        }
    }

    @Test
    public void workModeShowsTheNewModesSwitches() throws Exception {
        // PHOTO mode keeps its own switch values under cam/PHOTO/. After the mode change the
        // checkboxes must show these values instead of NORM_REC's.
        host.camera.values.put("cam/PHOTO/LDC", "ON");
        host.camera.values.put("cam/PHOTO/OSD", "0");
        openLoaded();
        click(settings, "settings");
        pick("work_mode", "PHOTO");
        await(() -> check("LDC").isChecked() && !check("OSD").isChecked());
    }

    @Test
    public void formatSetTimeAndRestoreAfterConfirmation() throws Exception {
        openLoaded();
        click(settings, "format_sd_card");
        assertTrue(HostRule.dialogText().contains("Are you sure you want to format the SD card?"));
        confirm();
        awaitToast(R.string.operation_success);
        assertTrue(host.camera.listDir("norm").isEmpty());

        click(settings, "set_datetime");
        confirm();
        // Waits until the camera's systime holds a 14-character value written by the set-time
        // request.
        await(() -> host.camera.values.get("systime").length() == 14);

        click(settings, "restore_settings");
        confirm();
        Activity activity = settings.getActivity();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceManageActivity.class.getName(), home.getComponent().getClassName());
        // The flag is a bit in the intent's flags, so it is tested with a mask rather than
        // equality.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // openLoaded set GSR_PARKING to "ON". Seeing "OFF" here shows the restore reached the
        // camera.
        await(() -> camera("comm/GSR_PARKING", "OFF"));
    }

    @Test
    public void formatIsRefusedWithoutACard() throws Exception {
        // With sdstatus "0" the screen must refuse before showing any dialog.
        host.camera.values.put("sdstatus", "0");
        openLoaded();
        click(settings, "format_sd_card");
        awaitToast(R.string.no_sd_card);
        assertNull(ShadowDialog.getLatestDialog());
        // The three files in "norm" are untouched, whereas the confirmed format in the other test
        // leaves that folder empty.
        assertEquals(3, host.camera.listDir("norm").size());
    }

    @Test
    public void changesTheCamerasWifiNameAndPassword() throws Exception {
        openLoaded();
        click(settings, "modify_dv_name");
        // follow checks that the screen asked for ModifyWifiActivity and starts it with that same
        // intent, so it opens with the camera's current name.
        Activity wifi = follow(settings.getActivity(), ModifyWifiActivity.class);
        EditText ssid = wifi.findViewById(R.id.editWifiSsid);
        assertEquals("CVR-0001", ssid.getText().toString());
        ssid.setText("CVR-HOME");
        ((EditText) wifi.findViewById(R.id.editWifiPassword)).setText("secret123");
        wifi.findViewById(R.id.btnWifiOk).performClick();
        await(wifi::isFinishing);
        assertEquals("CVR-HOME", host.camera.values.get("wifissid"));
        // The password is expected in the camera's wifichannel value.
        assertEquals("secret123", host.camera.values.get("wifichannel"));
    }
}
