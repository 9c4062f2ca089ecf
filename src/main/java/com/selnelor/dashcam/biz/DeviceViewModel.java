/*
 * Holds one saved camera's address, name, state text and online flag. It lazily builds a
 * CameraDevice for that address and hands view clicks to an IVMClickEvent together with its index.
 * MyDeviceBiz stores lists of these through Gson.
 */
package com.selnelor.dashcam.biz;

import android.util.Log;
import android.view.View;

import com.selnelor.cameralib.control.CameraDevice;

public class DeviceViewModel {
    long mIndex;
    static String TAG = DeviceViewModel.class.getSimpleName();
    String devUrl;
    String devName;
    String devState;
    boolean isOnline;
    private int imageId;
    CameraDevice camDev;
    IVMClickEvent mEvent;
    String clientIP;

    public DeviceViewModel(long index, String devUrl, boolean isOnline, String devState, String devName, String clientIP, IVMClickEvent event) {
        this.mIndex = index;
        this.devUrl = devUrl;
        this.isOnline = isOnline;
        this.devState = devState;
        this.devName = devName;
        this.clientIP = clientIP;
        this.mEvent = event;
    }

    public String getClientIP() {
        return clientIP;
    }

    /**
     * The device is built once, on first call, from devUrl and the client IP; a later setDevUrl
     * does not rebuild it.
     */
    public CameraDevice getCamDev() {
        if (camDev == null) {
            camDev = new CameraDevice(devUrl);
            camDev.setIP(getDevUrl());
            camDev.setClientIP(getClientIP());
        }
        return camDev;
    }

    public String getRtspUrl() {
        return "rtsp://" + devUrl + ":554/livestream/1";
    }

    public String getDevUrl() {
        return devUrl;
    }

    public void setDevUrl(String devUrl) {
        this.devUrl = devUrl;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDevState() {
        return devState;
    }

    public void setDevState(String devState) {
        this.devState = devState;
    }

    public boolean getDevOnline() {
        return isOnline;
    }

    /**
     * This overload sets the online flag, not the state text.
     */
    public void setDevState(boolean devOnline) {
        this.isOnline = devOnline;
    }

    /**
     * Without a listener it only logs; the view id lets one listener tell the clicked buttons
     * apart.
     */
    public void click(View view) {
        Log.d(TAG, "ViewModelMusic click:" + devUrl);
        if (mEvent != null) {
            mEvent.onVmClick(mIndex, this, view.getId());
        }
    }
}
