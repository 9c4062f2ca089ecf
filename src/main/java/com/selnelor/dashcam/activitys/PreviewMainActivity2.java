/*
 * Shows the dash camera's live RTSP video through LibVLC, with overlay bars for battery, Wi-Fi
 * signal, storage, camera choice and the record, capture, browse and settings buttons. onStart
 * resolves the preview camera on a worker thread, builds mRtspURL and posts MSG_PLAYER_CONNECT.
 * MsgHandler then runs a one-second reconnect loop on the main thread through initAndStartPlayer.
 * A three-second Timer polls battery, SD card, attributes, work state and connection, then posts
 * MSG_STATE_INFO to redraw the info bar. Device sync broadcasts go through MessageReceiver into
 * processMsgSyncState, which updates the shared GlobalData.CAMERA_DEVICE.workState string and the
 * overlays. Opening settings or the file browser first asks the device to stop recording, and
 * onResume asks it to start again.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.ui.dialog.ProgressDialog;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.camplayer.HiCamPlayer;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.setting.PreferActivity;
import com.selnelor.dashcam.adapter.LineSwitchAdapter;
import com.selnelor.dashcam.application.DashCamApp;
import com.selnelor.dashcam.biz.MyDeviceBiz;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.selnelor.dashcam.utils.LogHelper;
import com.selnelor.dashcam.widget.IOSAlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.util.VLCOptions;

/**
 * Implements OnNewVideoLayoutListener so LibVLC reports the decoded video geometry, which drives
 * the surface sizing. The MediaPlayer.EventListener callback is left empty, so player events never
 * trigger a reconnect. Reconnection comes only from the MSG_PLAYER_CONNECT loop.
 */
public class PreviewMainActivity2 extends Activity implements IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {

    private final static String TAG = "PreviewMainActivity2";
    /**
     * Codes that MsgHandler.handleMessage switches on. Worker threads, timers and receivers post
     * them so that all view work happens on the main thread. Each value must stay distinct, or two
     * cases would collide.
     */
    private final int MSG_COMMAND_RESULT = 0;
    private final int MSG_STATE_INFO = 1;
    private final int MSG_HIDE_SAVED = 2;
    private final int MSG_PLAYER_CONNECT = 3;
    private final int MSG_SETTING_CHANGED = 4;
    private final int MSG_SD_PROMPT = 5;
    private final int MSG_PREFERENCE_LOADED = 7;
    private final int MSG_CONFIGURATION_CHANGED = 8;
    private final int MSG_CHECK_WAKEUP = 10;
    private final int MSG_WAKEUP_SUCCESS = 11;
    private final int MSG_WAKEUP_FAILED = 12;
    private final int MSG_ENABLE_BUTTONS = 13;
    private final int MSG_DESTROY_PLAYER = 14;
    private final int MSG_BLACK_SURFACE = 15;
    private final int MSG_DEVICE_DISCONNECTED = 16;
    private final int GET_LINE_REFRESH_UI = 17;
    private final int LINE_CHANGE_CLICK = 28;
    private final int MSG_REFRESH_SENSOR_ID = 29;
    private final int MSG_PLACK_MODE = 30;
    private final int MSG_UVC_MODE = 31;
    private final int MSG_USB_STORAGE_MODE = 32;
    private final int MSG_RESPONSE_ERROR = 403;
    private final int MSG_POST_ERROR = 404;
    private final int MSG_POST_PROGRESSBAR = 33;

    /**
     * Surface sizing modes, read by updateVideoSurfaces when the video size is known and by
     * changeMediaPlayerLayout when it is not.
     */
    static final int SURFACE_BEST_FIT = 0;
    static final int SURFACE_FIT_SCREEN = 1;
    static final int SURFACE_FILL = 2;
    static final int SURFACE_16_9 = 3;
    static final int SURFACE_4_3 = 4;
    static final int SURFACE_ORIGINAL = 5;
    /**
     * Static, so one sizing mode is shared by every instance of this activity. It starts at best
     * fit.
     */
    static int CURRENT_SIZE = SURFACE_BEST_FIT;

    private SurfaceHolder holder;
    /**
     * Looper thread that runs the registerClient device call from onCreate off the main thread.
     * onDestroy quits it.
     */
    private HandlerThread mHandlerThread;
    private Handler mBackgroundHandler;
    private RelativeLayout layoutFragLand = null;
    private RelativeLayout layoutFragPort = null;
    private RelativeLayout layoutEmrRecording = null;
    /**
     * True between surfaceCreated and surfaceDestroyed. setSurfaceBlack and the HiCamPlayer error
     * path do nothing while it is false. It is volatile so that a write on one thread is seen by
     * readers on another.
     */
    private volatile boolean bSurfaceOK = false;

    private TextView tvStorageAvailable;     // 剩余容量/总容量
    private ProgressBar pbStorgeUsageVolume; // 录像容量使用情况
    private ImageView ivBatteryCapacity;     // 电池电量
    private ImageView ivWifiSignal;          // WiFi信号强度
    private TextView tvPrompt;               // SD卡提示信息

    private ImageView ivBrowseFile;
    private ImageView ivCommand;
    private ImageView ivSettings;

    private LinearLayout layoutInfoBar;
    private RelativeLayout layoutCommandBar;
    private WifiDisconnectReceiver disconnectReceiver;
    private WifiBroadcastReceiver wifiReceiver;

    private ProgressBar mProgressBar;
    private TextView mTextEmrRecording;

    private int connectCount = 0;
    /**
     * Created while the activity is constructed on the main thread, so every message it handles
     * runs there. Worker threads use it to hand view updates back to the UI.
     */
    private final MsgHandler handler = new MsgHandler(this);
    /**
     * Created and scheduled in onStart and cancelled and nulled in onStop. UpdateStateTask checks
     * it for null before it re-registers the client.
     */
    private Timer timer;
    private boolean isShowOverlay = true;   //用于记住是否需要显示UI
    /**
     * One-shot flags for UpdateStateTask. onStart resets remotePreferLoaded, so preferences and
     * work state are reloaded after every start. deviceAttrLoaded is never reset, so attributes
     * load once per activity.
     */
    private boolean deviceAttrLoaded = false;
    private boolean remotePreferLoaded = false;
    private DisplayMetrics mPortraitDM;

    /**
     * Index of the previewed sensor, 0 or 1. The switch button and the failed-switch path flip it
     * on worker threads, and updateInfoBar reads it to label front or back.
     */
    private int mCamId = 0;
    /**
     * Camera count string from the device, set by UpdateStateTask. The value "2" shows the
     * dual-sensor controls; any other non-empty value shows the single-sensor label.
     */
    private String camnum;
    /**
     * Channel and RTSP URL for mCamId, written on worker threads and read by MsgHandler when it
     * connects. If mCamChnl ever becomes null, UpdateStateTask resolves all three again.
     */
    private String mCamChnl = "1";
    private String mRtspURL = "";
    private Button switchSensorBtn;
    private TextView sensorNumTxt;
    private TextView sensorIdTxt;
    private RecyclerView lineSwitchRecyclerView;
    private LineSwitchAdapter lineSwitchAdapter;
    private boolean IsTOcamchnl = false;
    private FullScreenTask fullScreenTask = null;
    private PopupWindow mWindow = null;
    /**
     * Created on first show and set to null on hide, so each snap gets a new dialog.
     */
    private ProgressDialog snapDialog;

    private Animation imgAnimation;//预览图标

    private ImageView mVideoImg;
    private SurfaceView surface;//视频流界面

    /**
     * Set just before starting the file browser or settings, after the device confirms the stop.
     * Cleared in onResume. While either flag is set, a STATEMNG_START sync event stops recording
     * instead of showing the record icon.
     */
    boolean toCvrFile;//进入录像浏览界面
    boolean toSetting;//进入设置界面
    private MessageReceiver messageReceiver;
    private HomeKeyReceiver homeKeyReceiver;
    private DownloadReceiver downloadReceiver;
    /**
     * SSID seen at the first CONNECTED broadcast after onStop cleared it. Later CONNECTED
     * broadcasts for a different network are ignored by WifiBroadcastReceiver.
     */
    private String mStrSSID;
    MyDeviceBiz myBiz;
    /**
     * Last SD prompt string and its string resource, where -1 means no prompt. processMsgSyncState
     * keeps the previous resId when the payload is not recognised.
     */
    private String sdState = "";
    private int resId = -1;

    // #### 线路扩展 ####
    private List<DirectoryBean> directoryBeanList = new LinkedList<>();
    //是否刚执行过onCreate，onResume中重置
    private boolean isCreate = false;
    /**
     * Views are bound and listeners attached before the player parts are built, because
     * processMsgConfigurationChanged and the surface callback both rely on those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        isCreate = true;
        LogHelper.e("--<>--", "PreviewMainActivity onCreate");
        findLocalViews();
        findIncludedViews();
        setButtonListeners();

        myBiz = DashCamApp.myApplication.getMyBiz();

        // LibVLC must exist before the surface callback is registered, because surfaceCreated
        // posts MSG_PLAYER_CONNECT and initAndStartPlayer builds the MediaPlayer from mLibVLC.
        mLibVLC = new LibVLC(this, VLCOptions.INSTANCE.getLibOptions());

        holder = surface.getHolder();
        // surfaceCreated starts the connect loop, and surfaceDestroyed releases the player.
        holder.addCallback(new SurfaceHolderCallback());
        fullScreenTask = new FullScreenTask();

        //start service
        Intent intent = new Intent(this, MessageService.class);
        startService(intent);

        // The background looper created here serves only device calls that must not block the UI.
        // Its handler is drained and its thread quit in onDestroy.
        mHandlerThread = new HandlerThread("Thread for PHOTO/RECORD CGI");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());

        GlobalData.CAMERA_DEVICE.deviceAttr.type = "117";

        // Pressing Home or turning the screen off ends this screen and returns to
        // DeviceManageActivity. The receiver lives from onCreate until onDestroy.
        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(homeKeyReceiver, homeFilter);

        // Records the access point's BSSID and SSID on the shared device object before any device
        // request is made.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            GlobalData.CAMERA_DEVICE.macAddress = wifiInfo.getBSSID();
            GlobalData.CAMERA_DEVICE.SSID = wifiInfo.getSSID();
        }

        // Device sync events arrive as broadcasts with this action and are parsed in
        // MessageReceiver.
        messageReceiver = new MessageReceiver();
        IntentFilter CameraDeviceFilter = new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION");
        registerReceiver(messageReceiver, CameraDeviceFilter);

        // Querying the work mode is a device call, so it runs on its own thread. PLAYBACK, UVC and
        // USB_STORAGE modes have no live view, so each posts a message 200 ms later that shows a
        // toast and returns to DeviceManageActivity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String workMode = GlobalData.CAMERA_DEVICE.getWorkMode();
                if ("PLAYBACK".equals(workMode)) {
                    handler.sendEmptyMessageDelayed(MSG_PLACK_MODE, 200);
                } else if ("UVC".equals(workMode)) {
                    handler.sendEmptyMessageDelayed(MSG_UVC_MODE, 200);
                } else if ("USB_STORAGE".equals(workMode)) {
                    handler.sendEmptyMessageDelayed(MSG_USB_STORAGE_MODE, 200);
                }
            }
        }).start();

        // Client registration runs on the background looper. onDestroy later calls
        // unregisterClient on a plain thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                GlobalData.CAMERA_DEVICE.registerClient();
            }
        });
    }

    // ############ 线路扩展 ###############
    private void initLineSwitchData() {
        // Builds the line list for LineSwitchAdapter on a worker thread, replacing any earlier
        // contents. GET_LINE_REFRESH_UI then notifies the adapter on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (directoryBeanList!=null && directoryBeanList.size()>0) {
                    directoryBeanList.clear();
                }
                // Twenty placeholder entries with ids "0" to "19" and names 线路1 to 线路20.
                for (int i=0;i<20;i++){
                    DirectoryBean directoryBean = new DirectoryBean();
                    directoryBean.setId(""+i);
                    directoryBean.setName("线路" + (i + 1));
                    directoryBeanList.add(directoryBean);
                }
                handler.sendEmptyMessage(GET_LINE_REFRESH_UI);
            }
        }).start();
    }


    /**
     * Each start resolves the camera again, restarts the status timer and download receiver, and
     * redraws the overlay from cached state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogHelper.e(TAG, "onStart");

        new Thread() {
            @Override
            public void run() {
                super.run();
                // With no preview camera id, the message carries -1. promptSdInfo then clears the
                // prompt and enables the capture button, and no player connection is attempted.
                if (null == GlobalData.CAMERA_DEVICE.getPreviewCamId()) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_SD_PROMPT;
                    msg.arg1 = -1;
                    handler.sendMessage(msg);
                    return;
                }
                // The camera id is parsed, mapped to a channel, and the channel to an RTSP URL.
                // MSG_PLAYER_CONNECT is sent only after mRtspURL is set, so the handler reads the
                // new URL.
                mCamId = Integer.parseInt(GlobalData.CAMERA_DEVICE.getPreviewCamId());
                mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);

                mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);
                handler.sendEmptyMessage(MSG_PLAYER_CONNECT);

                sdState = GlobalData.CAMERA_DEVICE.getSdPromptInfo();
                // The SD prompt string maps to a string resource. For example, "SDPROMPT_OUT"
                // gives R.string.sd_prompt_out and disables capture, while "SDPROMPT_AVAILABLE" or
                // an unknown value gives -1 and clears the prompt. A null prompt sends no message.
                if (null != sdState) {
                    switch (sdState) {
                        case "SDPROMPT_AVAILABLE":
                            resId = -1;
                            break;
                        case "SDPROMPT_OUT":
                            resId = R.string.sd_prompt_out;
                            break;
                        case "SDPROMPT_SPEED_LOW":
                            resId = R.string.sd_prompt_speed_low;
                            break;
                        case "SDPROMPT_PREPARING":
                            resId = R.string.sd_prompt_preparing;
                            break;
                        case "SDPROMPT_ERROR_PLUG":
                            resId = R.string.sd_prompt_error_plug;
                            break;
                        case "SDPROMPT_DAMAGED_CHANGE":
                            resId = R.string.sd_prompt_damaged_change;
                            break;
                        case "SDPROMPT_NEED_FORMAT":
                            resId = R.string.sd_prompt_need_format;
                            break;
                        case "SDPROMPT_BUTT":
                            resId = R.string.sd_prompt_butt;
                            break;
                        default:
                            resId = -1;
                            break;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_SD_PROMPT;
                    msg.arg1 = resId;
                    handler.sendMessage(msg);
                }

                LogHelper.e(TAG, "onCreate mCamId = " + mCamId + ", camchnl = " + mCamChnl + ", mRtspURL = " + mRtspURL);
            }
        }.start();

        // isCreate is still true on the first start after onCreate and false on later starts,
        // because onResume clears it. Only on a later start is a record start sent, and then only
        // when the cached state is not emergency recording.
        if (!isCreate) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //判断是否在紧急录像下
                    if (!"STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {
                        LogHelper.d(TAG, "RecordCommandStartOrStop onStart = "
                                + GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("start").returnCode);
                    }
                    LogHelper.d(TAG, "GlobalData.CAMERA_DEVICE.workState = " + GlobalData.CAMERA_DEVICE.workState);
                }
            }).start();
        }

        // Makes the first timer run reload remote preferences, camera count and work state.
        remotePreferLoaded = false;
        timer = new Timer("updateStateTimer", true);
        // Daemon timer whose first run starts at once, then repeats every 3000 ms until onStop
        // cancels it.
        timer.schedule(new UpdateStateTask(), new Date(), 3000);

        // Listens for DownloadManager completions only while the activity is started. onStop
        // unregisters it.
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);

        updateUIByModeAndWorkState();
    }

    /**
     * Player events are ignored. A stall is recovered by the MSG_PLAYER_CONNECT loop, which
     * restarts playback when the player is not playing.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {

    }

    /**
     * Finishes a snapshot download by reporting the result in a toast and closing the snap dialog.
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // A broadcast without an id yields -1. Any id other than the one stored on the device
            // object belongs to another download and is ignored.
            if (id != GlobalData.CAMERA_DEVICE.downloadingImageID) {
                LogHelper.d(TAG, "Not my download file,ignore");
                return;
            }

            String msg;
            // A missing or empty file shows "Snap error", and an empty one is deleted. Otherwise
            // the toast shows the file name, and the dialog is hidden either way.
            File saveFile = new File(GlobalData.CAMERA_DEVICE.downloadingImageName);
            if (!saveFile.exists() || 0 == saveFile.length()) {
                if (0 == saveFile.length()) {
                    saveFile.delete();
                }
                msg = "Snap error";
            } else {
                LogHelper.d(TAG, "download finish = " + saveFile.getName());
                msg = saveFile.getName();
            }
            ToastManager.displayToast(PreviewMainActivity2.this, msg);
            // Hiding also sets snapDialog to null, so the next snap builds a new dialog.
            hideSnapingDialog();
        }
    }

    /**
     * Navigation flags are cleared on return to this screen. If Wi-Fi is off the activity finishes
     * at once. Otherwise the Wi-Fi receivers are registered, the auto-hide timer restarts, and
     * recording is requested.
     */
    @Override
    protected void onResume() {
        LogHelper.e(TAG, "onResume");
        isCreate = false;
        toCvrFile = false;
        toSetting = false;
        super.onResume();

        disconnectReceiver = new WifiDisconnectReceiver(this);
        // WifiDisconnectReceiver is set to null here, so onPause skips releasing and unregistering
        // it.
        if (!disconnectReceiver.mHiWifiManager.isWifiEnabled()) {
            disconnectReceiver = null;
            LogHelper.e(TAG, "onResume finish");
            finish();
            return;
        }

        //监听RSSI变化，包括强弱变化以及生死变化
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);

        //监听网络连接变化
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // disconnectReceiver hears only network state changes, while wifiReceiver below hears RSSI
        // and network state changes through the shared filter.
        registerReceiver(disconnectReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        // WifiBroadcastReceiver reads disconnectReceiver's Wi-Fi manager, so both are registered
        // here and removed together in onPause.
        wifiReceiver = new WifiBroadcastReceiver();
        registerReceiver(wifiReceiver, filter);
        // Shows both bars and hides them again 5000 ms later unless a touch intervenes.
        resetFullScreenTask();

        FileListManager.clearDownloadCache();
        try {
            // Blocks the main thread for one second before the record request is sent.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With bStop false, this sends start unless the device is already recording or in
        // emergency recording.
        onRequestRecord(false);

    }

    /**
     * Stops everything tied to the visible screen: status polling, the download receiver, the
     * auto-hide task and the player.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogHelper.d(TAG, "onStop");

        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        if (null != downloadReceiver) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        // The auto-hide task is removed so it cannot touch the bars while the screen is stopped.
        handler.removeCallbacks(fullScreenTask);

        // Releasing the player also clears any pending MSG_PLAYER_CONNECT, so the reconnect loop
        // stops until the surface is created again.
        destroyPlayer();
        // Cleared so the first CONNECTED broadcast after the next resume records the SSID again.
        mStrSSID = null;

    }

    /**
     * Undoes the Wi-Fi registrations from onResume. Each receiver is checked for null first,
     * because onResume can finish early without registering them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");

        if (null != wifiReceiver) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if (null != disconnectReceiver) {
            // Releases the receiver's own resources before it stops receiving broadcasts.
            disconnectReceiver.release();
            unregisterReceiver(disconnectReceiver);
            disconnectReceiver = null;
        }
    }

    /**
     * The player is released before LibVLC, since the player was built from that instance.
     */
    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "onDestroy");

        if (null != mMediaPlayer) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (null != mLibVLC) {
            mLibVLC.release();
            mLibVLC = null;
        }

        // Drops pending reconnects, mode redirects and prompt hides so none of them runs after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        mHandlerThread.quit();
        mBackgroundHandler.removeCallbacksAndMessages(null);

        unregisterReceiver(messageReceiver);
        messageReceiver = null;

        unregisterReceiver(homeKeyReceiver);
        homeKeyReceiver = null;

        // Resets the shared work state to idle so later screens do not see this screen's recording
        // state.
        GlobalData.CAMERA_DEVICE.workState = "WORK_STATE_IDLE";

        // Unregistering is a device call, so it runs on a new thread. The background looper has
        // already been quit at this point.
        new Thread() {
            @Override
            public void run() {
                GlobalData.CAMERA_DEVICE.unregisterClient();
            }
        }.start();
        super.onDestroy();
    }

    /**
     * With CLEAR_TOP, an existing DeviceManageActivity in the task is brought forward and the
     * activities above it are closed.
     */
    private void backToDeviceManage() {
        Intent intent = new Intent(this, DeviceManageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 重新获取视图并刷新界面
     *
     */
    private void processMsgConfigurationChanged() {
        // Rotation swaps the included frame, so the view fields are bound again from the visible
        // frame and the new views get their listeners. The bar visibility is then restored from
        // isShowOverlay and the buttons are enabled again.
        findIncludedViews();
        setButtonListeners();

        if (!isShowOverlay) {
            layoutInfoBar.setVisibility(View.INVISIBLE);
            layoutCommandBar.setVisibility(View.INVISIBLE);
        } else {
            layoutInfoBar.setVisibility(View.VISIBLE);
            layoutCommandBar.setVisibility(View.VISIBLE);
        }
        updateUIByModeAndWorkState();
        hidePopwinMenu();
        setCmdMsgEnable(true);
    }

    /**
     * 当视频出现变化时
     *
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.e(TAG, "onNewVideoLayout: ======" );
        // Stores the video geometry reported by LibVLC, then resizes the surface.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth  = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();

        // Removing before sending leaves at most one pending rebind, however many layout callbacks
        // arrive in a row.
        handler.removeMessages(MSG_CONFIGURATION_CHANGED);
        handler.sendEmptyMessage(MSG_CONFIGURATION_CHANGED);
    }

    /**
     * The dialog is created once per snap, uses the system alert window type, and cannot be
     * dismissed by the user. Only hideSnapingDialog closes it.
     */
    private void showSnapingDialog() {
        if (null == snapDialog) {
            ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
            builder.setTitle(R.string.snap_and_download);
            builder.setMessage("");

            snapDialog = builder.create();
            snapDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            snapDialog.setCanceledOnTouchOutside(false);
            snapDialog.setCancelable(false);
        }
        snapDialog.show();
    }

    private void hideSnapingDialog() {
        if (null != snapDialog) {
            snapDialog.hide();
        }
        snapDialog = null;
    }

    /**
     * Handles one device sync event on the main thread. Non-live modes and power-off return to
     * DeviceManageActivity first. The event id then updates recording and emergency-recording
     * state, sensor switching and SD state, and any STORAGE event finally refreshes the SD prompt.
     */
    private void processMsgSyncState(SyncStateMessage msg) {
        String mode = msg.arg2;
        String event = msg.arg1;
        String status = msg.result;
        String eventid = msg.eventid;
        String sdcInfo = msg.payload;

        LogHelper.e(TAG,
                "SyncMsg mode = " + mode + ", arg1 = " + event + ", result = " + status + ", eventid = " + eventid + ", payload = " + sdcInfo);

        // PLAYBACK, UVC and USB_STORAGE modes and the power-off event all leave the preview. Only
        // PLAYBACK shows a toast first.
        if ("PLAYBACK".equals(mode)
                || "STATEMNG_POWEROFF".equals(eventid)
                || "UVC".equals(mode)
                || "USB_STORAGE".equals(mode)) {
            if ("PLAYBACK".equals(mode)) {
                ToastManager.displayToast(PreviewMainActivity2.this, R.string.playback_mode_no_live_play);
            }
            Intent intent = new Intent(this, DeviceManageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        Log.e(TAG, "processMsgSyncState: ====" + eventid );

        // A null event id is switched on as "", which falls to default, and the method then
        // returns at the null check below.
        switch (eventid == null ? "" : eventid) {
            // A trigger result shows "saved" or "unsaved" in the prompt, which is cleared 1500 ms
            // later.
            case "STATEMNG_TRIGGER":
                if ("SUCCESS".equals(status)) {
                    promptSaved(R.string.saved);
                } else {
                    promptSaved(R.string.unsaved);
                }
                break;

            // A successful emergency start stops the blinking record icon and shows the emergency
            // overlay with its progress bar and text.
            case "STATEMNG_EMR_BEGIN":
                if ("SUCCESS".equals(status)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
                    mVideoImg.clearAnimation();
                    mVideoImg.setVisibility(View.GONE);
                    layoutEmrRecording.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mTextEmrRecording.setVisibility(View.VISIBLE);
                }
                break;
            // A successful emergency end restores normal recording state and the blinking icon.
            case "STATEMNG_EMR_END":
                if ("SUCCESS".equals(status)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
                    layoutEmrRecording.setVisibility(View.INVISIBLE);
                    mVideoImg.setAnimation(imgAnimation);
                    mVideoImg.setVisibility(View.VISIBLE);
                }
                break;

            // A successful stop hides the record icon.
            case "STATEMNG_STOP":
                if ("SUCCESS".equals(status)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_STOP";
                    mVideoImg.clearAnimation();
                    mVideoImg.setVisibility(View.GONE);
                }
                break;
            // A START event that arrives after the user has left for settings or the file browser
            // is answered with a stop request. It returns before the SD section.
            case "STATEMNG_START":
                if (!toCvrFile && !toSetting) {
                    if ("SUCCESS".equals(status)) {
                        GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
                        mVideoImg.setAnimation(imgAnimation);
                        mVideoImg.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                //已离开预览界面，停止录像
                Log.e(TAG, "processMsgSyncState: 不在浏览界面停止录像" );
                onRequestRecord(true);
                return;
            // On success, only the label changes. On failure, mCamId is flipped back, the URL is
            // rebuilt and the player is stopped on a worker thread. MSG_REFRESH_SENSOR_ID then
            // reconnects to the old camera on the main thread, and the reconnect watchdog runs
            // again.
            case "STATEMNG_LIVE_SWITCH":
                Log.e(TAG, "processMsgSyncState: result==" + status );
                if ("SUCCESS".equals(status)) {
                    if (mCamId == 1) {
                        sensorIdTxt.setText(getResources().getString(R.string.back_sensor));
                    } else {
                        sensorIdTxt.setText(getResources().getString(R.string.front_sensor));
                    }
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCamId == 0) {
                                mCamId = 1;
                            } else {
                                mCamId = 0;
                            }
                            mCamChnl =GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);

                            mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);
                            handler.removeMessages(MSG_PLAYER_CONNECT);
                            if (null != mMediaPlayer) {
                                mMediaPlayer.stop();
                            }
                            handler.sendEmptyMessage(MSG_REFRESH_SENSOR_ID);
                            handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 1000);
                        }
                    }).start();
                    ToastManager.displayToast(PreviewMainActivity2.this, R.string.live_switch_failed);
                }
                break;
            // The card is gone, so its cached info is dropped and the preview returns to device
            // management.
            case "STORAGEMNG_DEV_UNPLUGED":
                GlobalData.CAMERA_DEVICE.sdCardInfo = null;
                backToDeviceManage();
                break;
            // Failure events clear the cached card info. updateInfoBar then hides the usage bar
            // and shows the no-card text.
            case "STORAGEMNG_DEV_ERROR":
            case "STORAGEMNG_MOUNT_FAILED":
            case "STORAGEMNG_FS_CHECK_FAILED":
            case "STORAGEMNG_FS_EXCEPTION":
                GlobalData.CAMERA_DEVICE.sdCardInfo = null;
                updateInfoBar();
                break;
            case "STORAGEMNG_DEV_CONNECTING":
            case "STORAGEMNG_FS_CHECKING":
            case "STORAGEMNG_MOUNTED":
            default:
                break;
        }

        if (null == eventid) {
            return;
        }

        // Only STORAGE events carry an SD prompt payload. The payload is mapped first to a state
        // code and then to a string resource.
        if (eventid.startsWith("STORAGE")) {
            int sdState = -1;
            // For example, "SDPROMPT_NEED_FORMAT" gives state 5, then
            // R.string.sd_prompt_need_format, and promptSdInfo shows it and disables capture.
            // "SDPROMPT_AVAILABLE" gives 7, then -1, which clears the prompt.
            switch (sdcInfo) {
                case "SDPROMPT_AVAILABLE":
                    sdState = 7;
                    break;
                case "SDPROMPT_OUT":
                    sdState = 0;
                    break;
                case "SDPROMPT_SPEED_LOW":
                    sdState = 1;
                    break;
                case "SDPROMPT_PREPARING":
                    sdState = 2;
                    break;
                case "SDPROMPT_ERROR_PLUG":
                    sdState = 3;
                    break;
                case "SDPROMPT_DAMAGED_CHANGE":
                    sdState = 4;
                    break;
                case "SDPROMPT_NEED_FORMAT":
                    sdState = 5;
                    break;
                case "SDPROMPT_BUTT":
                    sdState = 6;
                    break;
                default:
                    sdState = -1;
                    break;
            }
            switch (sdState) {
                case 0:
                    resId = R.string.sd_prompt_out;
                    break;
                case 1:
                    resId = R.string.sd_prompt_speed_low;
                    break;
                case 2:
                    resId = R.string.sd_prompt_preparing;
                    break;
                case 3:
                    resId = R.string.sd_prompt_error_plug;
                    break;
                case 4:
                    resId = R.string.sd_prompt_damaged_change;
                    break;
                case 5:
                    resId = R.string.sd_prompt_need_format;
                    break;
                case 6:
                    resId = R.string.sd_prompt_butt;
                    break;
                case 7:
                    resId = -1;
                    break;
                // Code -1 comes from an unrecognised payload. It leaves resId at its previous
                // value, so the last prompt is shown again.
                default:
                    break;
            }
            promptSdInfo(resId);
        }

    }

    /**
     * 恢复隐藏参数
     *
     */
    private void resetFullScreenTask() {
        // Restarts the 5000 ms auto-hide countdown and makes both bars visible.
        LogHelper.d(TAG, "reset FullScreenTask");
        handler.removeCallbacks(fullScreenTask);
        handler.postDelayed(fullScreenTask, 5000);

        layoutInfoBar.setVisibility(View.VISIBLE);
        layoutCommandBar.setVisibility(View.VISIBLE);
    }

    /**
     * listener settting
     *
     */
    private void setButtonListeners() {
        // While the device is recording, the user must confirm before the file browser opens,
        // since goCvrFile stops recording. Refusing does nothing.
        ivBrowseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "ivBrowseFile Click");
                if ("STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.workState)) {
                    new IOSAlertDialog(PreviewMainActivity2.this).builder().setTitle(getString(R.string.my_dialog_title))
                            .setMsg(getString(R.string.my_dialog_ask))
                            .setPositiveButton(getString(R.string.my_dialog_agree), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goCvrFile();
                                }
                            })
                            .setNegativeButton(getString(R.string.my_dialog_refuse), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                            .show();
                } else {
                    goCvrFile();
                }
            }
        });

        // The click only ever shows a toast. With card info present and a state other than 1, 2 or
        // 3, it does nothing.
        ivCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing card record, or sdState 2 or 3, shows the no-card toast; sdState 1 the
                // full-card toast.
                if (null == GlobalData.CAMERA_DEVICE.sdCardInfo
                        || 2 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState
                        || 3 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState) {
                    ToastManager.displayToast(PreviewMainActivity2.this, R.string.no_sd_card);
                } else if (1 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState) {
                    ToastManager.displayToast(PreviewMainActivity2.this, R.string.sd_full);
                }
            }
        });

        // Same confirmation rule as the browse button, since goSetting also stops recording first.
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "ivSettings Click");
                if ("STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.workState)) {
                    new IOSAlertDialog(PreviewMainActivity2.this).builder().setTitle(getString(R.string.my_dialog_title))
                            .setMsg(getString(R.string.my_dialog_ask))
                            .setPositiveButton(getString(R.string.my_dialog_agree), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goSetting();
                                }
                            })
                            .setNegativeButton(getString(R.string.my_dialog_refuse), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                            .show();
                } else {
                    goSetting();
                }
            }
        });

        // Touches on the three buttons are forwarded to onTouchEvent so the auto-hide timer is
        // reset.
        ivCommand.setOnTouchListener(new setTouchListener());
        ivBrowseFile.setOnTouchListener(new setTouchListener());
        ivSettings.setOnTouchListener(new setTouchListener());

        // Returning true consumes every touch on the emergency overlay, so the views and surface
        // beneath it get none.
        layoutEmrRecording.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //拦截紧急录像界面上的触摸事件
                return true;
            }
        });

        // Switches between sensors 0 and 1. The device calls run on a worker thread, and the
        // player is stopped there so the next initAndStartPlayer replays instead of returning
        // early.
        switchSensorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击切换摄像头按钮的时候，针对摄像头的状态做出响应
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (0 == mCamId) {
                            mCamId = 1;
                        } else {
                            mCamId = 0;
                        }

                        mCamChnl =GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);
                        mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);

                        LogHelper.d(TAG, "previewcamid mCamId = " + mCamId + ", mCamChnl = " + mCamChnl);

                        if (null != mMediaPlayer) {
                            mMediaPlayer.stop();
                        }
                        // The main thread then calls initAndStartPlayer with the new mRtspURL.
                        handler.sendEmptyMessage(MSG_REFRESH_SENSOR_ID);
                    }
                }).start();
            }
        });
    }

    /**
     * 跳转设置界面
     *
     */
    private void goSetting() {
        // Runs on a worker thread because it makes blocking device calls. Settings open only when
        // the device is not in emergency recording and it acknowledges the stop with return code
        // 0. Otherwise nothing happens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.WorkState workState = new Common.WorkState();
                GlobalData.CAMERA_DEVICE.getWorkState(workState);
                // The live emergency flag from the device overrides the cached work state before
                // the check below.
                if ("true".equals(workState.emrrecord)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
                }

                //不进行紧急录像模式下停止录像的操作
                if (!"STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {
                    // toSetting is set before the new activity starts, so a START event that
                    // arrives meanwhile stops recording again.
                    if (GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("stop").returnCode == 0) {
                        toSetting = true;
                        //停止录像成功，跳转到设置界面；停止录像失败，不跳转
                        startActivity(new Intent(PreviewMainActivity2.this, PreferActivity.class));
                    }
                }
            }
        }).start();
    }

    /**
     * Mirrors goSetting. The file browser opens only after a successful stop outside emergency
     * recording, and toCvrFile is set first.
     */
    private void goCvrFile() {
        //进入录像浏览界面需要停止录制
        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.WorkState workState = new Common.WorkState();
                GlobalData.CAMERA_DEVICE.getWorkState(workState);
                if ("true".equals(workState.emrrecord)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
                }

                if (!"STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {

                        if (GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("stop").returnCode == 0) {
                            toCvrFile = true;
                            Intent intent = new Intent(PreviewMainActivity2.this, PhotoAlbumActvity.class);
                            // Launch extras read by PhotoAlbumActvity. Their values are passed
                            // through as they are.
                            intent.putExtra("filebrowserType", 2);
                            intent.putExtra("showType", 0);
                            startActivity(intent);
                        }
                }
            }
        }).start();
    }

    /**
     * Runs on a new thread and uses the synchronous work-state query. Emergency recording blocks
     * any change. When the device is recording, bStop true sends stop and bStop false does
     * nothing. In any other state a start is sent.
     */
    private void onRequestRecord(final boolean bStop) {
        new Thread(() -> {
            Common.WorkState workState = new Common.WorkState();
            GlobalData.CAMERA_DEVICE.getWorkStateSync(workState);
            if ("true".equals(workState.emrrecord)) {
                GlobalData.CAMERA_DEVICE.setWorkState("STATEMNG_EMR_BEGIN");
            }

            //不进行紧急录像下的停止和开始录像
            if ("STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.getWorkState())) {
                return;
            }
            // For example, onResume calls this with false while the state is idle, so a start is
            // sent. A START sync event after leaving calls it with true, so a stop is sent.
            if ("STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.getWorkState())) {
                if (bStop) {
                    GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("stop");
                }
            } else {
                Log.e(TAG, "onRequestRecord: 开始录像" );
                    GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("start");

            }
        }).start();
    }

    /**
     * Enables or disables the three bar buttons together. The configuration-change path always
     * passes true.
     */
    private void setCmdMsgEnable(boolean bEnable) {
        ivCommand.setEnabled(bEnable);
        ivSettings.setEnabled(bEnable);
        ivBrowseFile.setEnabled(bEnable);
    }

    /**
     * A pending hide is removed first, so the newest prompt always stays up the full 1500 ms. The
     * hide message blanks tvPrompt, which promptSdInfo also uses.
     */
    private void promptSaved(int id) {
        handler.removeMessages(MSG_HIDE_SAVED);
        tvPrompt.setText(id);
        tvPrompt.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_HIDE_SAVED, 1500);
    }

    /**
     * SD卡显示问题提示
     *
     */
    private void promptSdInfo(int id) {
        // -1 clears the text and enables the capture button. Any other value is taken as a string
        // resource, shown, and capture is disabled. The prompt view is left visible either way.
        if (-1 == id) {
            tvPrompt.setText("");
            ivCommand.setEnabled(true);
        } else {
            tvPrompt.setText(id);
            ivCommand.setEnabled(false);
        }

        tvPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the preview for DeviceManageActivity when Home is pressed or the screen turns off.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // ACTION_CLOSE_SYSTEM_DIALOGS is also sent for other reasons, so only the
                // "homekey" reason ends the preview.
                if (reason != null && reason.equals("homekey")) {
                    finish();
                    Intent intentHomeKey = new Intent(PreviewMainActivity2.this, DeviceManageActivity.class);
                    intentHomeKey.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentHomeKey);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                finish();
                Intent intentScreenOff = new Intent(PreviewMainActivity2.this, DeviceManageActivity.class);
                intentScreenOff.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentScreenOff);
            }
        }
    }

    /**
     * 调整界面大小
     */
    private void updateVideoSurfaces() {
        // Sizes the SurfaceView to fit the video in the decor view under the current sizing mode.
        // When the video size is not yet known, scaling is left to LibVLC.
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // sanity check
        if (sw * sh == 0) {
            // A zero width or height means the decor view has not been laid out, so nothing is
            // sized yet.
            return;
        }

        // LibVLC needs the window size for its own scaling in changeMediaPlayerLayout.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        // The video size is zero until onNewVideoLayout has run, so the surface fills its parent
        // and LibVLC does the scaling.
        if (mVideoWidth * mVideoHeight == 0) {
            // force surface buffer size
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surface.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            return;
        } else {
            // A surface still at MATCH_PARENT is leaving LibVLC-side scaling. The player's aspect
            // and scale are reset so only the view size decides the fit.
            if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
            }

            // get screen size, swapped when it does not match the orientation
            double dw = sw;
            double dh = sh;
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // The screen dimensions are swapped when they disagree with the reported orientation,
            // as can happen just after a rotation.
            if (sw > sh && isPortrait || sw < sh && !isPortrait) {
                dw = sh;
                dh = sw;
            }

            // compute the video aspect ratio
            double ar, vw;

            // Equal numerator and denominator, including both zero, mean square pixels. Otherwise
            // the visible width is stretched by the sample aspect ratio before the ratio is taken.
            if (mVideoSarDen == mVideoSarNum) {
                /* No indication about the density, assuming 1:1 */
                ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
                vw = mVideoVisibleWidth;
            } else {
                /* Use the specified aspect ratio */
                vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
                ar = vw / mVideoVisibleHeight;
            }

            // compute the display aspect ratio
            double dar = dw / dh;

            // Example for best fit: a 1280x720 video with square pixels on a 1080x1920 portrait
            // screen gives ar 1.778 and dar 0.5625. Since dar < ar, dh becomes 1080 / 1.778 =
            // 607.5 and dw stays 1080.
            switch (CURRENT_SIZE) {
                case SURFACE_BEST_FIT:
                    if (dar < ar)
                        dh = dw / ar;
                    else
                        dw = dh * ar;
                    break;
                // Fit screen makes the opposite comparison from best fit. The video fills the
                // screen on both axes and any overflow is cropped.
                case SURFACE_FIT_SCREEN:
                    if (dar >= ar) {
                        dh = dw / ar; /* horizontal */
                    } else {
                        dw = dh * ar; /* vertical */
                    }
                    break;
                // Fill keeps the screen size, stretching the video.
                case SURFACE_FILL:
                    break;
                case SURFACE_16_9:
                    ar = 16.0 / 9.0;
                    if (dar < ar)
                        dh = dw / ar;
                    else
                        dw = dh * ar;
                    break;
                case SURFACE_4_3:
                    ar = 4.0 / 3.0;
                    if (dar < ar)
                        dh = dw / ar;
                    else
                        dw = dh * ar;
                    break;
                // Original uses the visible video size, corrected for pixel aspect, without
                // scaling.
                case SURFACE_ORIGINAL:
                    dh = mVideoVisibleHeight;
                    dw = vw;
                    break;
            }

            // set display size
            lp.width = (int) Math.ceil(dw * mVideoWidth / (double) mVideoVisibleWidth);
            // The size is scaled from the visible area to the full buffer so any padding falls
            // outside the screen. With a 720 visible height in a 736 buffer, 607.5 becomes
            // ceil(621.0) = 621.
            lp.height = (int) Math.ceil(dh * mVideoHeight / (double) mVideoVisibleHeight);
            surface.setLayoutParams(lp);
        }

        // The layout params are set again and the view redrawn, which triggers a new layout pass.
        surface.setLayoutParams(lp);
        surface.invalidate();
    }

    /**
     * 调整界面大小
     * @param sw
     * @param sh
     */
    private void changeMediaPlayerLayout(int sw, int sh) {
        // Sets LibVLC's scale and aspect ratio for the current mode while the surface fills the
        // screen. A scale of 0 tells LibVLC to fit the video to the window.
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    return;
                // A track rotated by 90 degrees has its width and height swapped for display.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;
                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    // A non-square sample aspect widens or narrows the video width before the
                    // ratio is compared.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    float video_SAR = (float) videoW / videoH;
                    float sar = (float) sw / sh;
                    float scale;
                    // Example: a 1920x1080 window and a 1280x720 track have equal ratios of 1.778,
                    // so the scale is 1920 / 1280 = 1.5.
                    if (sar >= video_SAR) {
                        scale = (float) sw / videoW;
                    } else {
                        scale = (float) sh / videoH;
                    }
                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    // Fill forces the window's ratio, such as "1920:1080", onto the video, swapped
                    // for rotated tracks, so it stretches to cover the window.
                    mMediaPlayer.setScale(0);
                    mMediaPlayer.setAspectRatio(!videoSwapped ? ("" + sw + ":" + sh)
                            : ("" + sh + ":" + sw));
                }
                break;
            }

            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            // Scale 1 shows one video pixel per screen pixel.
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
            default:
                Log.i(TAG, "changeMediaPlayerLayout default");
                break;
        }
    }

    /**
     * Created in onCreate and released in onDestroy. mMediaPlayer is created by initAndStartPlayer
     * and released and set to null by destroyPlayer.
     */
    LibVLC mLibVLC = null;
    MediaPlayer mMediaPlayer = null;

    /**
     * Geometry from the latest onNewVideoLayout. All values stay zero until the first callback,
     * which updateVideoSurfaces treats as an unknown size.
     */
    int mVideoHeight = 0;
    int mVideoWidth = 0;
    int mVideoVisibleHeight = 0;
    int mVideoVisibleWidth  = 0;
    int mVideoSarNum = 0;
    int mVideoSarDen = 0;

    IVLCVout mIVLCVout = null;
    /**
     * 初始化播放器
     */
    private void initAndStartPlayer(String rtspUrl) {
        // An empty URL means the camera has not been resolved yet. The call is skipped, and the
        // reconnect loop tries again later.
        if(TextUtils.isEmpty(rtspUrl))
            return;
        Log.e(TAG, "initAndStartPlayer: "+rtspUrl );
        // The player is built only once per surface lifetime and bound to the SurfaceView at the
        // surface's current size.
        if(mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer(mLibVLC);
            mMediaPlayer.setEventListener(this);
            mIVLCVout = mMediaPlayer.getVLCVout();
            if(this.surface != null) {
                mIVLCVout.setVideoView(this.surface);
            }

            // The SurfaceView is used directly here even when the check above found it null.
            int h = surface.getHeight();
            int w = surface.getWidth();
            Log.i(TAG, "SurfaceView w :" + w + ",h:" + h);
            mIVLCVout.setWindowSize(w, h);
            mIVLCVout.attachViews();
        }else {
            // A player that is still playing is left alone. Only a stopped or failed player is
            // given the media again.
            if(mMediaPlayer.isPlaying()) {
                handler.removeMessages(MSG_PLAYER_CONNECT);
                return;
            }
        }
        play(Uri.parse(rtspUrl));
    }

    /**
     * 连接至rtsp服务器
     */
    private void play(Uri uri) {
        // A URI without a scheme is treated as a file path. Any other URI goes to LibVLC as a URI.
        Log.i(TAG, "player uri.getScheme():" + uri.getScheme());
        Media m = null;
            if(uri.getScheme() == null) {
                Log.i(TAG, "player uri.getPath():" + uri.getPath());
                m = new Media(mLibVLC, uri.getPath());
            }else
                m = new Media(mLibVLC, uri);

        //降低网络缓存时间，加快首帧显示
        m.addOption(":network-caching=100");
        mMediaPlayer.setMedia(m);
        // The player keeps its own reference after setMedia, so the local Media is released before
        // playback starts.
        m.release();
        mMediaPlayer.play();
    }


    /**
     * Ties the player to the surface's lifetime: creation starts the connect loop, and destruction
     * releases the player so a new one binds to the next surface.
     */
    class SurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogHelper.d(TAG, "surfaceCreated");

            bSurfaceOK = true;
            // The connect loop starts only when no player exists or the player is not playing.
            if (null == mMediaPlayer || ! mMediaPlayer.isPlaying()) {
                LogHelper.d(TAG, "MSG_PLAYER_CONNECT");
                handler.sendEmptyMessage(MSG_PLAYER_CONNECT);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogHelper.d(TAG, "surfaceDestroyed");

            bSurfaceOK = false;
            destroyPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogHelper.d(TAG, String.format("surfaceChanged:%d,%d", width, height));
        }
    }

    /**
     * Synchronized so that two callers cannot release the same player. Pending connects are
     * cleared too, so the loop does not recreate the player on a surface that is going away.
     */
    private synchronized void destroyPlayer() {
        if (null != mMediaPlayer) {
            LogHelper.d(TAG, "Destroy Player ---");
            mMediaPlayer.release();
            mMediaPlayer = null;
            LogHelper.d(TAG, "Destroy Player FINISH");
            handler.removeMessages(MSG_PLAYER_CONNECT);
        }
    }

    /**
     * Binds the views that sit outside the orientation frames and starts the record icon blinking.
     */
    private void findLocalViews() {
        surface = (SurfaceView) findViewById(R.id.surfaceView);
        tvPrompt= (TextView) findViewById(R.id.tvPrompt);
        layoutFragLand = (RelativeLayout) findViewById(R.id.layoutFragLand);
        layoutFragPort = (RelativeLayout) findViewById(R.id.layoutFragPort);
        layoutEmrRecording = (RelativeLayout) findViewById(R.id.layoutEmrRecording);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTextEmrRecording = (TextView) findViewById(R.id.textEmrRecording);
        mTextEmrRecording.setVisibility(View.VISIBLE);

        mVideoImg = (ImageView) findViewById(R.id.video_icon);
        // Alpha goes from 1 to 0 over 1000 ms and back, repeating forever, which makes the icon
        // blink.
        imgAnimation = new AlphaAnimation(1, 0);
        imgAnimation.setDuration(1000);
        imgAnimation.setRepeatCount(Animation.INFINITE);
        imgAnimation.setRepeatMode(Animation.REVERSE);
        mVideoImg.setAnimation(imgAnimation);
    }

    /**
     * Both orientation frames hold the same ids, so the same fields point into whichever frame is
     * passed. Each call builds a new LineSwitchAdapter over the shared directoryBeanList.
     */
    private void findViewsFromFrag(RelativeLayout layoutFragment) {
        tvStorageAvailable = (TextView) layoutFragment.findViewById(R.id.tvStorageAvailable);
        ivBatteryCapacity = (ImageView) layoutFragment.findViewById(R.id.ivBatteryCapacity);
        ivWifiSignal = (ImageView) layoutFragment.findViewById(R.id.ivWifiSignal);

        ivSettings = (ImageView) layoutFragment.findViewById(R.id.ivSettings);
        ivBrowseFile = (ImageView) layoutFragment.findViewById(R.id.ivBrowseFile);
        ivCommand = (ImageView) layoutFragment.findViewById(R.id.ivCommand);

        layoutInfoBar = (LinearLayout) layoutFragment.findViewById(R.id.layoutInfoBar);
        layoutCommandBar = (RelativeLayout) layoutFragment.findViewById(R.id.layoutCommandBar);
        pbStorgeUsageVolume = (ProgressBar) layoutFragment.findViewById(R.id.pbStorgeUsageVolume);

        lineSwitchRecyclerView = (RecyclerView) layoutFragment.findViewById(R.id.recycler_view);
        lineSwitchRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // In landscape the line list scrolls vertically, and in portrait horizontally.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }else{
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        lineSwitchRecyclerView.setLayoutManager(linearLayoutManager);
        lineSwitchRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // creating recycler view lineSwitchAdapter
        lineSwitchAdapter = new LineSwitchAdapter(this, handler, directoryBeanList);
        // setting recycler view lineSwitchAdapter to recycler view
        lineSwitchRecyclerView.setAdapter(lineSwitchAdapter);

        switchSensorBtn = (Button) layoutFragment.findViewById(R.id.switch_sensor);
        sensorNumTxt = (TextView) layoutFragment.findViewById(R.id.sensor_num);
        sensorIdTxt = (TextView) layoutFragment.findViewById(R.id.sensor_id);
        //双目显示切换按钮，单目隐藏按钮
        switchSensorBtn.setVisibility(View.INVISIBLE);
        //双目显示切换摄像头状态文字，单目隐藏文字
        sensorIdTxt.setVisibility(View.INVISIBLE);
    }

    /**
     * 更新信息栏（摄像头、录像、电量、存储状态）
     */
    private void updateInfoBar() {
        //双目显示切换摄像头状态信息，单目显示单目状态信息
        if (!(camnum ==null || "".equals(camnum))) {
            // A null or empty camnum leaves the sensor views as they are. "2" shows the switch
            // button and a front or back label for mCamId, and any other value shows the
            // single-sensor text.
            if (("2").equals(camnum)) {
                sensorNumTxt.setText(getResources().getString(R.string.shuang_sensor));
                //双目显示切换按钮，单目隐藏按钮
                switchSensorBtn.setVisibility(View.VISIBLE);
                //双目显示切换摄像头状态文字，单目隐藏文字
                sensorIdTxt.setVisibility(View.VISIBLE);
                //当角标在前置摄像头，显示前置
                if (mCamId == 0) {
                    sensorIdTxt.setText(getResources().getString(R.string.front_sensor));
                } else {
                    sensorIdTxt.setText(getResources().getString(R.string.back_sensor));
                }
            } else {
                sensorNumTxt.setText(getResources().getString(R.string.dan_sensor));
                //双目显示切换按钮，单目隐藏按钮
                switchSensorBtn.setVisibility(View.INVISIBLE);
                //双目显示切换摄像头状态文字，单目隐藏文字
                sensorIdTxt.setVisibility(View.INVISIBLE);
            }
        }
        LogHelper.d(TAG, "workState = " + GlobalData.CAMERA_DEVICE.workState);

        // The emergency overlay follows the cached work state on every refresh.
        if ("STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {
            LogHelper.d(TAG, "updateInfoBar layoutEmrRecording visible");
            layoutEmrRecording.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mTextEmrRecording.setVisibility(View.VISIBLE);
        } else {
            LogHelper.d(TAG, "updateInfoBar layoutEmrRecording gone");
            layoutEmrRecording.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mTextEmrRecording.setVisibility(View.INVISIBLE);
        }
        // The record icon blinks only while the cached state is STATEMNG_START.
        if ("STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.workState)) {
            Log.e(TAG, "updateInfoBar: 在录像" );
            mVideoImg.setAnimation(imgAnimation);
            mVideoImg.setVisibility(View.VISIBLE);
        } else {
            mVideoImg.clearAnimation();
            mVideoImg.setVisibility(View.INVISIBLE);
        }

        // Battery display precedence: no info clears the icon, charging plays the frame animation,
        // AC power shows the full icon, and otherwise the capacity becomes the drawable level.
        if (GlobalData.CAMERA_DEVICE.batteryInfo == null) {
            LogHelper.e(TAG, "==========电池电量为空==========");
            ivBatteryCapacity.setImageBitmap(null);
        } else if (GlobalData.CAMERA_DEVICE.batteryInfo.bCharging) {
            LogHelper.e(TAG, "==========电池在充电==========");
            ivBatteryCapacity.setImageResource(R.drawable.animation_charging);
            AnimationDrawable frameAnim = (AnimationDrawable) ivBatteryCapacity.getDrawable();

            frameAnim.start();
        } else if (GlobalData.CAMERA_DEVICE.batteryInfo.bAC) {
            LogHelper.e(TAG, "==========电源供电==========");
            ivBatteryCapacity.setImageResource(R.drawable.top_icon_battery_5);
        } else {
            LogHelper.d(TAG, "==========显示电量==========");
            ivBatteryCapacity.setImageResource(R.drawable.level_battery);
            if (GlobalData.CAMERA_DEVICE.batteryInfo != null) {
                LogHelper.d(TAG, "==========电量等级==========" + GlobalData.CAMERA_DEVICE.batteryInfo.capactiy);
                ivBatteryCapacity.setImageLevel(GlobalData.CAMERA_DEVICE.batteryInfo.capactiy);
            }
        }

        // The usage bar is shown only for card states 0 or 1 with a positive total and a
        // non-negative free value. Any other case shows the no-card text.
        if ((GlobalData.CAMERA_DEVICE.sdCardInfo != null)
                && (GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 0
                || (GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 1))
                && (GlobalData.CAMERA_DEVICE.sdCardInfo.sdtotalspace > 0 && GlobalData.CAMERA_DEVICE.sdCardInfo.sdfreespace >= 0)) {

            pbStorgeUsageVolume.setVisibility(View.VISIBLE);
            tvStorageAvailable.setVisibility(View.VISIBLE);

            //录像容量条
            pbStorgeUsageVolume.setMax(GlobalData.CAMERA_DEVICE.sdCardInfo.sdtotalspace);
            // The bar's progress is the free value out of the total. The label divides both by
            // 1000, so free 12500 and total 30000 read "12.5G/30.0G".
            pbStorgeUsageVolume.setProgress(GlobalData.CAMERA_DEVICE.sdCardInfo.sdfreespace);
            tvStorageAvailable.setText(String.format("%.1fG/%.1fG",
                    GlobalData.CAMERA_DEVICE.sdCardInfo.sdfreespace / 1000.0f,
                    GlobalData.CAMERA_DEVICE.sdCardInfo.sdtotalspace / 1000.0f));
        } else {
            pbStorgeUsageVolume.setVisibility(View.INVISIBLE);
            tvStorageAvailable.setVisibility(View.VISIBLE);
            tvStorageAvailable.setText(R.string.error_no_sd);
        }
    }

    /**
     * 设置条状态
     */
    private void updateSettingBar() {
        ivSettings.setVisibility(View.VISIBLE);
    }

    /**
     * 更新命令状态
     */
    private void updateCommandBar() {
        ivBrowseFile.setVisibility(View.VISIBLE);
        ivCommand.setImageResource(R.drawable.selector_capture);
    }

    private void findIncludedViews() {
        // Shows the frame for the current orientation, hides the other, and binds the fields to
        // the visible one.
        boolean orientationLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (orientationLandscape) {
            layoutFragPort.setVisibility(View.GONE);
            layoutFragLand.setVisibility(View.VISIBLE);
            findViewsFromFrag(layoutFragLand);
        } else {
            layoutFragLand.setVisibility(View.GONE);
            layoutFragPort.setVisibility(View.VISIBLE);
            findViewsFromFrag(layoutFragPort);
        }

    }

    private void updateUIByModeAndWorkState() {
        // Redraws the info, command and settings bars from cached device state.
        updateInfoBar();
        updateCommandBar();
        updateSettingBar();
    }

    private void setSurfaceBlack() {
        // Painting is skipped when no surface exists, because locking would have nothing to draw
        // on.
        if (!bSurfaceOK) {
            return;
        }

        SurfaceHolder holder = surface.getHolder();
        // lockCanvas returns null when the surface cannot be locked, so the opaque black fill is
        // only drawn and posted on success.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawARGB(255, 0, 0, 0);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private void hidePopwinMenu() {
        if (null != mWindow && mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes the activity, and the key is still passed to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                LogHelper.d(TAG, "KeyEvent.KEYCODE_BACK4");
                this.finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes ACTION_DOWN, which Android requires before it delivers the
        // matching ACTION_UP. DOWN shows the bars and cancels auto-hide, and UP schedules the hide
        // for 5000 ms later.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isShowOverlay = true;
                handler.removeCallbacks(fullScreenTask);

                layoutInfoBar.setVisibility(View.VISIBLE);
                layoutCommandBar.setVisibility(View.VISIBLE);
                updateUIByModeAndWorkState();

                break;
            case MotionEvent.ACTION_UP:
                handler.postDelayed(fullScreenTask, 5000);

                break;
        }
        return true;
    }

    /**
     * Reacts to HiCamPlayer callbacks by scheduling reconnects and toggling the emergency overlay
     * through MsgHandler.
     */
    class AhPlayerListener implements HiCamPlayer.HiCamPlayerStateListener {

        @Override
        public void onError(HiCamPlayer player, String errorMsg, int errorCode) {
            LogHelper.e(TAG, "player onError " + errorMsg);
            // Errors are ignored without a surface, since no player could be attached.
            if (!bSurfaceOK) {
                return;
            }
            handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 500);
        }

        @Override
        public void onFinish(HiCamPlayer player) {
            // When playback ends, a reconnect and a progress toggle are scheduled 250 ms later.
            handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 250);
            handler.sendEmptyMessageDelayed(MSG_POST_PROGRESSBAR, 250);
        }

        @Override
        public void onStateChange(HiCamPlayer player, HiCamPlayer.HiCamPlayerState state) {
            // Any state change that leaves the player not playing schedules the same reconnect and
            // toggle.
            if (!player.isPlaying()) {
                handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 250);
                handler.sendEmptyMessageDelayed(MSG_POST_PROGRESSBAR, 250);
            }
        }

        @Override
        public void onASRChange(HiCamPlayer player) {
        }

        @Override
        public void onBufferingUpdate(HiCamPlayer player, int percent) {
        }
    }


    /**
     * Runs every view update on the main thread. handleMessage drops the message if the activity
     * in the weak reference has been collected.
     */
    private class MsgHandler extends Handler {
        private WeakReference<PreviewMainActivity2> activity = null;

        public MsgHandler(PreviewMainActivity2 activity) {
            this.activity = new WeakReference<PreviewMainActivity2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewMainActivity2 mainActivity = activity.get();
            if (null == mainActivity) {
                LogHelper.d(TAG, "MsgHandler: weakReference is NULL, gave up handle message");
                return;
            }

            LogHelper.d(TAG, "msg.what = " + msg.what);
            switch (msg.what) {
                case MSG_COMMAND_RESULT:
                    // arg1 carries a string resource id for the saved prompt.
                    promptSaved(msg.arg1);
                    break;
                case MSG_STATE_INFO:
                    mainActivity.updateInfoBar();
                    break;
                case MSG_HIDE_SAVED:
                    // Only the text is blanked. The prompt view stays visible.
                    mainActivity.tvPrompt.setText("");
                    break;
                case MSG_PLAYER_CONNECT://连接视频流界面
                    // Each tick clears queued ticks, tries to connect, then re-arms itself 1000 ms
                    // later. The loop keeps running, and a tick that finds the player playing does
                    // nothing. destroyPlayer breaks the loop by removing the pending tick.
                    removeMessages(MSG_PLAYER_CONNECT);
                    mainActivity.initAndStartPlayer(mRtspURL);
                    sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 1000);
                    break;
                case MSG_SD_PROMPT://储存提示
                    promptSdInfo(msg.arg1);
                    break;
                case MSG_PREFERENCE_LOADED:
                    mainActivity.updateUIByModeAndWorkState();
                    break;
                case MSG_CONFIGURATION_CHANGED:
                    mainActivity.processMsgConfigurationChanged();
                    break;
                case MSG_ENABLE_BUTTONS:
                    mainActivity.setCmdMsgEnable(true);
                    break;
                case MSG_DESTROY_PLAYER:
                    mainActivity.destroyPlayer();
                    break;
                case MSG_POST_ERROR:
                    ToastManager.displayToast(PreviewMainActivity2.this, R.string.no_connect_chamhnl);
                    break;
                case MSG_BLACK_SURFACE:
                    Log.e(TAG, "handleMessage: MSG_BLACK_SURFACE");
                    mainActivity.setSurfaceBlack();
                    break;
                case MSG_DEVICE_DISCONNECTED:
                    mainActivity.backToDeviceManage();
                    break;
                case LINE_CHANGE_CLICK:
                    // msg.obj is cast to String and shown after 播放 in a toast.
                    String lineChangeClickTxt = (String) msg.obj;
                    ToastManager.displayToast(PreviewMainActivity2.this, "播放" + lineChangeClickTxt);
                    break;
                case MSG_REFRESH_SENSOR_ID:
                    LogHelper.d(TAG, "MSG_REFRESH_SENSOR_ID: mCamChnl = " + mCamChnl);
                    // Reconnects once to the URL the switch thread just set, after it stopped the
                    // old player.
                    mainActivity.initAndStartPlayer(mRtspURL);
                    break;
                // Non-live modes found in onCreate show their toast and return to
                // DeviceManageActivity.
                case MSG_PLACK_MODE:
                    ToastManager.displayToast(PreviewMainActivity2.this, R.string.playback_mode_no_live_play);
                    Intent intent = new Intent(PreviewMainActivity2.this, DeviceManageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case MSG_UVC_MODE:
                    ToastManager.displayToast(PreviewMainActivity2.this, R.string.uvc_mode_no_live_play);
                    Intent intentUVC = new Intent(PreviewMainActivity2.this, DeviceManageActivity.class);
                    intentUVC.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentUVC);
                    break;
                case MSG_USB_STORAGE_MODE:
                    ToastManager.displayToast(PreviewMainActivity2.this, R.string.storage_mode_no_live_play);
                    Intent intentStorage = new Intent(PreviewMainActivity2.this, DeviceManageActivity.class);
                    intentStorage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentStorage);
                    break;
                case MSG_POST_PROGRESSBAR:  //紧急录像进度条
                    // Flips the emergency overlay: a visible overlay is hidden while its text
                    // stays visible, and a hidden one is shown with its progress bar.
                    if (layoutEmrRecording.getVisibility() == View.VISIBLE) {
                        mTextEmrRecording.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        layoutEmrRecording.setVisibility(View.INVISIBLE);
                    } else {
                        mTextEmrRecording.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        layoutEmrRecording.setVisibility(View.VISIBLE);
                    }
                    break;
                case GET_LINE_REFRESH_UI:
                    // The adapter is notified only when the list has entries.
                    if (directoryBeanList != null && directoryBeanList.size() > 0) {
                        lineSwitchAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    //按钮被触摸时同样刷新浮层显示
    class setTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false lets the button's click listener still run after the overlay timer
            // is reset.
            PreviewMainActivity2.this.onTouchEvent(motionEvent);
            return false;
        }
    }

    /**
     * Runs on the timer thread every 3000 ms and makes blocking device calls. Its results reach
     * the UI only through the MSG_STATE_INFO message posted at the end.
     */
    class UpdateStateTask extends TimerTask {

        @Override
        public void run() {
            int iBatteryCapacity = GlobalData.CAMERA_DEVICE.getBatteryInfo();
            // A battery reply of -1 is treated as a lost device and finishes the activity. The
            // rest of this run still executes.
            if (-1 == iBatteryCapacity) {
                LogHelper.e(TAG, "获取电量百分比失败，finish");
                PreviewMainActivity2.this.finish();
            }

            GlobalData.CAMERA_DEVICE.getSdCardInfo();

            // Attributes are retried on each run until the call returns 0.
            if (!deviceAttrLoaded) {
                if (0 == GlobalData.CAMERA_DEVICE.getDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr)) {
                    deviceAttrLoaded = true;
                }
            }

            // Loads preferences and camera count once per start and derives the cached work state.
            // An emergency flag wins over running, and neither gives WORK_STATE_IDLE.
            if (!remotePreferLoaded) {
                GlobalData.CAMERA_DEVICE.loadRemotePreferences();
                camnum =GlobalData.CAMERA_DEVICE.getCamNum();
                Common.WorkState workState = new Common.WorkState();
                GlobalData.CAMERA_DEVICE.getWorkState(workState);
                if ("true".equals(workState.emrrecord)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
                } else if ("true".equals(workState.running)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
                } else {
                    GlobalData.CAMERA_DEVICE.workState = "WORK_STATE_IDLE";
                }

                remotePreferLoaded = true;
            }

            int connectResult = GlobalData.CAMERA_DEVICE.setConnect();
            LogHelper.d(TAG, "(timer != null) = " + (timer != null));
            // -2222 from setConnect triggers a new registration, but only while the timer is still
            // set. If registration fails, the activity finishes and returns to
            // DeviceManageActivity.
            if (connectResult == -2222) {
                if (timer != null) {
                    if (0 != GlobalData.CAMERA_DEVICE.registerClient()) {
                        LogHelper.e(TAG, "设置实时连接失败，finish");
                        PreviewMainActivity2.this.finish();

                        Intent intent = new Intent(PreviewMainActivity2.this, DeviceManageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }

            // A null channel is resolved again from the preview camera id on a separate thread.
            if (mCamChnl == null) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        mCamId = Integer.parseInt(GlobalData.CAMERA_DEVICE.getPreviewCamId());
                        mCamChnl =GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);

                        mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);
                    }
                }.start();
            }
            LogHelper.d(TAG, " setConnect() = " + connectResult + ", mCamId = " + mCamId + " mCamChnl = " + mCamChnl + ", camnum = " + camnum);
            // Redraws the info bar on the main thread from the values refreshed above.
            handler.sendEmptyMessage(MSG_STATE_INFO);
        }
    }

    /**
     * Posted 5000 ms after the last touch. It hides both bars and records that fact in
     * isShowOverlay, so a rotation keeps them hidden.
     */
    class FullScreenTask implements Runnable {

        @Override
        public void run() {
            LogHelper.d(TAG, "Set FullScreen");
            isShowOverlay = false;
            layoutInfoBar.setVisibility(View.INVISIBLE);
            layoutCommandBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the signal icon and the access point address while the activity is resumed.
     */
    class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            WifiManager wifiMgr = (WifiManager) context.getSystemService(WIFI_SERVICE);

            LogHelper.d(TAG, "WifiBroadcastReceiver action = " + action);

            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {//信号强度变化
                // RSSI is bucketed into five levels, 0 to 4, and used as the signal drawable's
                // level.
                int wifiLevel = WifiManager.calculateSignalLevel(wifiMgr.getConnectionInfo().getRssi(), 5);
                PreviewMainActivity2.this.ivWifiSignal.setImageLevel(wifiLevel);

            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo =
                        intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                LogHelper.d(TAG, "networkInfo.getDetailedState = " + networkInfo.getDetailedState());

                // On a connection, the first SSID is remembered. A later connection to a different
                // SSID returns without updating the BSSID.
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    String currentSSID = PreviewMainActivity2.this.disconnectReceiver.mHiWifiManager.getConnectWifiName();

                    if (PreviewMainActivity2.this.mStrSSID == null
                            || PreviewMainActivity2.this.mStrSSID.equals("")) {
                        PreviewMainActivity2.this.mStrSSID = currentSSID;
                    } else if (currentSSID != null
                            && !PreviewMainActivity2.this.mStrSSID.equals(currentSSID)) {
                        LogHelper.d(TAG, "startWifiSet");
                        return;
                    }

                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    if (null != wifiInfo) {
                        GlobalData.CAMERA_DEVICE.macAddress = wifiInfo.getBSSID();
                    }
                }
            }
        }
    }

    /**
     * Parses each device broadcast's "data" extra into a Message. Only sync-state messages are
     * handled, and anything that fails to parse is dropped.
     */
    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String messageBody = intent.getStringExtra("data");
            Message msg = SyncMessageManager.parseSyncMessage(messageBody);
            if (null == msg) {
                return;
            }
            Log.e(TAG, "onReceive: ===="+msg.what );
            switch (msg.what) {
                case SyncMessageManager.MSG_SYNC_STATE:
                    processMsgSyncState((SyncStateMessage) msg.obj);
                    break;
                default:
                    break;
            }

        }
    }

}
