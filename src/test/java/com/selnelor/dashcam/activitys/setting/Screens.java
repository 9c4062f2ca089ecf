package com.selnelor.dashcam.activitys.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the settings tests share: the camera as the preview leaves it, and taps on settings screens. */
public final class Screens {
    private Screens() {
    }

    /** The camera found as DeviceManageActivity.guessDeviceIP finds it, then read by the preview's status tick. */
    public static CameraDevice cameraFromPreview() {
        CameraDevice device = HostRule.cameraFound();
        device.getSdCardInfo();
        device.getDeviceAttr(device.deviceAttr);
        device.loadRemotePreferences();
        return device;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(HostRule.waitFor(done, Duration.ofSeconds(30)));
    }

    public static void awaitToast(int id) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(id);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the activity with the intent (null: a plain one) and returns its settings fragment. */
    public static PreferenceFragment open(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on the item, as its row in the list gives it. */
    public static void click(PreferenceFragment screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
    }

    /** Opens the item's list and taps the entry with the value. */
    public static void pick(PreferenceFragment screen, String key, String value) {
        click(screen, key);
        // The list dialog is laid out before its row is tapped, as on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListPreference list = (ListPreference) screen.findPreference(key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
    }

    /** OK in the confirmation dialog. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.customDialogPositive).performClick();
    }

    /** The activity that the screen started last, started with its intent. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
