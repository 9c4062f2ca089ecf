/*
 * Splits a device's firmware package name into chip, sensor, firmware version and build date,
 * storing them in one shared instance. getInstanceFromDeviceAttr uses the old-format parser for
 * soft versions starting with "HiCam". Otherwise it passes name + "_" + softVersion to the
 * new-format parser. Each parse overwrites the same object, and a field a parse does not reach
 * keeps its earlier value. Every caller receives that one object.
 */
package com.selnelor.cameralib.utils.updata;

import android.text.TextUtils;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

public class FirmwareInfo {
    public static final String TAG = "FirmwareInfo";

    // chip name, taken from the leading part of the firmware package name
    public String chip;
    public String sensor;
    public String OS;

    public String hardwareFeature;
    public String firmwareVersion;
    public String buildDate;
    {
        chip = "";
        sensor = "";
        OS = "";
        hardwareFeature = "";
        firmwareVersion = "";
        buildDate = "";
    }

    /**
     * The holder class defers creating the shared instance until it is first accessed. Java class
     * initialisation makes that creation happen once.
     */
    private static class FirmwareInfoHolder {
        private static final FirmwareInfo singletonFirmwareInfo = new FirmwareInfo();
    }

    /**
     * After ".sw" and "HiCam" are stripped, chip is the text before the first 'V' and buildDate is
     * "20" plus the text after the last "_T". firmwareVersion skips the 'V' and the two characters
     * after it. For example, "ABCV2.3.4_T…" gives sensor imx117, chip "ABC" and version "3.4".
     */
    private static void parseOldFirmwareInfo(String softVersion, FirmwareInfo firmwareInfo) {
        String packageName = softVersion.replace(".sw", "").replace("HiCam", "");
        if (packageName.contains("V1")) {
            firmwareInfo.sensor = "mn34220";
        } else if (packageName.contains("V2")) {
            firmwareInfo.sensor = "imx117";
        }
        int index1 = packageName.indexOf('V');
        if (index1 > 0) {
            firmwareInfo.chip = packageName.substring(0, index1);
        }
        int index2 = packageName.lastIndexOf("_T");
        firmwareInfo.buildDate = "20" + packageName.substring(index2 + "_T".length());

        firmwareInfo.firmwareVersion = packageName.substring(index1 + 3, index2);

    }

    /**
     * Splits at the last '_' into the appendix and the version. For example, "c-x-s1-s2_1.2.3.b"
     * gives version "1.2.3", build "b", chip "c" and sensor "s1". The sensor becomes "s1-s2" when
     * camNum is "2".
     */
    private static void parseNewFirmwareInfo(String softVersion, FirmwareInfo firmwareInfo) {
        String packageName = softVersion.replace(".sw", "");
        int indexOfAppendix = packageName.lastIndexOf('_');
        // With no underscore, or only a leading one, the method leaves every field unchanged.
        if (indexOfAppendix <= 0) {
            LogHelper.d(TAG, "parseNewFirmwareInfo() packageName is wrong.");
            return;
        }
        String appendix = packageName.substring(0, indexOfAppendix);
        String version = packageName.substring(indexOfAppendix + 1);
        int sign = version.lastIndexOf('.');
        // Without a '.', the version and build date keep their previous values.
        if (sign > 0) {
            firmwareInfo.firmwareVersion = version.substring(0, sign);
            firmwareInfo.buildDate = version.substring(sign + 1);
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
        splitter.setString(appendix);
        int i = 0;
        for (String item : splitter) {
            switch (i) {
                case 0:
                    firmwareInfo.chip = item;
                    break;

                // The second dash-separated part is not stored.
                case 1:
                    break;

                case 2:
                    firmwareInfo.sensor = item;
                    break;

                case 3:
                    // Calling equals on the literal tolerates a null camNum.
                    if ("2".equals(GlobalData.CAMERA_DEVICE.camNum)) {
                        firmwareInfo.sensor = firmwareInfo.sensor + "-" + item;
                    }
                    break;

                default:
                    // further parts are ignored
                    break;
            }
            ++i;
        }
    }

    /**
     * For a null input, the method returns the shared instance unchanged, holding either empty
     * strings or the last parse's values.
     */
    public static FirmwareInfo getInstanceFromDeviceAttr(Common.DeviceAttr deviceAttr) {

        if (deviceAttr == null || deviceAttr.softVersion == null) {
            LogHelper.d(TAG, "deviceAttr is null or deviceAttr.softVersion is null");
            return FirmwareInfoHolder.singletonFirmwareInfo;
        }
        if (deviceAttr.softVersion.startsWith("HiCam")) {
            parseOldFirmwareInfo(deviceAttr.softVersion,
                    FirmwareInfoHolder.singletonFirmwareInfo);
        } else if (deviceAttr.name.startsWith("himc")){
            parseNewFirmwareInfo(deviceAttr.name + "_" + deviceAttr.softVersion,
                    FirmwareInfoHolder.singletonFirmwareInfo);
        } else {
            parseNewFirmwareInfo(deviceAttr.name + "_"  + deviceAttr.softVersion,
                    FirmwareInfoHolder.singletonFirmwareInfo);
        }
        return FirmwareInfoHolder.singletonFirmwareInfo;
    }
}
