package com.selnelor.cameralib.struct;

/**
 * One event pushed by the camera.
 */
public class SyncStateMessage {
    public String eventid;
    public String arg1;
    public String arg2;
    public String payload;
    public String result;
}
