package com.selnelor.cameralib.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File-name and Wi-Fi helpers. The camera keeps each video X.MP4 with a small twin X.LRV and a
 * thumbnail X.THM, and its Wi-Fi names contain "CVR".
 */
public class Utility {
    private static final String CAMERA_SSID_MARK = "CVR";

    /**
     * The small twin of a video: "X.MP4" becomes "X.LRV". Other paths are returned unchanged.
     */
    public static String getSmallFilePath(String path) {
        if (path != null && path.endsWith(".MP4")) {
            return path.substring(0, path.length() - 4) + ".LRV";
        }
        return path;
    }

    /**
     * The full video of a small twin: "X.LRV" becomes "X.MP4". Other paths are returned unchanged.
     */
    public static String getBigFilePath(String path) {
        if (path != null && path.endsWith(".LRV")) {
            return path.substring(0, path.length() - 4) + ".MP4";
        }
        return path;
    }

    /**
     * True for a camera's Wi-Fi name. The name may come quoted, as WifiInfo.getSSID gives it.
     */
    public static boolean isCameraWifi(String ssid) {
        if (ssid == null) {
            return false;
        }
        return ssid.replace("\"", "").contains(CAMERA_SSID_MARK);
    }

    /**
     * True when the file is a whole JPEG: it starts with the FFD8 start marker and ends with the
     * FFD9 end marker. A missing, cut or foreign file gives false.
     */
    public static boolean checkImageRight(String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long length = file.length();
            if (length < 4) {
                return false;
            }
            int b0 = file.read();
            int b1 = file.read();
            file.seek(length - 2);
            int e0 = file.read();
            int e1 = file.read();
            return b0 == 0xFF && b1 == 0xD8 && e0 == 0xFF && e1 == 0xD9;
        } catch (IOException e) {
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
