/*
 * Drives the home screen that connects the phone to a dash-cam's Wi-Fi hotspot and also offers
 * settings, local media browsing and in-app updates. A connect tap goes to a background
 * HandlerThread (`workHandler`). That thread either opens the preview at once, when the phone is
 * already on a matching network, or enables Wi-Fi, scans, picks the camera hotspot with the
 * strongest signal and asks `WifiAutoConnectManager` to join it. Success is detected by
 * `ScanResultReceiver`, which matches the joined SSID against `connectingSSID` while `bConnecting`
 * is set. Success, timeout and authentication failure all report back through `mainHandler`
 * (button state) and `handler` (preview launch, toasts). At start-up the activity also requests
 * runtime permissions and fetches a JSON update manifest, which can lead to a downloaded APK being
 * checked against the installed app's signatures before it is installed.
 */
package com.selnelor.dashcam.activitys;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.ui.WifiAutoConnectManager;
import com.selnelor.cameralib.ui.dialog.ProgressDialog;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.setting.PhonePreferActivity;
import com.selnelor.dashcam.application.DashCamApp;
import com.selnelor.dashcam.server.UpdateService;
import com.selnelor.dashcam.utils.LogHelper;
import com.selnelor.dashcam.utils.NetworkUtil;
import com.selnelor.dashcam.utils.OkHttpManager;
import com.selnelor.dashcam.utils.SharedPreferencesUtils;
import com.selnelor.dashcam.utils.StateTag;
import com.selnelor.dashcam.utils.Tool;
import com.selnelor.dashcam.utils.WifiOpenHelper;
import com.selnelor.dashcam.widget.AppUpdateDialog;
import com.selnelor.dashcam.widget.CircularProgressButton;
import com.selnelor.dashcam.widget.IOSAlertDialog;
import com.selnelor.dashcam.widget.ProLoadingDialog;
import com.selnelor.dashcam.widget.WifiConnectDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManageActivity extends Activity implements View.OnClickListener {

    /**
     * Resolved once, when the class loads, from the external storage root; the update flow builds
     * `FILE_NAME` as this directory plus the app name plus ".apk".
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/DVRCam/update/";
    public static final int MSG_CONNECT_TIMEOUT = 5001;
    private ImageView connect_iv;
    private CircularProgressButton connect_bt;
    private ImageView bt_localImage;
    private ImageView bt_localVideo;
    private View imgSetting;
    public static final int MSG_SCAN_WIFI = 5000;
    /**
     * Set in `onCreate` and used as the Context for `isWifiConnect` and toasts raised from the
     * worker thread; it keeps pointing at the last created instance.
     */
    public static DeviceManageActivity _instance;
    private HandlerThread wThread;
    private WifiManager wifiManager;
    private WifiAutoConnectManager wac;

    /**
     * True only while a connection attempt is waiting for confirmation. It is set by a
     * `connect_bt` tap or by the `wac` callback. It is cleared by `onStart`, `onPause`, a detected
     * success, an authentication error or the `MSG_CONNECT_TIMEOUT` handler, so only one of
     * success or timeout acts on a given attempt.
     */
    private boolean bConnecting = false;
    /**
     * Filled by `connectCvrWifi` with the hotspot being joined; the receiver compares it with the
     * unquoted SSID of the current network, and an empty value never matches because of the
     * explicit `""` check there.
     */
    private String connectingSSID = "";
    private String connectingKey = "";
    private String waitforToConnectSSID = "";
    private String waitforToConnectKey = "";

    private List<ScanResult> wifiScanList;
    private String ssid = "";

    /**
     * Holds 2 after `onStart` and 1 after `onResume`; the Wi-Fi timeout case shows its settings
     * dialog only when the value is 1.
     */
    public int ACTIVITY_STATE;
    private ScanResultReceiver scanResultReceiver;

    private HiWifiManager mHiWifiManager;


    private static final String TAG = "DeviceManageActivity";


    /**
     * Guards the check-and-clear of `bConnecting` that is shared by the success path in the
     * receiver and the `MSG_CONNECT_TIMEOUT` case, so once one of them clears the flag the other
     * returns early.
     */
    public static final Object mConnectLock = new Object();

    private ImageView iv_help;

    private ProgressDialog mProgressdlg;
    /**
     * Progress values fed to `connect_bt`: 0 is the idle state every click handler requires, 50
     * marks loading, 100 success and -1 failure; `mainHandler` treats 100 and -1 as terminal and
     * returns the button to 0.
     */
    private final int BUTTON_STATE_NROMAL = 0;
    private final int BUTTON_STATE_LOADING = 50;
    private final int BUTTON_STATE_SUCCEED = 100;
    private final int BUTTON_STATE_DEFEAT = -1;
    private WifiOpenHelper mWifiOpenHelper;
    private String chooseSSID = "";


    /**
     * Main-thread handler that owns the connect button's look. `CHANGE_CONNECT_BUTTON` carries the
     * new progress in `arg1`, while the two visibility messages swap `connect_iv` and
     * `connect_bt`, which the layout shows one at a time.
     */
    private Handler mainHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case CHANGE_CONNECT_BUTTON:
                    connect_bt.setProgress(msg.arg1);
                    // A terminal state schedules a follow-up to 0 after 2000 ms; for example, a
                    // timeout posts -1, the button shows failure, and two seconds later it is idle
                    // again and accepts taps.
                    if (msg.arg1 == BUTTON_STATE_SUCCEED || msg.arg1 == BUTTON_STATE_DEFEAT) {
                        Message message = obtainMessage();
                        message.what = CHANGE_CONNECT_BUTTON;
                        message.arg1 = BUTTON_STATE_NROMAL;
                        sendMessageDelayed(message, 2000);
                    }
                    break;
                case CHANGE_CLICK_CONNECTTING:
                    connect_iv.setVisibility(View.VISIBLE);
                    connect_bt.setVisibility(View.GONE);
                    break;
                case CHANGE_SUCCESS_CONNECTTING:
                    connect_bt.setVisibility(View.VISIBLE);
                    connect_iv.setVisibility(View.GONE);
                    break;
                case 0:
                    if (connect_bt.getProgress() == 0){
                        Log.e("--<>--", "connect_bt.getProgress() == 0");
                        connect_bt.setProgress(BUTTON_STATE_LOADING);
                        sendEmptyMessageDelayed(0,1000);
                    }else if (connect_bt.getProgress() == BUTTON_STATE_SUCCEED || connect_bt.getProgress() == -1){
                        Log.e("--<>--", "connect_bt.getProgress() == 100");
                        connect_bt.setProgress(0);
                    } else {
                        if (Math.random() > 0.5){
                            connect_bt.setProgress(BUTTON_STATE_SUCCEED);
                            workHandler.sendEmptyMessageDelayed(0,1000);
                            sendEmptyMessageDelayed(0,1250);
                            Log.e("--<>--", "Math.random() > 0.5");
                        } else {
                            connect_bt.setProgress(-1);
                            sendEmptyMessageDelayed(0,1250);
                            Log.e("--<>--", "Math.random() < 0.5");
                        }
                    }

                    break;

            }
        }
    };
    private static final int CHANGE_CONNECT_BUTTON = 0x01;
    private static final int CHANGE_IS_CONNECTTING = 0x02;
    private static final int CHANGE_CLICK_CONNECTTING = 0x03;
    private static final int CHANGE_SUCCESS_CONNECTTING = 0x04;
    private AppUpdateDialog updateDialog;
    private ProLoadingDialog proLoadingDialog;

    /**
     * Builds the screen, then starts the permission check and update check. It creates the worker
     * thread before any click can post to `workHandler`, and creates the helpers that wrap
     * `WifiManager`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_manage);
        LogHelper.e(TAG,"=============onCreate=============");
        _instance = this;

        initView();
        checkPermission();
        checkUpdate();
        initThreadHandler();
        mWifiOpenHelper = new WifiOpenHelper(this);
        updateDialog = new AppUpdateDialog(this);
        proLoadingDialog = new ProLoadingDialog(this);
        mHiWifiManager = new HiWifiManager(this, true);


        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wac = new WifiAutoConnectManager(wifiManager);
        // `WifiAutoConnectManager` signals through this handler. Each signal marks the attempt as
        // in progress and restarts the worker's 15 s timeout (message 569), replacing any 18 s
        // timeout armed by `connectWifi`.
        wac.mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogHelper.e("--<>--", "---------连接记录仪成功---------");
                bConnecting = true;
                //重新开始连接超时计时
                workHandler.removeMessages(569);
                workHandler.sendEmptyMessageDelayed(569,15000);
            }
        };
    }

    /**
     * Looks up the views and routes all their clicks to `onClick`; the screen starts with the
     * connect image shown and the progress button hidden.
     */
    private void initView() {
        imgSetting = findViewById(R.id.ibsetting);
        connect_iv = (ImageView) findViewById(R.id.connect_iv);
        connect_bt = (CircularProgressButton) findViewById(R.id.connect_bt);

        connect_iv.setVisibility(View.VISIBLE);
        connect_bt.setVisibility(View.GONE);
        // With indeterminate mode on, the loading value 50 shows as a spinner rather than as a
        // partly filled bar.
        connect_bt.setIndeterminateProgressMode(true);

        iv_help = (ImageView) findViewById(R.id.iv_help);
        bt_localImage = (ImageView) findViewById(R.id.bt_localImage);
        bt_localVideo = (ImageView) findViewById(R.id.bt_localVideo);
        //Listener
        imgSetting.setOnClickListener(this);
        connect_iv.setOnClickListener(this);
        connect_bt.setOnClickListener(this);
        iv_help.setOnClickListener(this);
        bt_localImage.setOnClickListener(this);
        bt_localVideo.setOnClickListener(this);
    }


    /**
     * Dispatches taps: settings, help dialog and the two local-media entries start screens, while
     * both connect views start the worker's connect sequence.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {


            case R.id.ibsetting:
                intent = new Intent(this, PhonePreferActivity.class);
                startActivity(intent);
                break;

            //点击连接
            case R.id.connect_bt:
                // Any non-zero progress means an attempt or its 2 s terminal display is still
                // running, so repeated taps are ignored until the button returns to 0.
                if (connect_bt.getProgress() != 0){
                    return;
                }
                Message message = Message.obtain();
                message.what = CHANGE_CONNECT_BUTTON;
                message.arg1 = BUTTON_STATE_LOADING;
                mainHandler.sendMessage(message);
                mainHandler.sendEmptyMessage(CHANGE_IS_CONNECTTING);
                // The worker message 257 starts the connect flow off the main thread. The 15 s
                // `MSG_CONNECT_TIMEOUT` on the main `handler` is armed only on this path; the
                // `connect_iv` path relies on the worker's 569 timeout instead.
                workHandler.sendEmptyMessage(257);
                bConnecting = true;
                handler.removeMessages(MSG_CONNECT_TIMEOUT);
                handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT,15000);
                break;

                //点击连接
            case R.id.connect_iv:
                // Tapping the image first swaps in the progress button, then applies the same
                // idle-state guard as the button before posting message 257.
                LogHelper.e(TAG,"Click Connect.");
                connect_bt.setVisibility(View.VISIBLE);
                connect_iv.setVisibility(View.GONE);
                if (connect_bt.getProgress() != 0){
                    LogHelper.e(TAG,"============return===========");
                    return;
                }
                Message message1 = Message.obtain();
                message1.what = CHANGE_CONNECT_BUTTON;
                message1.arg1 = BUTTON_STATE_LOADING;
                mainHandler.sendMessage(message1);
                mainHandler.sendEmptyMessage(CHANGE_IS_CONNECTTING);
                workHandler.sendEmptyMessage(257);
                break;


            //帮助
            case R.id.iv_help:
                new WifiConnectDialog(this).builder().show();
                break;

            //本地图片
            case R.id.bt_localImage:
                intent = new Intent(this, LocalPhotoAlbumActivity2.class);
                intent.putExtra("filebrowserType", 1);
                intent.putExtra("showType", 2);
                startActivity(intent);
                break;

            //本地视频
            case R.id.bt_localVideo:
                intent = new Intent(this, LocalPhotoAlbumActivity2.class);
                intent.putExtra("filebrowserType", 1);
                intent.putExtra("showType", 1);
                startActivity(intent);
                break;
        }
    }

    private WorkerHandler workHandler;

    //后台工作线程
    private void initThreadHandler() {
        // The worker's looper lives until `onDestroy` quits it; `connectWifi` sleeps on this
        // thread, so the UI stays responsive during scans.
        wThread = new HandlerThread("WorkerThread");
        wThread.start();
        workHandler = new WorkerHandler(wThread.getLooper());
    }

    /**
     * Counts calls to `checkPermission`, so only the first call asks the system directly and later
     * calls explain the refusal first.
     */
    private int times = 0;//获取权限次数

    private final int REQUEST_PHONE_PERMISSIONS = 0;//获取权限请求码

    private long lastBackPressedTime = 0;


    /**
     * Collects the runtime permissions that are not yet granted (only on API 23 and up) and
     * requests them. `onRequestPermissionsResult` calls this method again, so the cycle repeats
     * until every listed permission is granted or the user cancels the explanation dialog, which
     * finishes the activity.
     */
    private void checkPermission() {
        times++;
        final List<String> permissionsList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission.ACCESS_NETWORK_STATE);
            }
            if (checkSelfPermission(permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission.READ_PHONE_STATE);
            }
            if (checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission.READ_EXTERNAL_STORAGE);

            }
            if (checkSelfPermission(permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission.CHANGE_WIFI_STATE);
            }
            if (checkSelfPermission(permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission.CHANGE_NETWORK_STATE);
            }

            if (checkSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission.ACCESS_COARSE_LOCATION);
            }
            if (permissionsList.size() != 0) {
                // On the first pass `times` is 1 and the system prompt appears at once; on the
                // second and later passes a dialog explains the need, then either re-requests or
                // closes the screen.
                if (times == 1) {
                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_PHONE_PERMISSIONS);
                } else {
                    new AlertDialog.Builder(this).setCancelable(true)
                            .setTitle("提示").setMessage("获取不到授权，APP将无法正常使用，请允许APP获取权限！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_PHONE_PERMISSIONS);
                                    }
                                }
                            }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeviceManageActivity.this.finish();
                        }
                    }).show();

                }

            }
        }

    }


    /**
     * Each return to the foreground drops any half-finished attempt: it clears the flag and
     * target, and resets the button to idle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ACTIVITY_STATE = 2;
        LogHelper.e(TAG,"==========onStart=========");
        bConnecting = false;
        closeWaitDialog();
        connectingSSID = "";
        connectingKey = "";
    }

    /**
     * Registers a fresh receiver on every resume; `onPause` unregisters it and nulls the field, so
     * exactly one registration is live while resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ACTIVITY_STATE = 1;
        LogHelper.e(TAG,"==========onResume===========");

        // Initialize our receiver.
        scanResultReceiver = new ScanResultReceiver();

        // Filters on scanning for wifi.
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // These two strings are the values of `SUPPLICANT_STATE_CHANGED_ACTION` and
        // `NETWORK_STATE_CHANGED_ACTION`, which the receiver compares against.
        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");

        registerReceiver(scanResultReceiver, filter);
    }

    /**
     * Stops listening and cancels every pending `handler` message, including the connect timeout,
     * the delayed preview launch and the repeating scan, so none of them fires while the screen is
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.e(TAG,"==========onPause===========");
        if (scanResultReceiver != null) {
            unregisterReceiver(scanResultReceiver);
            scanResultReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
        bConnecting = false;
        closeWaitDialog();
    }


    /**
     * Watches Wi-Fi broadcasts to finish or fail a connection attempt, and keeps `wifiScanList` up
     * to date.
     */
    class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            LogHelper.d(TAG, "ScanResultReceiver action = " + action + ", bConnecting = " + bConnecting);

            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)

                    || action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                // Scan-result broadcasts carry no network info extra, so for them this is null and
                // only the scan list below is refreshed.
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (networkInfo != null) {
                    NetworkInfo.DetailedState detailState = networkInfo.getDetailedState();
                    if (NetworkInfo.DetailedState.CONNECTED == detailState
                            || NetworkInfo.DetailedState.OBTAINING_IPADDR == detailState) {

                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        int intIp = wifiInfo.getIpAddress();//获得ip
                        LogHelper.e(TAG,"收到广播wifi已连接 --->"+wifiMgr.getConnectionInfo().getSSID());
                        LogHelper.e("--<>--","收到广播wifi已连接 --->"+wifiMgr.getConnectionInfo().getSSID()+";bConnecting = "+bConnecting);
                        LogHelper.e(TAG,"ipAddress = " + intIp);

                        LogHelper.e("--<>--", "0000000000000");
                        LogHelper.e("--<>--", "connectingSSID=" + connectingSSID+";ipAddress="+intIp);
                        // Success needs a target, a non-zero IPv4 address and the current SSID
                        // with its surrounding quotes stripped equal to `connectingSSID`; an
                        // address of 0 means DHCP has not finished, so the check waits for a later
                        // broadcast.
                        if (!"".equals(connectingSSID) && intIp != 0
                                && wifiInfo.getSSID().replace("\"", "").equals(connectingSSID)) {
                            LogHelper.e("--<>--", "1111111111111111");
                            // Checking and clearing `bConnecting` under the lock makes this the
                            // only completion of the attempt. A later timeout finds the flag false
                            // and does nothing, and a success that arrives after a timeout returns
                            // at the flag check.
                            synchronized (mConnectLock) {
                                if (!bConnecting) {
                                    LogHelper.e("--<>--", "2222222222222222");
                                    return;
                                }
                                LogHelper.e("--<>--", "333333333333333333");
                                handler.removeMessages(MSG_CONNECT_TIMEOUT);
                                bConnecting = false;
                                DashCamApp.myApplication.getMyBiz().addNewWifiDeviceProc();
                                // `guessDeviceIP` needs the now-assigned phone address; the
                                // preview then opens through `handler` message 3 after 1 s, which
                                // leaves time for the button to show success first.
                                guessDeviceIP();
                                LogHelper.e("--<>--", "4444444444444444");
                                mainHandler.removeMessages(0);
                                connect_bt.setProgress(BUTTON_STATE_SUCCEED);
                                handler.sendEmptyMessageDelayed(3,1000);
                                workHandler.removeMessages(569);
                                LogHelper.e("--<>--", "555555555555555");
                            }
                        }

                    } else if (NetworkInfo.DetailedState.DISCONNECTED == detailState && !wifiMgr.isWifiEnabled()) {
                        // If Wi-Fi was switched off, as opposed to merely disconnected, it is
                        // turned back on so the connect flow can continue.
                        wifiMgr.setWifiEnabled(true);
                    }

                    LogHelper.d(TAG, "detailState = " + detailState + ", connectingSSID = "
                            + connectingSSID);
                }

                wifiScanList = wifiMgr.getScanResults();

            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // -1 is returned when the extra is absent, so only a broadcast that carries
                // `ERROR_AUTHENTICATING` during an active attempt counts as a failed join.
                int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                LogHelper.d(TAG, "errorCode = " + errorCode);

                if (errorCode == WifiManager.ERROR_AUTHENTICATING && bConnecting) {
                        handler.removeMessages(MSG_CONNECT_TIMEOUT);
                        Log.e("--<>--", "========bConnecting set false=======");
                        bConnecting = false;
                        closeWaitDialog();
                        workHandler.removeMessages(569);
                        // The worker's timeout (569) is fired at once instead of waiting, so a
                        // wrong password gives the failure button and settings dialog right away.
                        workHandler.sendEmptyMessage(569);
                }
            }
        }
    }

    /**
     * Runs the connect state machine on `wThread`. 257 decides between reusing the current network
     * and scanning. 581 polls every second until Wi-Fi is enabled and then starts 582, which scans
     * and joins. 569 is the shared failure path, and 578 polls connectivity.
     */
    class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                //连接记录仪
                case 257:
                    Log.e("--<>--","------------CONNECT_CAMERA-----------------");
                    Tool.write_log("------------CONNECT_CAMERA-----------------");
                    Log.e("--<>--","-StateTag.password-"+(TextUtils.isEmpty(StateTag.password) ? "" : "******"));
                    Tool.write_log("-StateTag.password-"+(TextUtils.isEmpty(StateTag.password) ? "" : "******"));
                    // `isWifiConnect` also reports true for mobile data; in that case the SSID
                    // test below fails and the code falls through to `openwifi`.
                    if (isWifiConnect(_instance)) {//wifi已连接
                        Log.e("--<>--","-isWifiConnect-"+isWifiConnect(_instance));
                        Tool.write_log("-isWifiConnect-"+isWifiConnect(_instance));

                        WifiInfo currentInfo = wifiManager.getConnectionInfo();
                        NetworkInfo.DetailedState detailState = WifiInfo.getDetailedStateOf(currentInfo.getSupplicantState());

                        LogHelper.e("--<>--", "currentInfo ssid :" + currentInfo.getSSID() + ", connectingSSID :" + connectingSSID);

                        LogHelper.e("--<>--", "detailState = " + detailState.toString() + ", currentInfo.getIpAddress() =" + currentInfo.getIpAddress());

                        // Reuse needs the current SSID, unquoted, to start with `StateTag.ssid`, a
                        // CONNECTED or OBTAINING_IPADDR supplicant state and a non-zero address;
                        // otherwise the phone is on some other network and a scan follows.
                        if (currentInfo != null && currentInfo.getSSID() != null &&
                                currentInfo.getSSID().replace("\"", "").startsWith(StateTag.ssid)
                                && (detailState == NetworkInfo.DetailedState.CONNECTED
                                || detailState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                                && currentInfo.getIpAddress() != 0) {

                            LogHelper.e("--<>--", "already connected to CameraDevice:" + currentInfo.getSSID());
                            // The camera address is derived before the device is registered and
                            // its name recorded, so `GlobalData.CAMERA_DEVICE` is the fresh object
                            // when `prefer.dvName` is set.
                            guessDeviceIP();
                            DashCamApp.myApplication.getMyBiz().addNewWifiDeviceProc();
                            GlobalData.CAMERA_DEVICE.prefer.dvName = currentInfo.getSSID();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainHandler.removeMessages(0);
                                    connect_bt.setProgress(0);
                                    connect_iv.setVisibility(View.VISIBLE);
                                    connect_bt.setVisibility(View.GONE);
                                }
                            });
                            workHandler.removeMessages(569);
                            Intent intent = new Intent(DeviceManageActivity.this, PreviewMainActivity2.class);
                            startActivity(intent);
                        } else {
                            Log.e("--<>--","-containsCVR-false----------"+currentInfo.getSSID());
                            Tool.write_log("-containsCVR-false----------"+currentInfo.getSSID());
                            openwifi();
                        }
                    } else {//wifi未连接
                        openwifi();
                    }
                    break;

                //wifi连接超时
                case 569:
                    // Failure path for 569, reached after an 18 s or 15 s delay, or at once on an
                    // authentication error. It shows -1, which `mainHandler` returns to 0 after 2
                    // s, restores the image, cancels the other polls and, while resumed, offers
                    // the system Wi-Fi settings.
                    Log.i("--<>--","------连接超时了-----");
                    Log.i("--<>--","--WIFI_CONNETCT_TIMEOUT--");
                    Message message = Message.obtain();
                    message.what = CHANGE_CONNECT_BUTTON;
                    message.arg1 = BUTTON_STATE_DEFEAT;
                    mainHandler.sendMessage(message);
                    mainHandler.sendEmptyMessage(CHANGE_CLICK_CONNECTTING);
                    workHandler.removeMessages(569);
                    workHandler.removeMessages(578);

                    if(ACTIVITY_STATE == 1) {
                        new IOSAlertDialog(DeviceManageActivity.this).builder().setTitle(getString(R.string.my_dialog_title)).setMsg(getString(R.string.hint27))
                                .setPositiveButton(getString(R.string.my_dialog_go_setting), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent mIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                        startActivity(mIntent);
                                    }
                                }).show();
                    }
                    break;

                //检测wifi是否已连接
                case 578:
                    boolean IS_WIFI_CONNECT = isWifiConnect(_instance);
                    Log.i("--<>--","--IS_WIFI_CONNECT--"+IS_WIFI_CONNECT);
                    if (IS_WIFI_CONNECT) {//WIFI已连接，开始连接记录仪设备
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = wifiInfo.getSSID();
                        int networkId = wifiInfo.getNetworkId();

                        SharedPreferencesUtils.setParam(getApplicationContext(), "networkSSID", ssid);
                        SharedPreferencesUtils.setParam(getApplicationContext(), "networkID", networkId);
                        if (ssid.contains(chooseSSID)) {
                            workHandler.removeMessages(569);
                            workHandler.sendEmptyMessageDelayed(576, 3000);
                        } else {
                            Toast.makeText(DeviceManageActivity.this,
                                    R.string.hint21, Toast.LENGTH_SHORT).show();

                            int networkIds = wifiInfo.getNetworkId();
                            wifiManager.disableNetwork(networkIds);
                            wifiManager.disconnect();

                            Message msg1 = Message.obtain();
                            msg1.what = CHANGE_CONNECT_BUTTON;
                            msg1.arg1 = BUTTON_STATE_DEFEAT;
                            mainHandler.sendMessage(msg1);
                            mainHandler.sendEmptyMessage(CHANGE_CLICK_CONNECTTING);
                        }
                        workHandler.removeMessages(578);
                    } else {
                        workHandler.sendEmptyMessageDelayed(578, 1000);
                    }
                    break;

                //等待wifi打开
                case 581:
                    // Polls once a second until Wi-Fi reports enabled, then waits 3 s before
                    // scanning, so the radio has time to start.
                    workHandler.removeMessages(581);
                    if (wifiManager.isWifiEnabled()) {
                        Log.i("--<>--","-------CONNECT_WIFI-----");
                        workHandler.sendEmptyMessageDelayed(582, 3000);
                    } else {
                        workHandler.sendEmptyMessageDelayed(581, 1000);
                    }
                    break;

                //扫描并连接wifi
                case 582:
                    // `connectWifi` blocks this thread for about 3 s while the scan runs, which is
                    // why it is only called from the worker.
                    connectWifi();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Joins the hotspot `ssid` with `key`. It resets the camera to its default IP and records the
     * target for the receiver. If the phone is already on that exact SSID with an address, it
     * opens the preview directly; otherwise it passes the key to `handler` message 2, which calls
     * `wac.connect` on the main thread.
     */
    private void connectCvrWifi(String ssid, String key){
        LogHelper.e(TAG,"连接指定wifi："+ssid);
        GlobalData.CAMERA_DEVICE.setIP(GlobalData.CAMERA_DEVICE.getDefaultIP());
        connectingSSID = ssid;
        connectingKey = key;
        WifiInfo currentInfo = wifiManager.getConnectionInfo();
        NetworkInfo.DetailedState detailState = WifiInfo.getDetailedStateOf(currentInfo.getSupplicantState());

        LogHelper.e(TAG, "currentInfo ssid :" + currentInfo.getSSID() + ", connectingSSID :" + connectingSSID);

        LogHelper.e(TAG, "detailState = " + detailState.toString() + ", currentInfo.getIpAddress() =" + currentInfo.getIpAddress());

        // The test matches `ssid` exactly, unlike the prefix test in message 257, because the
        // target here is one specific hotspot picked from a scan.
        if (currentInfo != null && currentInfo.getSSID() != null &&
                currentInfo.getSSID().replace("\"", "").equals(ssid)
                && (detailState == NetworkInfo.DetailedState.CONNECTED
                || detailState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                && currentInfo.getIpAddress() != 0) {

            LogHelper.e(TAG, "already connected to CameraDevice:" + currentInfo.getSSID());
            guessDeviceIP();
            GlobalData.CAMERA_DEVICE.prefer.dvName = connectingSSID;
            workHandler.removeMessages(569);
            Intent intent = new Intent(this, PreviewMainActivity2.class);
            startActivity(intent);
        } else {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            // `arg1` of 2 is the only value case 2 acts on; `obj` carries the key, which case 2
            // also writes back into `connectingKey`.
            msg.arg1 = 2;
            msg.obj = connectingKey;
            handler.sendMessage(msg);
        }
    }

    private void saveKey() {
        if (mHiWifiManager != null && connectingSSID != null && connectingKey != null) {
            mHiWifiManager.saveDeviceInfo(connectingSSID, connectingKey);
        }
    }

    private void cleanKey() {
        if (mHiWifiManager != null && connectingSSID != null && connectingKey != null) {
            mHiWifiManager.removeDeviceInfo(connectingSSID);
        }
    }

    private void guessDeviceIP() {
        WifiManager wifiService = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiService.getConnectionInfo();
        String defaultIp = Formatter.formatIpAddress(wifiinfo.getIpAddress());
        String ip = defaultIp.substring(0, defaultIp.lastIndexOf('.')) + ".1";
        Log.e(TAG, "guessDeviceIP: 设备IP=="+ip);
        GlobalData.CAMERA_DEVICE = new CameraDevice(ip);
        GlobalData.CAMERA_DEVICE.ip = ip;
        GlobalData.DEFAULTE_IP = ip;
        GlobalData.CAMERA_DEVICE.clientIP = defaultIp;
    }

    //关闭等待连接界面
    private void closeWaitDialog()
    {
        // Posted rather than run directly because the receiver, the timeout handler and lifecycle
        // methods all call this; the view changes and the removal of `mainHandler` message 0 run
        // on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeMessages(0);
                connect_bt.setProgress(0);
                connect_iv.setVisibility(View.VISIBLE);
                connect_bt.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Back never leaves at once; the screen closes only when the confirm button in the dialog is
     * pressed.
     */
    @Override
    public void onBackPressed() {
        new IOSAlertDialog(this).builder().setTitle(getString(R.string.my_dialog_title))
                .setMsg(getString(R.string.hint25)).setPositiveButton(getString(R.string.sure), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setNegativeButton(getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeWaitDialog();
        // Quitting the looper drops any queued worker messages, such as pending polls or the 569
        // timeout, so they do not run after the activity is gone.
        wThread.quit();
    }

    /**
     * Installs the APK at `FILE_NAME` after a download completes. The loading dialog is dismissed
     * first on every path. A missing file stops here, and a file whose package or signatures
     * differ from the running app is deleted instead of installed.
     */
    private void instApp() {
        Log.e(TAG,"安装apk :" + FILE_NAME);
        File file = new File(FILE_NAME);
        proLoadingDialog.dismiss();
        if (!file.exists()) {
            Log.e(TAG,"安装apk 不存在");
            return;
        }
        if (!isSignedLikeInstalledApp(file)) {
            Log.e(TAG,"安装apk 签名不匹配");
            file.delete();
            return;
        }
        Log.e(TAG,"安装apk");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // From API 24 on, a plain file URI cannot be passed to another app, so a content URI
            // from `FileProvider` is used with a read grant; older versions pass the file URI and
            // start the installer in a new task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(this, "com.jwd.philips.hisi.cvr.fileprovider", file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        }catch (Exception e){
            Log.e(TAG,"instApp: 安装异常"+e.getLocalizedMessage());
        }
    }

    /**
     * Reads the archive's package info with signatures and accepts it only when its package name
     * equals this app's and its non-empty signature array equals the installed one element by
     * element, in order. Any null, empty array or exception gives false.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            return archiveSigs != null && installedSigs != null && archiveSigs.length > 0
                    && Arrays.equals(archiveSigs, installedSigs);
        } catch (Exception e) {
            Log.e(TAG,"签名校验异常"+e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checking after every result keeps asking until all permissions are granted; `times`
        // is now above 1, so the explanatory dialog is shown instead of a bare request.
        checkPermission();
    }

    private String updateUrl = "http://update.example:6688/dodata/update/CVR_Update.html";

    /**
     * Requests the update manifest asynchronously. On success the body is kept in `serverInfo` and
     * message 1001 is sent to `handler`, which parses it on the main thread.
     */
    private void checkUpdate(){

        OkHttpManager.getInstance().getUrl(updateUrl, new OkHttpManager.HttpCallBack() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // If reading the body throws, `serverInfo` keeps its earlier value (empty at
                    // start), so message 1001 then shows the network-error toast.
                    serverInfo = response.body().string();
                    Log.e(TAG, "onSuccess: "+serverInfo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(1001);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "onFailure:检测更新异常"+e.getLocalizedMessage());
                handler.sendEmptyMessage(1002);
            }
        });
    }

    private String FILE_NAME = "";

    /**
     * Main-thread handler for update results, download progress, the hand-off to `wac.connect`,
     * preview launch, the 15 s connect timeout and a repeating scan.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                //获取服务器信息成功
                case 1001:
                    if (!TextUtils.isEmpty(serverInfo)){
                        try {
                            JSONObject serverObj = new JSONObject(serverInfo);
                            // `optInt` returns 0 when "code" is missing, so a manifest without
                            // that key is treated the same as one reporting success.
                            int code = serverObj.optInt("code" );
                            if (code == 0){
                                JSONArray apps = serverObj.optJSONArray("apps");
                                if (apps != null && apps.length() > 0){
                                    for (int i=0;i<apps.length();i++){
                                        JSONObject jsonObject = apps.getJSONObject(i);
                                        String appName = jsonObject.getString("appName");
                                        // Only the entry whose name matches this literal is
                                        // considered; an update is offered only when the server
                                        // `versionCode` is strictly greater than the installed
                                        // one, so equal versions log "already latest".
                                        if (appName.equals("CVR708")){
                                            int appVersion = Tool.getVersionCode(DeviceManageActivity.this);
                                            int versionCode = jsonObject.getInt("versionCode");
                                            Log.e(TAG, "handleMessage: "+appVersion+"服务器版本号："+versionCode);
                                            if (appVersion < versionCode){
                                                final String apkUrl = jsonObject.getString("apkUrl");
                                                String updateInfo = jsonObject.getString("updateInfo");

                                                updateDialog.showDialog(getString(R.string.app_name),
                                                        updateInfo, new AppUpdateDialog.OnClickCallBack() {
                                                            @Override
                                                            public void doSure() {
                                                                if (!TextUtils.isEmpty(apkUrl)){
                                                                    // The target file is replaced rather than appended:
                                                                    // the directory is created when missing and an old
                                                                    // APK of the same name is deleted before
                                                                    // `UpdateService` downloads from `apkUrl`.
                                                                    FILE_NAME = FILE_PATH + appName + ".apk";
                                                                    File file = new File(FILE_NAME);
                                                                    if (!file.getParentFile().exists()) {
                                                                        file.getParentFile().mkdirs();
                                                                    }
                                                                    if (file.exists()){
                                                                        file.delete();
                                                                    }
                                                                    Intent intent = new Intent(getApplicationContext(), UpdateService.class);
                                                                    intent.putExtra("apkUrl",apkUrl);
                                                                    startService(intent);
                                                                }

                                                            }
                                                        });
                                            }
                                            else {
                                                Log.e(TAG, "handleMessage: 已是最新版本");
                                            }
                                        }
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        ToastManager.displayToast(DeviceManageActivity.this, R.string.get_server_info_fail_check_network);
                    }
                    break;
                //下载失败
                case 4:
                    // Case 4 reports a failed download, 100 a finished one that goes to `instApp`,
                    // and 0 carries a percentage in `obj` for the loading dialog.
                    ToastManager.displayToast(DeviceManageActivity.this, R.string.get_server_info_fail_check_network);
                    proLoadingDialog.dismiss();
                    break;
                //下载成功
                case 100:
                    instApp();
                    break;
                //下载中
                case 0:
                    int progress = (int) msg.obj;
                    proLoadingDialog.setProgress(progress);
                    break;

                //连接指定wifi
                case 2:
                    connectingKey = (String) msg.obj;
                    if (msg.arg1 == 2) {
                        try {
                            LogHelper.e(TAG, "wifi connect ssid = " + connectingSSID);
                            // An empty key selects an open network and any other key selects WPA;
                            // exceptions from the connect call become a toast instead of crashing
                            // the main thread.
                            wac.connect(connectingSSID, connectingKey,
                                    "".equals(connectingKey)
                                            ? WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS
                                            : WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA);
                        } catch (Exception e) {
                            ToastManager.displayToast(DeviceManageActivity.this, "wifi连接异常！");
                        }
                    }
                    break;

                //预览
                case 3:
                    // Sent 1 s after the receiver confirms the join, so the success state is
                    // visible before the preview screen opens.
                    LogHelper.e("--<>--", "------------进入预览画面------------");
                    Intent intent = new Intent(DeviceManageActivity.this, PreviewMainActivity2.class);
                    startActivity(intent);
                    break;

                //连接超时
                case MSG_CONNECT_TIMEOUT:
                    // Acts only if the attempt is still pending. If the receiver already cleared
                    // `bConnecting`, the timeout is stale and ignored; otherwise it ends the
                    // attempt, resets the button and shows the timeout toast.
                    synchronized (mConnectLock) {
                        if (!bConnecting) {
                            return;
                        }
                        Log.e("--<>--", "-----------------连接超时bConnecting false---------------");
                        bConnecting = false;
                        closeWaitDialog();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mainHandler.removeMessages(0);
                                connect_bt.setProgress(0);
                                connect_iv.setVisibility(View.VISIBLE);
                                connect_bt.setVisibility(View.GONE);
                            }
                        });
                        Log.e("--<>--", "-----------------连接超时---------------");
                        ToastManager.displayToast(DeviceManageActivity.this, R.string.connect_timeout);
                    }
                    break;

                //开启扫描Wifi
                case MSG_SCAN_WIFI:
                    // Rescans and reschedules itself every 2 s, so the loop runs until `onPause`
                    // clears the handler's queue.
                    mHiWifiManager.startScan();
                    handler.sendEmptyMessageDelayed(MSG_SCAN_WIFI, 2000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns true when the active network is Wi-Fi or mobile; with no active network,
     * `getActiveNetworkInfo` gives null and the result is false.
     */
    public static boolean isWifiConnect(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_MOBILE)) {
            return true;
        }
        return false;
    }

    private String serverInfo = "";

    private OkHttpManager.HttpCallBack mCallBack = new OkHttpManager.HttpCallBack() {
        @Override
        public void onSuccess(Response response) {
            int len=0;
            long total=0;
            byte[] buf=new byte[1024 * 1024];
            InputStream is=null;
            FileOutputStream fos=null;
            try {
                total= response.body().contentLength();
                Log.e(TAG, "total------>"+total);
                is=response.body().byteStream();
                File file1 = new File(FILE_PATH);
                // 判断文件目录是否存在
                if (!file1.exists()) {
                    file1.mkdir();
                }
                File file2 = new File(FILE_NAME);
                fos = new FileOutputStream(file2);
                long sum=0;
                while ((len=is.read(buf))!=-1){
                    sum += len;
                    fos.write(buf, 0, len);
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = (int) ((float) sum / total * 100);
                    handler.sendMessage(msg);

                }
                fos.flush();
                handler.sendEmptyMessage(100);

            } catch (IOException e) {
                Log.e(TAG, "异常1"+e.toString());
                handler.sendEmptyMessage(4);
            }finally {
                try {
                    if (is!=null)is.close();
                    if (fos!=null)fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "异常2"+e.getLocalizedMessage());
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "请求异常"+e.getLocalizedMessage());
            handler.sendEmptyMessage(4);
        }
    };

    private String getConnectWifiSsid(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d("wifiInfo", wifiInfo.toString());
        Log.d("SSID", wifiInfo.getSSID());
        return wifiInfo.getSSID();
    }

    //打开WIFI
    private void openwifi() {

        // Goes straight to scanning (582) when Wi-Fi is on; otherwise it enables the radio and
        // starts the one-second 581 poll that waits for it.
        Log.e("--<>--","--------进行打开wifi，搜索wifi并连接----------");
        boolean isWifiOpen = wifiManager.isWifiEnabled();
        Log.e("--<>--","---isWifiOpen---" + isWifiOpen);
        Tool.write_log("---isWifiOpen---" + isWifiOpen);
        if(isWifiOpen){
            workHandler.sendEmptyMessage(582);
        }else{
            //发送打开wifi异步消息
            wifiManager.setWifiEnabled(true);
            workHandler.sendEmptyMessageDelayed(581, 1000);
        }
    }

    //连接wifi
    private void connectWifi() {
        // Scans, keeps the hotspots whose upper-cased SSID contains `StateTag.ssid`, and joins one
        // of them. An empty scan or no match resets the button and shows a toast. With one match
        // it uses that SSID, and with several it takes the strongest signal. The password comes
        // from the `ore_` pair when the SSID contains either `ore_` name, otherwise from
        // `StateTag.password`.
        Log.e("--<>--","--------开始扫描wifi列表-------");

        mWifiOpenHelper.startScan();
        try {
            // The 3 s sleep gives the scan time to produce results before they are read; an
            // interrupt just cuts the wait short.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Keyed by SSID, so several access points sharing one name collapse into the last one
        // scanned and count as a single device.
        Map<String, ScanResult> map = new HashMap<>();
        List<ScanResult> wifiList = mWifiOpenHelper.getWifiList();
        Log.e("--<>--","--------mWifiList.size() == -------" + wifiList.size());
        Tool.write_log("--------mWifiList.size() == -------" + wifiList.size());

        for (int i = 0; i < wifiList.size(); i++) {
            String ssid = wifiList.get(i).SSID;
            Log.e("--<>--","ssid" + ssid);
            Tool.write_log("ssid" + ssid);
            if (ssid.toUpperCase().contains(StateTag.ssid)) {
                Log.e("--<>--","-----------CVR ssid----------" + ssid);
                Tool.write_log("-----------CVR ssid----------" + ssid);
                map.put(ssid, wifiList.get(i));
            }
        }
        Log.e("--<>--","-----------扫描到CVR的wifi个数----------" + map.size());

        //未扫描到wifi列表
        if (wifiList.size() == 0) {
            // An empty list, as opposed to no camera among the results, gets its own toast; the
            // log ties this case to location services being off, since scans can then return
            // nothing.
            Log.e("--<>--", "未搜索到wifi列表，提示用户打开位置信息");
            Message msg1 = Message.obtain();
            msg1.what = CHANGE_CONNECT_BUTTON;
            msg1.arg1 = BUTTON_STATE_NROMAL;
            mainHandler.sendMessage(msg1);
            mainHandler.sendEmptyMessage(CHANGE_CLICK_CONNECTTING);
            Toast.makeText(_instance, getString(R.string.hint35), Toast.LENGTH_SHORT).show();
            return;
        }

        //未扫描到记录仪
        if (map.size() == 0) {
            // The button is set to 0 directly, not -1, so no failure animation or 2 s delay
            // follows and the user can tap again at once.
            Log.e("--<>--","--------没找到记录仪 wifiList.size()==0--------");
            Tool.write_log("--------wifiList.size()==0--------");
            Message msg1 = Message.obtain();
            msg1.what = CHANGE_CONNECT_BUTTON;
            msg1.arg1 = BUTTON_STATE_NROMAL;
            mainHandler.sendMessage(msg1);
            mainHandler.sendEmptyMessage(CHANGE_CLICK_CONNECTTING);
            Toast.makeText(_instance, getString(R.string.hint36), Toast.LENGTH_SHORT).show();
            return;
        }

        //找到一个记录仪，直接连接
        else if (map.size() == 1) {
            Log.e("--<>--","--------找到1个记录仪--------");
           // Any current network is disabled and dropped first, so the phone does not fall back to
           // it while joining the camera.
           if (isWifiConnect(_instance)){
               Log.e("--<>--","--------先断开已连接的wifi--------");
               WifiInfo wifiInfoo = wifiManager.getConnectionInfo();
               int networkId = wifiInfoo.getNetworkId();
               wifiManager.disableNetwork(networkId);
               wifiManager.disconnect();
           }
            Iterator<String> iterator = map.keySet().iterator();
           chooseSSID = iterator.next();
            List<String> ssidList = NetworkUtil.getSsid(wifiManager);
            Log.e("--<>--","已保存的wifi列表个数："+ssidList.size());

            // The 18 s 569 timeout is armed before connecting when `NetworkUtil.getSsid` returns
            // nothing, or, in the branch below, when no returned entry contains the chosen SSID.
            // When an entry does match, `connectCvrWifi` runs without arming it here.
            if (ssidList.size() == 0){
                Log.e("--<>--", "------wac.connect2222222222-----");
                Tool.write_log("------wac.connect2222222222-----");
                workHandler.sendEmptyMessageDelayed(569, 18000);
                Log.e("--<>--", "------wac.connect333333333------");
                Tool.write_log("------wac.connect333333333------");

                Log.e("--<>--","1111----连接："+chooseSSID);
                if (chooseSSID.contains(StateTag.ore_ssid2) || chooseSSID.contains(StateTag.ore_ssid)){
                    connectCvrWifi(chooseSSID,StateTag.ore_password);
                }else {
                    connectCvrWifi(chooseSSID,StateTag.password);
                }

            }else {
                boolean isPwd = false;
                for (int i=0;i<ssidList.size();i++){
                    // A `contains` test is used, so an entry that holds the SSID inside other
                    // text, such as surrounding quotes, still counts as a match.
                    if (ssidList.get(i).contains(chooseSSID)){
                        isPwd = true;
                        Log.e("--<>--","2222----连接："+chooseSSID);
                        if (chooseSSID.contains(StateTag.ore_ssid2) || chooseSSID.contains(StateTag.ore_ssid)){
                            connectCvrWifi(chooseSSID,StateTag.ore_password);
                        }else {
                            connectCvrWifi(chooseSSID,StateTag.password);
                        }

                        break;
                    }
                }
                if (!isPwd){
                    workHandler.sendEmptyMessageDelayed(569, 18000);
                    Log.e("--<>--", "------wac.connect333333333------");
                    Tool.write_log("------wac.connect3333333333333------");
                    Log.e("--<>--","3333----连接："+chooseSSID);
                    if (chooseSSID.contains(StateTag.ore_ssid2) || chooseSSID.contains(StateTag.ore_ssid)){
                        connectCvrWifi(chooseSSID,StateTag.ore_password);
                    }else {
                        connectCvrWifi(chooseSSID,StateTag.password);
                    }
                }
            }

        } else {

            //多个记录仪，选择信号强的连接
            if (isWifiConnect(_instance)){
                // Same disconnect step as the single-device branch, so the join below starts from
                // a clean state.
                Log.e("--<>--","------先断开已连接的wifi------");
                WifiInfo wifiInfoo = wifiManager.getConnectionInfo();
                int networkId = wifiInfoo.getNetworkId();
                wifiManager.disableNetwork(networkId);
                wifiManager.disconnect();
            }
            ScanResult chooseWifi = null;
            int maxLevel = 0;
            for (ScanResult result : map.values()) {
                int level = result.level;
                // `maxLevel` starts at 0, so the first result is always taken and stronger ones
                // replace it. For example, levels -70, -55, -80 pick -70 first, then -55 because
                // -55 > -70, and -80 is skipped. The map has at least two entries here, so
                // `chooseWifi` is never null below.
                if (maxLevel == 0 || level > maxLevel) {
                    chooseWifi = result;
                    maxLevel = level;
                }
            }

            Log.e("--<>--","\n设备名："+chooseWifi.SSID+" 信号强度："+chooseWifi.level);
            Tool.write_log("\n设备名："+chooseWifi.SSID+" 信号强度："+chooseWifi.level);

            chooseSSID = chooseWifi.SSID;
            List<String> ssidList = NetworkUtil.getSsid(wifiManager);
            if (ssidList.size() == 0){
                Log.e("--<>--", "------wac.connect2222222222-----");
                Tool.write_log("------wac.connect2222222222-222----");
                workHandler.sendEmptyMessageDelayed(569, 18000);
                Log.e("--<>--","4444----连接："+chooseSSID);
                if (chooseSSID.contains(StateTag.ore_ssid2) || chooseSSID.contains(StateTag.ore_ssid)){
                    connectCvrWifi(chooseSSID,StateTag.ore_password);
                }else {
                    connectCvrWifi(chooseSSID,StateTag.password);
                }
            }else {
                boolean isPwd = false;
                for (int i=0;i<ssidList.size();i++){
                    if (ssidList.get(i).contains(chooseSSID)){
                        isPwd = true;
                        Log.e("--<>--","6666----连接："+chooseSSID);
                        if (chooseSSID.contains(StateTag.ore_ssid2) || chooseSSID.contains(StateTag.ore_ssid)){
                            connectCvrWifi(chooseSSID,StateTag.ore_password);
                        }else {
                            connectCvrWifi(chooseSSID,StateTag.password);
                        }
                        break;
                    }
                }
                if (!isPwd){
                    workHandler.sendEmptyMessageDelayed(569, 18000);
                    Log.e("--<>--","7777----连接："+chooseSSID);
                    if (chooseSSID.contains(StateTag.ore_ssid2) || chooseSSID.contains(StateTag.ore_ssid)){
                        connectCvrWifi(chooseSSID,StateTag.ore_password);
                    }else {
                        connectCvrWifi(chooseSSID,StateTag.password);
                    }
                }
            }
        }
    }
}
