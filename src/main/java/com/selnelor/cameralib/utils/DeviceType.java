package com.selnelor.cameralib.utils;

/**
 * The kind of camera the app drives. It chooses the work-state vocabulary and the small-file rule.
 */
public enum DeviceType {
    SPORT_CAMERA,
    DRIVING_RECORD;

    private static DeviceType currentDevice = DRIVING_RECORD;

    public static DeviceType getCurrentDevice() {
        return currentDevice;
    }

    public static void setCurrentDevice(DeviceType device) {
        currentDevice = device;
    }
}
