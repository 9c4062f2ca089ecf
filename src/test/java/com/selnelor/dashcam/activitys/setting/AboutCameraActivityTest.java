/*
 * Opens the camera settings with Screens.open, taps about_camera and follows to
 * AboutCameraActivity, whose fields show the camera's firmware details. The test then taps the
 * screen's upgrade entry twice. The first time only a package for another model is in the upgrade
 * folder, so there is a toast and nothing starts. After a matching package is written, the second
 * tap leads to UpgradeFirmwareActivity.
 */
package com.selnelor.dashcam.activitys.setting;

import static com.selnelor.dashcam.activitys.setting.Screens.awaitToast;
import static com.selnelor.dashcam.activitys.setting.Screens.cameraFromPreview;
import static com.selnelor.dashcam.activitys.setting.Screens.click;
import static com.selnelor.dashcam.activitys.setting.Screens.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.UpgradeFirmwareActivity;
import com.selnelor.dashcam.activitys.UpgradeFirmwareActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutCameraActivityTest {
    @Rule
    public HostRule host = new HostRule();

    /**
     * Assumes the view with this id is a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFirmwareAndOpensTheUpgradeForAMatchingPackage() throws Exception {
        cameraFromPreview();
        PreferenceFragment settings = Screens.open(PreferActivity.class, null);
        click(settings, "about_camera");
        Activity about = follow(settings.getActivity(), AboutCameraActivity.class);
        // Chip and sensor match the model hi3556-a-imx307-imx307 that the matching package below
        // carries.
        assertEquals("hi3556", text(about, R.id.textDeviceChip));
        assertEquals("imx307-imx307", text(about, R.id.textDeviceSensor));
        assertEquals("1.0.2", text(about, R.id.textFirmwareVersion));
        assertEquals("20261201", text(about, R.id.textBuildDate));

        // Only a package for another model exists at this point.
        UpgradeFirmwareActivityTest.writePackage("other.sw", "hi3519-a-imx415", "V1.0.3_20261215", 2048);
        about.findViewById(R.id.textUpgradeFirmware).performClick();
        awaitToast(R.string.no_matched_firmware_found);
        // A mismatch only toasts; no activity is started.
        assertNull(shadowOf(about).getNextStartedActivity());

        // Written while the same About screen stays open, so the second tap looks at the folder
        // again.
        UpgradeFirmwareActivityTest.writePackage("camera.sw", "hi3556-a-imx307-imx307", "V1.0.3_20261215", 2048);
        about.findViewById(R.id.textUpgradeFirmware).performClick();
        follow(about, UpgradeFirmwareActivity.class);
    }
}
