/*
 * Tests the phone-side app settings. openFromLauncher, which other tests reuse, clicks the
 * launcher's settings button, checks that the intent targets PhonePreferActivity and opens the
 * screen with that intent. The test picks list values and ticks a box, then checks that the change
 * reached GlobalData.CAMERA_DEVICE.prefer. It then changes that Prefer directly and reopens the
 * screen to show the values are read from it.
 */
package com.selnelor.dashcam.activitys.setting;

import static com.selnelor.dashcam.activitys.setting.Screens.click;
import static com.selnelor.dashcam.activitys.setting.Screens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.selnelor.cameralib.struct.Prefer;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.DeviceManageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhonePreferActivityTest {
    @Rule
    public HostRule host = new HostRule();

    /** App settings as the launcher's settings button opens them. */
    public static PreferenceFragment openFromLauncher() {
        // A fresh launcher each time, so the returned screen is built from the current Prefer.
        DeviceManageActivity launcher = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        launcher.findViewById(R.id.ibsetting).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Checked before opening, so a wrong target fails here rather than inside Screens.open.
        assertEquals(PhonePreferActivity.class.getName(), intent.getComponent().getClassName());
        return Screens.open(PhonePreferActivity.class, intent);
    }

    @Test
    public void showsAndChangesTheAppChoices() {
        PreferenceFragment screen = openFromLauncher();
        pick(screen, "download_video", "Big");
        pick(screen, "preview_video", "Big");
        click(screen, "sound_prompt");
        // Idling the main looper lets the change listeners write to Prefer before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Prefer prefer = GlobalData.CAMERA_DEVICE.prefer;
        assertEquals("Big", prefer.downloadVideo);
        assertEquals("Big", prefer.previewVideo);
        assertTrue(prefer.soundPrompt);
        // The album's downloads ask the camera device which size to fetch.
        assertTrue(GlobalData.CAMERA_DEVICE.isDownloadBigVideo());

        // Changed behind the screen's back; the new screen must show "Small", so it reads the
        // value from Prefer.
        prefer.downloadVideo = "Small";
        screen = openFromLauncher();
        assertEquals("Small", ((ListPreference) screen.findPreference("download_video")).getValue());
        assertEquals("Big", ((ListPreference) screen.findPreference("preview_video")).getValue());
        assertTrue(((CheckBoxPreference) screen.findPreference("sound_prompt")).isChecked());
    }
}
