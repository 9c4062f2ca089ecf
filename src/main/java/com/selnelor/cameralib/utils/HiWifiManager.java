package com.selnelor.cameralib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as the app uses it: state, current network, scans, dropping and forgetting
 * a network, and the passwords of the cameras connected to (kept only when asked for).
 */
public class HiWifiManager {
    private static final String TAG = "HiWifiManager";
    private static final String DEVICE_FILE = "hi_wifi_devices";
    private WifiManager mWifiManager;
    private SharedPreferences mDevices;

    public HiWifiManager(Context context) {
        this(context, false);
    }

    /** keepDeviceInfo: saveDeviceInfo/removeDeviceInfo keep camera passwords in DEVICE_FILE. */
    public HiWifiManager(Context context, boolean keepDeviceInfo) {
        Context app = context.getApplicationContext();
        mWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (keepDeviceInfo) {
            mDevices = app.getSharedPreferences(DEVICE_FILE, Context.MODE_PRIVATE);
        }
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public WifiInfo getConnectWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /** The current network's name without quotes, or null when there is none. */
    public String getConnectWifiName() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return info.getSSID().replace("\"", "");
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    /** Leaves the current network and keeps the phone from rejoining it by itself. */
    public void disconnectWifi() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1) {
            mWifiManager.disableNetwork(info.getNetworkId());
        }
        mWifiManager.disconnect();
    }

    /** Forgets every saved network named ssid (quoted or not). */
    public void clearConfigure(String ssid) {
        if (ssid == null) {
            return;
        }
        String name = ssid.replace("\"", "");
        List<WifiConfiguration> configs = getConfigs();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            if (config.SSID != null && config.SSID.replace("\"", "").equals(name)) {
                mWifiManager.removeNetwork(config.networkId);
            }
        }
    }

    /** Lets the phone join any of its other saved networks again, to get back to the internet. */
    public void connectStartInternet() {
        List<WifiConfiguration> configs = getConfigs();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                mWifiManager.enableNetwork(config.networkId, false);
            }
        }
        mWifiManager.reconnect();
    }

    public void saveDeviceInfo(String ssid, String password) {
        if (mDevices != null) {
            mDevices.edit().putString(ssid, password).apply();
        }
    }

    public void removeDeviceInfo(String ssid) {
        if (mDevices != null) {
            mDevices.edit().remove(ssid).apply();
        }
    }

    private List<WifiConfiguration> getConfigs() {
        try {
            return mWifiManager.getConfiguredNetworks();
        } catch (SecurityException e) {
            LogHelper.e(TAG, "getConfiguredNetworks: " + e.getMessage());
            return null;
        }
    }
}
