/*
 * Tests MyDeviceBiz, the app's device logic, against the fake camera in HostRule after a camera
 * has been found. One test drives recording and a settings sync and waits until the camera map and
 * GlobalData.CAMERA_DEVICE reflect them. Another checks that the client registration held by the
 * camera is dropped once no screen is visible. A third deletes a stored device while no camera is
 * current.
 */
package com.selnelor.dashcam.biz;

import static org.junit.Assert.assertTrue;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.activitys.DeviceManageActivity;
import com.selnelor.dashcam.application.DashCamApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceBizTest {
    @Rule
    public HostRule host = new HostRule();
    private MyDeviceBiz biz;

    @Before
    public void setUp() {
        // Finding the camera first sets GlobalData.CAMERA_DEVICE, which the tests then read
        // directly.
        HostRule.cameraFound();
        biz = DashCamApp.myApplication.getMyBiz();
    }

    @Test
    public void recordAndSettingsRequestsGoThroughEventBus() throws Exception {
        biz.startRecord();
        // Requests are asynchronous, so the test polls the camera's "running" value for up to 30
        // seconds instead of checking it at once.
        assertTrue(HostRule.waitFor(() -> "true".equals(host.camera.values.get("running")), Duration.ofSeconds(30)));
        biz.stopRecord();
        assertTrue(HostRule.waitFor(() -> "false".equals(host.camera.values.get("running")), Duration.ofSeconds(30)));

        host.camera.values.put("comm/VOLUME", "HIGH");
        biz.startSyncSettingData();
        CameraDevice device = GlobalData.CAMERA_DEVICE;
        // One wait covers the whole sync: volume, work state, SD card info and device attributes
        // must all have arrived on the device object.
        assertTrue(HostRule.waitFor(() -> "HIGH".equals(device.commonConfig.sysVolume)
                && "WORK_STATE_IDLE".equals(device.workState) && device.sdCardInfo != null
                && "hi3556-a-imx307-imx307".equals(device.deviceAttr.name), Duration.ofSeconds(30)));
    }

    @Test
    public void clientIsUnregisteredWhenNoScreenIsVisible() throws Exception {
        GlobalData.CAMERA_DEVICE.registerClient();
        GlobalData.CAMERA_DEVICE.setRegisterState(true);
        // The camera lists this client's address once it has registered.
        assertTrue(host.camera.clients.contains("127.0.0.2"));
        // Turning the phone makes the screen anew; a screen stays visible.
        ActivityController<DeviceManageActivity> screen = Robolectric.buildActivity(DeviceManageActivity.class).setup().recreate();
        // recreate destroys the activity and makes a new one, yet the registration survives it.
        assertTrue(GlobalData.CAMERA_DEVICE.IsRegisterOk());
        screen.pause().stop();
        // Pausing and stopping the only screen should lead the camera's client list to become
        // empty.
        assertTrue(HostRule.waitFor(host.camera.clients::isEmpty, Duration.ofSeconds(30)));
    }

    @Test
    public void aDeviceIsDeletedWhileNoCameraIsCurrent() {
        DeviceViewModel device = new DeviceViewModel(1L, "127.0.0.1", true, null, null, "127.0.0.2", null);
        biz.addDeviceProc(device);
        // Clearing the current camera makes the deletion run with no camera connected.
        GlobalData.CAMERA_DEVICE = null;
        biz.delDeviceProc(device);
        assertTrue(biz.getDevices().isEmpty());
    }
}
