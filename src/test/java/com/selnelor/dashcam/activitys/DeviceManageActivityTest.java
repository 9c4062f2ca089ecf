package com.selnelor.dashcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.application.DashCamApp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceManageActivityTest {
    @Rule
    public HostRule host = new HostRule();

    /** The start command: boots the app as the launcher does and draws the screen to a PNG. */
    @Test
    public void appStartsAndShowsTheLauncher() throws Exception {
        DashCamApp app = DashCamApp.myApplication;
        assertNotNull(app);
        assertEquals(DeviceType.DRIVING_RECORD, DeviceType.getCurrentDevice());
        assertNotNull(GlobalData.localDataPath);
        assertTrue(EventBus.getDefault().isRegistered(app.getMyBiz()));
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityController<DeviceManageActivity> controller = Robolectric.buildActivity(DeviceManageActivity.class).setup();
        DeviceManageActivity activity = controller.get();
        for (int id : new int[] {R.id.connect_iv, R.id.ibsetting, R.id.bt_localImage, R.id.bt_localVideo, R.id.iv_help}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        HostRule.waitFor(() -> false, Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(HostRule.screenshotDir(), "launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
