package com.selnelor.cameralib.struct;

/**
 * Common camera parameters: each current value beside its comma-separated allowed values.
 */
public class CommonConfig {
    public String sysVolume;
    public String sysVolumeValues;
    public String screenAutoSleep;
    public String screenAutoSleepValues;
    public String gsrSensitivity;
    public String gsrSensitivityValues;
    public String gsrParking;
    public String gsrParkingValues;
    public String workMode;
    public String workModeValues;
    public String camId;
    public String camIdValues;
}
