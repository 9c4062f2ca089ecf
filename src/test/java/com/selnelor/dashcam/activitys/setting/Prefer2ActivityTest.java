package com.selnelor.dashcam.activitys.setting;

import static com.selnelor.dashcam.activitys.setting.Screens.await;
import static com.selnelor.dashcam.activitys.setting.Screens.awaitToast;
import static com.selnelor.dashcam.activitys.setting.Screens.cameraFromPreview;
import static com.selnelor.dashcam.activitys.setting.Screens.click;
import static com.selnelor.dashcam.activitys.setting.Screens.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceFragment;

import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.DeviceManageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        awaitToast(R.string.operation_success);
        assertTrue(host.camera.listDir("norm").isEmpty());

        click(screen, "set_datetime");
        confirm();
        await(() -> host.camera.values.get("systime").length() == 14);

        click(screen, "restore_settings");
        confirm();
        Activity activity = screen.getActivity();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DeviceManageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        await(() -> host.camera.listDir("norm").size() == 3);
    }
}
