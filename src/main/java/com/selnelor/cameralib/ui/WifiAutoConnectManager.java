/*
 * Connects the phone to a named Wi-Fi network in the background. connect starts a thread that runs
 * openWifi and then join, and reports only whether the system accepted the request. Whether the
 * phone actually associates is left to the system's broadcasts.
 */
package com.selnelor.cameralib.ui;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.selnelor.cameralib.utils.LogHelper;

import java.util.List;

/**
 * Joins a Wi-Fi network on a thread of its own: turns Wi-Fi on if needed, saves the network and
 * asks the system to connect to it. It then messages mHandler (what 0; arg1 1 when the system took
 * the request, 0 when it refused), so the caller can time the connection; the system reports the
 * connection itself through its network broadcasts.
 */
public class WifiAutoConnectManager {
    private static final String TAG = "WifiAutoConnectManager";
    private static final long WIFI_ON_WAIT_MS = 10000;
    /**
     * Read only when an attempt ends, so it may be set or changed while the attempt runs. When it
     * is null, the result is dropped.
     */
    public Handler mHandler;
    private WifiManager wifiManager;

    public enum WifiCipherType {
        WIFICIPHER_NOPASS, WIFICIPHER_WPA
    }

    public WifiAutoConnectManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public void connect(final String ssid, final String password, final WifiCipherType type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean requested;
                try {
                    // The && skips join when Wi-Fi did not come on in time. A SecurityException,
                    // for example from a missing permission, counts as a refused request.
                    requested = openWifi() && join(ssid, password, type);
                } catch (SecurityException e) {
                    LogHelper.e(TAG, "connect: " + e.getMessage());
                    requested = false;
                }
                LogHelper.d(TAG, "connect " + ssid + " requested=" + requested);
                Handler handler = mHandler;
                if (handler != null) {
                    handler.obtainMessage(0, requested ? 1 : 0, 0).sendToTarget();
                }
            }
        }, "WifiAutoConnect").start();
    }

    private boolean openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // Polls every 100 ms for up to 10 s. For example, Wi-Fi that reports enabled after 2.3 s
        // ends the loop after about 23 checks. An interrupt gives up at once.
        long end = System.currentTimeMillis() + WIFI_ON_WAIT_MS;
        while (!wifiManager.isWifiEnabled() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return wifiManager.isWifiEnabled();
    }

    private boolean join(String ssid, String password, WifiCipherType type) {
        // Saved networks keep their SSID in double quotes, so the name is quoted both to match
        // saved entries and to save the new one.
        String quoted = "\"" + ssid + "\"";
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            // Every saved entry with this name is removed, so the new password and key type are
            // the ones used.
            for (WifiConfiguration old : configs) {
                if (quoted.equals(old.SSID)) {
                    wifiManager.removeNetwork(old.networkId);
                }
            }
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted;
        if (type == WifiCipherType.WIFICIPHER_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // addNetwork returns -1 when the system rejects the configuration.
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            return false;
        }
        // Passing true asks the system to connect to this network in preference to others. The
        // result of reconnect is ignored, and only enableNetwork decides the reported outcome.
        boolean enabled = wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        return enabled;
    }
}
