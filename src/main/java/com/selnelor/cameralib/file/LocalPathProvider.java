package com.selnelor.cameralib.file;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.File;

/**
 * Maps camera files to the phone: a camera URL ".../<name>" is cached as
 * localDataPath/cache/<SSID>/<name>, the folder that FileListManager.clearDownloadCache empties;
 * a local path is already local. The SSID of the current Wi-Fi is read once and kept until
 * setClearSSID.
 */
public class LocalPathProvider {
    private static final String TAG = "LocalPathProvider";
    private Context mContext;
    private String mStrSSID;

    public LocalPathProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The Wi-Fi name without quotes, or null when the phone is on no Wi-Fi.
     */
    public String getStrSSID() {
        if (mStrSSID == null) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            String ssid = info == null ? null : info.getSSID();
            if (ssid != null && !ssid.contains(WifiManager.UNKNOWN_SSID)) {
                mStrSSID = ssid.replace("\"", "");
            }
        }
        return mStrSSID;
    }

    /** Forgets the kept SSID, so the next getStrSSID reads the Wi-Fi again. */
    public void setClearSSID() {
        mStrSSID = null;
    }

    /**
     * The local file for a path: a camera URL maps into the SSID's cache folder (created here), a
     * local path maps to itself. Null when there is no local data folder.
     */
    public String getImagePath(String url) {
        if (url == null) {
            return null;
        }
        if (!url.startsWith("http://")) {
            return url;
        }
        if (GlobalData.localDataPath == null) {
            return null;
        }
        File folder = new File(GlobalData.localDataPath, "cache/" + getStrSSID());
        if (!folder.exists() && !folder.mkdirs()) {
            LogHelper.d(TAG, folder.getAbsolutePath() + " mkdirs() failed");
        }
        return new File(folder, url.substring(url.lastIndexOf("/") + 1)).getAbsolutePath();
    }

    /**
     * The length in seconds of a local video, shown on its grid cell; 0 for photos, camera files
     * and anything unreadable.
     */
    public static int getFileAttr(String path) {
        String upper = path.toUpperCase();
        if (path.startsWith("http://") || upper.endsWith(".JPG") || upper.endsWith(".DNG")
                || !new File(path).exists()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : (int) (Long.parseLong(duration) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LogHelper.d(TAG, "release ex = " + e);
            }
        }
    }
}
