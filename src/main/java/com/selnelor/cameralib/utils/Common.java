package com.selnelor.cameralib.utils;

/**
 * Value holders for camera replies.
 */
public class Common {

    /** returnCode 0 is success; it stays -1 until a request succeeds. */
    public static class Result {
        public int returnCode = -1;
        public int errorCode;
    }

    /** sdState: 0 normal, 1 full, 2 no card, 3 error. Sizes in MB. */
    public static class SdCardInfo {
        public int sdState;
        public int sdtotalspace;
        public int sdfreespace;
        public int partitionnum;
    }

    public static class BatteryInfo {
        public int capactiy;
        public boolean bCharging;
        public boolean bAC;
    }

    public static class DeviceAttr {
        public String name;
        public String serialNum;
        public String softVersion;
        public String hardVersion;
        public String type;
    }

    public static class WorkState {
        public String workmode;
        public String running;
        public String emrrecord;
    }

    public static class WifiInfo {
        public String wifissid;
        public String enablewifi;
        public String wifichannel;
        public String links;
    }
}
