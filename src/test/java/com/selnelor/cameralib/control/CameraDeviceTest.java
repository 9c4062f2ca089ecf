package com.selnelor.cameralib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.net.HttpProxy;
import com.selnelor.dashcam.HostRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInCamera camera;
    private CameraDevice device;

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera("127.0.0.1", 80, folder.getRoot());
        camera.start();
        // As the app does when it finds the camera: one current device for every request.
        device = HostRule.cameraFound();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void loadRemotePreferencesReadsValuesAndCapabilities() {
        camera.values.put("comm/AUDIO", "0");
        device.loadRemotePreferences();
        assertFalse(device.prefer.audioCodec);
        assertTrue(device.prefer.keyTone);
        assertTrue(device.prefer.backRec);
        assertTrue(device.prefer.osdstate);
        assertEquals(50, device.prefer.screenBrightness);
        assertEquals("CVR-0001", device.prefer.wifiSSID);
        // The list of choices comes back as one comma-separated string, such as
        // "OFF,LOW,MID,HIGH".
        assertEquals("MID", device.commonConfig.sysVolume);
        assertEquals("OFF,LOW,MID,HIGH", device.commonConfig.sysVolumeValues);
        assertEquals("NORM_REC", device.commonConfig.workMode);
        assertEquals("front,back", device.commonConfig.camIdValues);
        assertEquals("front", device.commonConfig.camId);
        assertEquals("1080P30", device.modeConfig.videoNormalResolution);
        assertEquals("1080P30,1440P30,720P30", device.modeConfig.videoNormalResolutionValues);
        assertEquals("12M", device.modeConfig.photoNormalResolution);
    }

    @Test
    public void changedSettingsReadBack() {
        // Each setter returns 0 on success, and its getter then reads the new value back from the
        // camera.
        assertEquals(0, device.setParameter("NORM_REC", "MEDIAMODE", "720P30"));
        assertEquals("720P30", device.getParameter("NORM_REC", "MEDIAMODE"));
        assertEquals(0, device.setCommParameter("VOLUME", "HIGH"));
        assertEquals("HIGH", device.getCommParameter("VOLUME"));
        assertEquals(0, device.setAudioEncode("0"));
        assertFalse(device.getAudioEncode());
        assertEquals(0, device.setWorkMode("PHOTO"));
        assertEquals("PHOTO", device.getWorkMode());
        // voswitch takes no argument, and afterwards the preview camera id is "1".
        assertEquals(0, device.voswitch());
        assertEquals("1", device.getPreviewCamId());
        assertEquals(0, device.setVideoResolution("1440P30"));
        assertEquals("1440P30", device.getVideoResolution());
    }

    @Test
    public void recordingStartsAndStops() {
        assertEquals(0, device.recordCommandStartOrStop("start").returnCode);
        Common.WorkState state = new Common.WorkState();
        // getWorkStateSync fills the passed WorkState and returns a code, while getWorkState
        // returns the state's name as a string.
        assertEquals(0, device.getWorkStateSync(state));
        assertEquals("true", state.running);
        assertEquals("STATEMNG_START", device.getWorkState());

        assertEquals(0, device.recordCommandStartOrStop("stop").returnCode);
        assertEquals(0, device.getWorkStateSync(state));
        assertEquals("WORK_STATE_IDLE", device.getWorkState());
    }

    @Test
    public void batteryAndSdCard() {
        camera.values.put("charge", "1");
        assertEquals(0, device.getBatteryInfo());
        assertEquals(80, device.batteryInfo.capactiy);
        assertTrue(device.batteryInfo.bCharging);
        assertEquals(0, device.getSdCardInfo());
        assertEquals(0, device.sdCardInfo.sdState);
        assertEquals(30000, device.sdCardInfo.sdtotalspace);

        // An sdstatus of "0" from the camera comes back as sdState 2.
        camera.values.put("sdstatus", "0");
        assertEquals(0, device.getSdCardInfoSync());
        assertEquals(2, device.sdCardInfo.sdState);
    }

    @Test
    public void listsDirectoriesFilesInfoAndDeletes() {
        assertEquals("emr,norm,photo", device.getdircapability());
        // The norm folder starts with three files.
        assertEquals(3, device.getDirFileCount("norm"));
        List<String> names = new ArrayList<>();
        // Start index 1 and count 2 give the second and third names, which match listDir entries 1
        // and 2; the return value is how many names were read.
        assertEquals(2, device.getDirFileList(1, 2, names, "norm"));
        assertEquals(camera.listDir("norm").subList(1, 3), names);

        Map<String, String> info = new TreeMap<>();
        assertEquals(0, device.getFileInfo(names.get(0), info));
        assertEquals("4098", info.get("size"));
        // The creation time comes back as 14 characters.
        assertEquals(14, info.get("create").length());

        assertEquals(0, device.deleteFile(names.get(0)));
        assertEquals(2, device.getDirFileCount("norm"));
        assertFalse(camera.listDir("norm").contains(names.get(0)));
    }

    @Test
    public void formatSetTimeAndRestoreFactorySettings() throws Exception {
        // Formatting empties emr, and setting the time leaves a 14-character systime on the
        // camera.
        assertEquals(0, device.formatSdCard(null));
        assertEquals(0, device.getDirFileCount("emr"));
        assertEquals(0, device.setPhoneTime2Camera());
        assertEquals(14, camera.values.get("systime").length());

        camera.values.put("comm/VOLUME", "OFF");
        device.restoreFactorySettings();
        // The reset finishes later, so the test polls up to 300 times at 100 ms, 30 seconds in
        // all, until VOLUME is back at MID; after that the emr folder is expected to hold three
        // files again.
        for (int i = 0; i < 300 && !"MID".equals(camera.values.get("comm/VOLUME")); i++) {
            Thread.sleep(100);
        }
        assertEquals("MID", camera.values.get("comm/VOLUME"));
        assertEquals(3, device.getDirFileCount("emr"));
    }

    @Test
    public void clientRegistersChecksAndUnregisters() {
        // The answer is -2222 whenever no client is registered, both before registering and after
        // unregistering.
        assertEquals(-2222, device.setConnect());
        assertEquals(0, device.registerClient());
        assertEquals(0, device.setConnect());
        assertEquals(0, device.unregisterClient());
        assertEquals(-2222, device.setConnect());
    }

    @Test
    public void unreachableCameraGivesFailure() {
        CameraDevice absent = new CameraDevice("127.0.0.3");
        assertEquals(-1, absent.getBatteryInfo());
        assertNull(absent.batteryInfo);
        assertNull(absent.getWorkMode());
        assertEquals(-1, absent.getDirFileCount("norm"));
        assertEquals(-1, absent.recordCommandStartOrStop("start").returnCode);
        assertEquals(-1, absent.formatSdCard(null));
    }

    @Test
    public void errorBodiesGiveTheCameraCode() {
        assertEquals(-1000, device.setParameter("NORM_REC", "MEDIAMODE", "8K"));
        assertEquals("1080P30", camera.values.get("cam/NORM_REC/MEDIAMODE"));

        // With sdstatus "0", starting to record returns -1 with the camera's -3000 in errorCode,
        // and formatting fails as well.
        camera.values.put("sdstatus", "0");
        Common.Result result = device.recordCommandStartOrStop("start");
        assertEquals(-1, result.returnCode);
        assertEquals(-3000, result.errorCode);
        assertEquals(-1, device.formatSdCard(null));
    }

    @Test
    public void incompleteRepliesGiveFailure() {
        // With no sdstatus in the reply, reading the SD card info fails and sdCardInfo stays null.
        camera.values.remove("sdstatus");
        assertEquals(-1, device.getSdCardInfo());
        assertNull(device.sdCardInfo);
        camera.values.put("comm/SCREEN_DORMANT", "30");
        assertEquals(-1, HttpProxy.doForIntBySysDormantKey("http://" + device.ip + "/cgi-bin/hisnet/getcommparam.cgi?&-type=SCREEN_DORMANT", "value"));
    }

    @Test
    public void upgradePackageCheckSendsThePackageLength() {
        Setting.checkupgradepktinfo(device.ip, camera.values.get("model"), "1.0.3", "1234");
        assertEquals(camera.values.get("model") + "/1.0.3/1234", camera.upgradePackage);
    }
}
