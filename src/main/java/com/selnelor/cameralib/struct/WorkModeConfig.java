/*
 * Holds the camera's video, photo, time-lapse, split, motion-detection, WDR and anti-flicker
 * settings as plain strings. Nothing here checks that a current value appears in its list.
 */
package com.selnelor.cameralib.struct;

/**
 * Work-mode parameters: each current value beside its comma-separated allowed values.
 */
public class WorkModeConfig {
    public String videoNormalResolution;
    public String videoNormalResolutionValues;
    public String photoNormalResolution;
    public String photoNormalResolutionValues;
    public String videoNormalCodec;
    public String videoNormalCodecValues;
    public String videoNormalType;
    public String videoNormalTypeValues;
    public String videoNormalMode;
    public String videoNormalModeValues;
    public String lapseInterval;
    public String lapseIntervalValues;
    public String splitTime;
    public String splitTimeValues;
    public String mdSensitivity;
    public String mdSensitivityValues;
    /**
     * Keeps its m prefix, unlike its neighbours, so readers must use this exact name.
     */
    public String mWdr;
    public String mWdrValues;
    public String antiflicker;
    public String antiflickerValues;
}
