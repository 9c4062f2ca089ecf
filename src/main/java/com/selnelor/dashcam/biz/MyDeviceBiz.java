/*
 * Keeps the list of known cameras as Gson JSON in SharedPreferences, picks the current one, and
 * drives the shared GlobalData.CAMERA_DEVICE. Most public methods only post EventBus events, and
 * the ASYNC @Subscribe handlers make the blocking device calls on background threads. The
 * constructor must run before init, because it registers the handlers that receive init's first
 * StartTimerProc. From then on, that event reposts itself every three seconds, and while
 * connectCheckCycle is true each pass checks the link and registers the client again when needed.
 * addDeviceProc and delDeviceProc change CAMERA_DEVICE.
 */
package com.selnelor.dashcam.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.control.Setting;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.activitys.eventmsg.ConnectOk;
import com.selnelor.dashcam.activitys.eventmsg.StartGetFiles;
import com.selnelor.dashcam.activitys.eventmsg.StartOrStopRecord;
import com.selnelor.dashcam.activitys.eventmsg.StartTimerProc;
import com.selnelor.dashcam.activitys.eventmsg.StartUnRegister;
import com.selnelor.dashcam.activitys.eventmsg.StartUpdateSettingData;
import com.selnelor.dashcam.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyDeviceBiz {
    String TAG = "MyDeviceBiz";
    List<DeviceViewModel> devices = new ArrayList<>();
    DeviceViewModel curDeviceViewModel;
    Context mContext;
    SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    public MyDeviceBiz(Context context) {
        mContext = context;
        // Private preferences file; the editor is kept and reused by saveNoticeList.
        sharedPreferences = mContext.getSharedPreferences("devices", Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
        // Replaced by the saved list, or by an empty list when nothing is saved or the JSON fails
        // to parse.
        devices = getNoticeList();
        // This registration lets the @Subscribe methods below receive events posted by init and
        // the public methods.
        EventBus.getDefault().register(this);
    }
    public void init(){
        if(devices.size() > 0){
            setCurDevFromIp(devices.get(0).getDevUrl());
        }
        EventBus.getDefault().post(new StartTimerProc());
    }

    /**
     * Only raises the flag; the next timer pass, within about three seconds, begins checking.
     */
    public void startConnect() {
        connectCheckCycle = true;
    }
    /**
     * Linear search by exact address; returns null when none matches.
     */
    public DeviceViewModel getDevFromIp(String devUrl){
        for(int i=0;i<devices.size();i++){
            if(devices.get(i).getDevUrl().equals(devUrl)){
                return devices.get(i);
            }
        }
        return null;
    }
    /**
     * Falls back to the first device, so at least one device must exist when none is current.
     */
    public DeviceViewModel getCurDev(){
        if (curDeviceViewModel == null) {
            curDeviceViewModel = devices.get(0);
        }
        return curDeviceViewModel;
    }
    public void setCurDevFromIp(String devUrl){
        // Becomes null when no device has that address.
        curDeviceViewModel = getDevFromIp(devUrl);
    }
    public boolean addNewWifiDeviceProc() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        String ipAddress = Formatter.formatIpAddress(ip);
        String prefix = ipAddress.substring(0, ipAddress.lastIndexOf('.'));
        String deviceIp = prefix + ".1";

        return addDeviceProc(new DeviceViewModel(1L, deviceIp, true, null, null, ipAddress, null));
    }

    /**
     * A duplicate address returns false and changes nothing. Only the first device added becomes
     * CAMERA_DEVICE and DEFAULTE_IP; later ones are just stored. The whole list is saved after
     * each add.
     */
    public boolean addDeviceProc(DeviceViewModel newDevice){
        if (getDevFromIp(newDevice.getDevUrl()) != null) {
            Log.e(TAG,"boolean addDeviceProc 已经了加同的设备了");
            return false;
        }
        if(devices.size() <= 0){
            updateCurrentCamDev(newDevice.getCamDev());
            GlobalData.DEFAULTE_IP = newDevice.getDevUrl();
        }
        devices.add(newDevice);
        saveNoticeList(devices);
        return true;
    }
    public void delDeviceProc(DeviceViewModel device){
        // 判断是不是删除自己
        devices.remove(device);
        // CAMERA_DEVICE moves only when the removed address equals the current camera's IP: to the
        // first remaining device, or to null when the list is now empty.
        if (GlobalData.CAMERA_DEVICE != null && device.getDevUrl().equals(GlobalData.CAMERA_DEVICE.getIp())) {
            // 删除的是自己当前的这个.
            if (devices.size() > 0) {
                updateCurrentCamDev(devices.get(0).getCamDev());
            } else {
                updateCurrentCamDev(null);
            }
        }
        saveNoticeList(devices);
    }
    public void saveNoticeList(List<DeviceViewModel> devices) {
        Gson gson = new Gson();
        String json = gson.toJson(devices);
        // commit writes at once; getNoticeList reads the same key back.
        editor.putString("notice_item", json).commit();
    }

    /**
     * Any parse exception is printed, and the empty list is returned.
     */
    private List<DeviceViewModel> getNoticeList() {//从缓存中查询消息
        List<DeviceViewModel> list = new ArrayList<>();
        try {
            String json = sharedPreferences.getString("notice_item", "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                list = gson.fromJson(json, new TypeToken<ArrayList<DeviceViewModel>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<DeviceViewModel> getDevices() {
        // Returns the held list itself, so changes by callers are seen here and saved on the next
        // save.
        return devices;
    }


    /**
     * Registers only when the client is not yet registered; a non-zero return marks failure and
     * zero marks success. It is also called directly from onStartTimerProc and then runs on that
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConnectOk(ConnectOk connectOk) {
        if (!GlobalData.CAMERA_DEVICE.IsRegisterOk()) {
            if (Setting.registerClient(getIp(), getClientIp()) != 0) {
                Log.e(TAG, "注册失败了");
                GlobalData.CAMERA_DEVICE.setRegisterState(false);
            }else {
                Log.e(TAG, "注册成功了");
                GlobalData.CAMERA_DEVICE.setRegisterState(true);
            }
        }
    }

    /**
     * Shares this instance's lock with getIp and getClientIp.
     */
    synchronized void updateCurrentCamDev(CameraDevice camDev) {
        GlobalData.CAMERA_DEVICE = camDev;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnRegisterAsync(StartUnRegister startUnRegister) {
        if (GlobalData.CAMERA_DEVICE != null) {
            GlobalData.CAMERA_DEVICE.unregisterClient();
        }
    }

    class UpdateStateTask extends TimerTask {
        @Override
        public void run() {
            GlobalData.CAMERA_DEVICE.getBatteryInfo();
            GlobalData.CAMERA_DEVICE.getSdCardInfoSync();

            Common.WorkState workState = new Common.WorkState();
            GlobalData.CAMERA_DEVICE.getWorkStateSync(workState);

            // emrrecord wins over running: with both "true" the state is STATEMNG_EMR_BEGIN;
            // anything other than "true" in both gives WORK_STATE_IDLE.
            if ("true".equals(workState.emrrecord)) {
                GlobalData.CAMERA_DEVICE.setWorkState("STATEMNG_EMR_BEGIN");
            } else if ("true".equals(workState.running)) {
                GlobalData.CAMERA_DEVICE.setWorkState("STATEMNG_START");
            } else {
                GlobalData.CAMERA_DEVICE.setWorkState("WORK_STATE_IDLE");
            }
        }
    }

    /**
     * Any exception, including a null CAMERA_DEVICE, yields an empty string, which callers test
     * with TextUtils.isEmpty.
     */
    synchronized String getIp() {
        try {
            return GlobalData.CAMERA_DEVICE.getIp();
        } catch (Exception e) {

        }
        return "";
    }

    synchronized String getClientIp() {
        try {
            return GlobalData.CAMERA_DEVICE.getClientIP();
        } catch (Exception e) {

        }
        return "";
    }
    /**
     * volatile because the UI thread writes it while EventBus background threads read it.
     */
    volatile boolean connectCheckCycle = false;
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStartTimerProc(StartTimerProc startTimerProc) {
        String ip = getIp();
        String clientIP = getClientIp();
        // Without both addresses the check is skipped, but the loop still reschedules, so it keeps
        // polling until a camera is set.
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(clientIP)) {
            Log.e(TAG, "TextUtils.isEmpty(ip) || TextUtils.isEmpty(clientIP) ip:" + ip + ";clientIP:" + clientIP);
            // The main looper is used because this code runs on an EventBus pool thread; the
            // reposted event is handled on a background thread again.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new StartTimerProc());
                }
            }, 3000);
            return;
        }
        if (connectCheckCycle) {
            int err = Setting.setCheckConnect(ip, clientIP);
            LogHelper.d(TAG, "(timer start)");
            // Only -2222 is treated as a failed check and leads to registering again; any other
            // value goes to onConnectOk, which registers only if not yet registered.
            if (err == -2222) {
                //连接失败了
                Log.e(TAG, "连接失败了");
                if (Setting.registerClient(ip, clientIP) != 0) {
                    Log.e(TAG, "2注册失败了");
                }
            } else {
                onConnectOk(new ConnectOk());
            }
        }

        // Reschedules every time, so one StartTimerProc keeps the loop alive for this object's
        // lifetime; posting another would start a second loop in parallel.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new StartTimerProc());
            }
        }, 3000);
    }

    public void stopRecord() {
        EventBus.getDefault().post(new StartOrStopRecord(false));
    }

    /**
     * The second flag asks for a StartGetFiles event once the stop command has been sent.
     */
    public void stopRecordAndGetFiles() {
        EventBus.getDefault().post(new StartOrStopRecord(false, true));
    }

    public void startRecord() {
        EventBus.getDefault().post(new StartOrStopRecord(true));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStartOrStopRecordAsync(StartOrStopRecord event) {
        Common.Result result = null;
        // The start path sends "start" with no null check and leaves result null, so nothing is
        // logged for it.
        if (event.startRecord) {
            GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("start");
        } else {
            if (GlobalData.CAMERA_DEVICE == null)
                return;
            Common.WorkState workState = new Common.WorkState();
            GlobalData.CAMERA_DEVICE.getWorkStateSync(workState);

            // Uses the state string stored on the device after getWorkStateSync: emergency
            // recording is left running, STATEMNG_START or WORK_STATE_IDLE sends "stop", and any
            // other value, null included, sends "start".
            String state = GlobalData.CAMERA_DEVICE.getWorkState();
            Log.i(TAG,"workState retStr:" + state);

            if ("STATEMNG_EMR_BEGIN".equals(state)) {
                return;
            }
            if ("STATEMNG_START".equals(state)
                    || "WORK_STATE_IDLE".equals(state)) {
                result = GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("stop");
                if(event.getfiles){
                    EventBus.getDefault().post(new StartGetFiles());
                }
            } else {
                result = GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("start");
            }
        }


        // Null on the start path, so only a command from the stop branch is logged.
        if (result == null)
            return;
        LogHelper.d(TAG, "RecordCommandStartOrStop onStart = " + result.returnCode);
    }

    public void stopHeadBeta() {
        // Pauses the connection check only; the timer loop keeps running.
        connectCheckCycle = false;
    }

    public void startHeadBeta() {
        connectCheckCycle = true;
    }

    /**
     * The unregister runs later on a background thread, while the flag and the register state are
     * cleared now. A later start must set connectCheckCycle again, and the cleared state makes
     * onConnectOk register anew.
     */
    public void disConnect() {
        EventBus.getDefault().post(new StartUnRegister());
        connectCheckCycle = false;
        if (GlobalData.CAMERA_DEVICE != null)
            GlobalData.CAMERA_DEVICE.setRegisterState(false);
    }

    public void startSyncSettingData() {
        EventBus.getDefault().post(new StartUpdateSettingData());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStartUpdateSettingData(StartUpdateSettingData event) {
        // Refreshes the SD card, device attributes and remote preferences, then sets the work
        // state by the same rule as UpdateStateTask.
        GlobalData.CAMERA_DEVICE.getSdCardInfoSync();
        GlobalData.CAMERA_DEVICE.getDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr);

        GlobalData.CAMERA_DEVICE.loadRemotePreferences();
        Common.WorkState workState = new Common.WorkState();
        GlobalData.CAMERA_DEVICE.getWorkStateSync(workState);

        if ("true".equals(workState.emrrecord)) {
            GlobalData.CAMERA_DEVICE.setWorkState("STATEMNG_EMR_BEGIN");
        } else if ("true".equals(workState.running)) {
            GlobalData.CAMERA_DEVICE.setWorkState("STATEMNG_START");
        } else {
            GlobalData.CAMERA_DEVICE.setWorkState("WORK_STATE_IDLE");
        }
    }
}
