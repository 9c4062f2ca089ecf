/*
 * Wraps the system WifiManager, taken from the application context rather than the passed one:
 * startScan asks the system for a new scan, and getWifiList returns the latest results, or an
 * empty list when the manager gives null.
 */
package com.selnelor.dashcam.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/** Scans for Wi-Fi networks and returns the last scan's results. */
public class WifiOpenHelper {
    private WifiManager mWifiManager;

    public WifiOpenHelper(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        List<ScanResult> results = mWifiManager.getScanResults();
        return results != null ? results : new ArrayList<ScanResult>();
    }
}
