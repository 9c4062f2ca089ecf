/*
 * Plain holder of preference values with no checks; strings start null, numbers zero and flags
 * false until filled.
 */
package com.selnelor.cameralib.struct;

/**
 * Phone-side choices and the camera preferences read from it.
 */
public class Prefer {
    public String downloadVideo;
    public String previewVideo;
    public String dvName;
    /**
     * ModifyWifiActivity shows this as the current name and overwrites it after a successful
     * change.
     */
    public String wifiSSID;
    public String wifiChannel;
    public int screenBrightness;
    public boolean audioCodec;
    public boolean keyTone;
    public boolean backRec;
    public boolean flipstate;
    public boolean ldcstate;
    public boolean osdstate;
    public boolean bootSound;
    public boolean previewPip;
    public boolean wdrstate;
    public boolean soundPrompt;
}
