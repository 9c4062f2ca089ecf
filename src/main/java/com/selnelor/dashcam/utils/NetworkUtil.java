/*
 * Collects the SSIDs of Wi-Fi networks saved on the phone and always returns a list, which may be
 * empty.
 */
package com.selnelor.dashcam.utils;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtil {
    /** SSIDs of the networks saved on the phone, as the system stores them (quoted). */
    public static List<String> getSsid(WifiManager wifiManager) {
        List<String> list = new ArrayList<>();
        List<WifiConfiguration> configs = null;
        try {
            configs = wifiManager.getConfiguredNetworks();
        } catch (SecurityException e) {
            LogHelper.e("NetworkUtil", "getConfiguredNetworks: " + e.getMessage());
        }
        // configs is also null when getConfiguredNetworks returns null.
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID != null) {
                    list.add(config.SSID);
                }
            }
        }
        return list;
    }
}
