package com.selnelor.dashcam.utils;

/**
 * Names and default passwords of the cameras' Wi-Fi networks. A network is a camera when its
 * name, upper-cased, contains ssid. Cameras whose name contains ore_ssid or ore_ssid2 use
 * ore_password; all others use password.
 */
public class StateTag {
    public static String ssid = "CVR";
    public static String password = "12345678";
    public static String ore_ssid = "CVR_OLD";
    public static String ore_ssid2 = "CVR-OLD";
    public static String ore_password = "1234567890";
}
