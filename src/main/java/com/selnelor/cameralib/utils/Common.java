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

    /**
     * Turns a setting id of the camera settings screen (its ID_* numbers) back into the config
     * key that the camera and its sync messages use for it; an unknown id gives "".
     */
    public static String intToConfig(int configId) {
        switch (configId) {
            case 1: return "MEDIAMODE";
            case 2: return "ENC_PAYLOAD_TYPE";
            case 3: return "photo_resolution";
            case 5: return "AUDIO";
            case 6: return "work_mode";
            case 7: return "REC_TYPE";
            case 8: return "VIDEOMODE";
            case 9: return "LAPSE_INTERVAL";
            case 10: return "Rec_Split_Time";
            case 11: return "MD_SENSITIVITY";
            case 21: return "PreviewPIP";
            case 24: return "BOOTSOUND";
            case 28: return "SCREEN_DORMANT";
            case 29: return "FLIP";
            case 30: return "LDC";
            case 31: return "VOLUME";
            case 32: return "GSR_SENSITIVITY";
            case 33: return "KEYTONE";
            case 34: return "OSD";
            case 35: return "BACK_REC";
            case 36: return "GSR_PARKING";
            case 37: return "cam_id";
            case 38: return "WDR";
            default: return "";
        }
    }
}
