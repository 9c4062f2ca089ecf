/*
 * Shows a camera device's live video stream on a SurfaceView, with an overlay of battery, storage,
 * recording and camera-selection state kept in step with the shared GlobalData.CAMERA_DEVICE.
 * Calls to the device run on worker threads, the timer thread or one background HandlerThread, and
 * their results reach the UI only as messages posted to MsgHandler on the main thread. The player
 * starts once the surface exists and onStart has fetched an RTSP URL; MSG_PLAYER_CONNECT keeps
 * reposting itself each second until a run finds playback going. A 3 s timer polls battery, SD
 * card and connection. Broadcast receivers handle device sync events, Wi-Fi changes, the home key,
 * screen-off and finished downloads, and several of them send the user back to
 * DeviceManageActivity.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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

import androidx.core.content.ContextCompat;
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
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.selnelor.dashcam.utils.LogHelper;
import com.selnelor.dashcam.widget.IOSAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewMainActivity extends Activity {
	private WifiDisconnectReceiver disconnectReceiver;
	private DownloadReceiver downloadReceiver;
	/**
	 * Message codes that MsgHandler switches on. Worker threads, receivers and player callbacks
	 * post these codes so that the matching view work runs on the main thread.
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
	private final int GET_LINE_REFRESH_UI = 17;// 线路列表
	private final int LINE_CHANGE_CLICK = 28;// 线路监听
	private final int MSG_REFRESH_SENSOR_ID = 29;// 切换摄像头
	private final int MSG_PLACK_MODE = 30;
	private final int MSG_UVC_MODE = 31;
	private final int MSG_USB_STORAGE_MODE = 32;
	private final int MSG_RESPONSE_ERROR = 403;
	private final int MSG_POST_ERROR = 404;
	private final int MSG_POST_PROGRESSBAR = 33;
	private ImageView ivBatteryCapacity;
	private ImageView ivSettings;
	private ImageView ivBrowseFile;
	private ImageView ivCommand;
	private ImageView ivWifiSignal;
	private TextView tvPrompt;
	private RecyclerView lineSwitchRecyclerView;// 线路列表
	private SurfaceView surface;
	private SurfaceHolder holder;
	private WifiBroadcastReceiver wifiReceiver;
	private LinearLayout layoutInfoBar;// 顶部信息栏
	private RelativeLayout layoutCommandBar;// 底部拍照按钮
	private RelativeLayout layoutFragLand = null;// 横屏
	private RelativeLayout layoutFragPort = null;// 竖屏
	private ProgressBar mProgressBar;
	private TextView mTextEmrRecording;
	private RelativeLayout layoutEmrRecording = null;
	private Animation imgAnimation;
	private ImageView mVideoImg;
	private ProgressDialog snapDialog;
	private ProgressBar pbStorgeUsageVolume;
	private HomeKeyReceiver homeKeyReceiver;
	private TextView tvStorageAvailable;
	private HandlerThread mHandlerThread;
	private Handler mBackgroundHandler;
	/**
	 * Static, so every instance of this activity shares one player. Setup and release both lock on
	 * PreviewMainActivity.class; volatile lets the main thread and worker threads see the current
	 * reference.
	 */
	private static volatile HiCamPlayer player = null;
	/**
	 * True only between surfaceCreated and surfaceDestroyed. Player setup, onError reconnects and
	 * setSurfaceBlack all return early while it is false, so the player is never given a dead
	 * holder.
	 */
	private volatile boolean bSurfaceOK = false;
	private DisplayMetrics mPortraitDM;
	/**
	 * Counts back-to-back failed start attempts in initAndStartPlayer. It resets to zero only when
	 * the connect_failed toast is shown.
	 */
	private int connectCount = 0;
	/**
	 * Main-thread handler for every MSG_* code. Background work posts here rather than touching
	 * views itself.
	 */
	private final MsgHandler handler = new MsgHandler(this);
	/**
	 * False after FullScreenTask hides the bars and true again on touch-down.
	 * processMsgConfigurationChanged reads it to give the newly bound bars the same visibility.
	 */
	private boolean isShowOverlay = true;
	private FullScreenTask fullScreenTask;
	private Timer timer;
	private MessageReceiver messageReceiver;
	/**
	 * Both flags make the timer task do one-time work. deviceAttrLoaded stays false until
	 * getDeviceAttr returns 0. remotePreferLoaded is cleared in each onStart, so preferences and
	 * work state reload after every restart.
	 */
	private boolean deviceAttrLoaded = false;
	private boolean remotePreferLoaded = false;
	/**
	 * Toggles between 0 and 1. The switch button and the failed-switch rollback both flip it
	 * before re-deriving mCamChnl and mRtspURL from it.
	 */
	private int mCamId = 0;// 播放use的camID
	private String mCamChnl = "1";// 摄像头通道
	/**
	 * Starts empty. initAndStartPlayer ignores an empty URL, so no player is built until the
	 * onStart thread fills this in.
	 */
	private String mRtspURL = "";// 视屏url
	/**
	 * Holds the SSID seen on the first CONNECTED broadcast after each onStop. Later broadcasts
	 * from a different SSID skip the MAC update.
	 */
	private String mStrSSID;
	private Button switchSensorBtn;// 切换前后摄按钮
	private TextView sensorNumTxt;// 一路/两路
	private TextView sensorIdTxt;// 前后摄
	private boolean IsTOcamchnl = false;
	private PopupWindow mWindow = null;

	/**
	 * Reacts to player callbacks by scheduling reconnect attempts on the main handler. Callbacks
	 * that need no reaction are left empty.
	 */
	class AhPlayerListener implements HiCamPlayer.HiCamPlayerStateListener {

		@Override
		public void onStateChange(HiCamPlayer player, HiCamPlayer.HiCamPlayerState state) {
			// A state change while still playing needs no action. Any other change is treated as a
			// lost stream.
			if (player.isPlaying()) {
				return;
			}
			// Reconnects after 250 ms and flips the emergency-recording overlay through
			// MSG_POST_PROGRESSBAR.
			handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 250);// 未在播放时重连
			handler.sendEmptyMessageDelayed(MSG_POST_PROGRESSBAR, 250);
		}

		@Override
		public void onError(HiCamPlayer player, String info, int what) {
			LogHelper.e("PreviewMainActivity", "player onError " + info);
			// Skips the retry once the surface is gone, because initAndStartPlayer would return at
			// once anyway.
			if (!bSurfaceOK) {
				return;
			}
			handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 500);
		}

		@Override
		public void onFinish(HiCamPlayer player) {
			// A finished stream is handled like a stopped one: reconnect and toggle the overlay
			// after 250 ms.
			handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 250);
			handler.sendEmptyMessageDelayed(MSG_POST_PROGRESSBAR, 250);
		}

		@Override
		public void onASRChange(HiCamPlayer player) {

		}

		@Override
		public void onBufferingUpdate(HiCamPlayer player, int percent) {

		}
	}

	class SurfaceHolderCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			LogHelper.d("PreviewMainActivity", String.format("surfaceChanged:%d,%d", width, height));
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			LogHelper.d("PreviewMainActivity", "surfaceCreated");
			// Set before posting the connect message so the bSurfaceOK check in initAndStartPlayer
			// passes.
			bSurfaceOK = true;
			// Asks for a connect when there is no player or it is idle. If a stream is already
			// running on the shared player, nothing is posted.
			if (null == player || (player != null && !player.isPlaying())) {
				LogHelper.d("PreviewMainActivity", "MSG_PLAYER_CONNECT");
				handler.sendEmptyMessage(MSG_PLAYER_CONNECT);// 播放
			}

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			LogHelper.d("PreviewMainActivity", "surfaceDestroyed");
			// Cleared first so that player callbacks and queued connects arriving during release
			// do not try to use the holder.
			bSurfaceOK = false;
			destroyPlayer();
		}
	}

	/**
	 * True from onCreate until the first onResume. onStart reads it to skip the record-start
	 * command on the very first start.
	 */
	private boolean isCreate = false;// 判断开始录像

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		isCreate = true;
		LogHelper.e("--<>--", "PreviewMainActivity onCreate");
		findLocalViews();
		findIncludedViews();
		setButtonListeners();
		// Passing null makes resizeSurfaceView read the current configuration, so the surface is
		// sized before the holder callback is added.
		resizeSurfaceView(null);
		holder = surface.getHolder();
		holder.addCallback(new SurfaceHolderCallback());
		fullScreenTask = new FullScreenTask();
		Intent intent = new Intent(this, MessageService.class);
		startService(intent);
		// A single background looper runs registerClient and snap commands one at a time, in the
		// order they were posted, off the main thread.
		mHandlerThread = new HandlerThread("Thread for PHOTO/RECORD CGI");
		mHandlerThread.start();
		mBackgroundHandler = new Handler(mHandlerThread.getLooper());
		// Sets the type on the shared device record before any device call from this screen.
		GlobalData.CAMERA_DEVICE.deviceAttr.type = "117";
		homeKeyReceiver = new HomeKeyReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(homeKeyReceiver, filter);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Records the BSSID and SSID of the current Wi-Fi link on the shared device, if there is a
		// connection info object to read from.
		if (null != info) {
			GlobalData.CAMERA_DEVICE.macAddress = info.getBSSID();
			GlobalData.CAMERA_DEVICE.SSID = info.getSSID();
		}
		messageReceiver = new MessageReceiver();
		// Not exported, so only broadcasts sent from inside this app with this action reach
		// processMsgSyncState.
		ContextCompat.registerReceiver(this, messageReceiver, new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		// Asks the device for its work mode off the main thread. PLAYBACK, UVC and USB_STORAGE
		// each post a message that shows a toast and returns to DeviceManageActivity after 200 ms.
		// Any other mode keeps the preview.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String mode = GlobalData.CAMERA_DEVICE.getWorkMode();
				Log.e("PreviewMainActivity", "run: 播放模式" + mode);
				if ("PLAYBACK".equals(mode)) {
					handler.sendEmptyMessageDelayed(MSG_PLACK_MODE, 200);
				} else if ("UVC".equals(mode)) {
					handler.sendEmptyMessageDelayed(MSG_UVC_MODE, 200);
				} else if ("USB_STORAGE".equals(mode)) {
					handler.sendEmptyMessageDelayed(MSG_USB_STORAGE_MODE, 200);
				}
			}
		}).start();

		// Registration runs on the background looper, so the snap commands posted later queue
		// behind it.
		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				GlobalData.CAMERA_DEVICE.registerClient();
			}
		});
	}

	/**
	 * The same list object is handed to each LineSwitchAdapter built in findViewsFromFrag.
	 * Refilling it and posting GET_LINE_REFRESH_UI is enough for whichever adapter is current to
	 * redraw.
	 */
	private List<DirectoryBean> directoryBeanList = new LinkedList<DirectoryBean>();
	private LineSwitchAdapter lineSwitchAdapter;

	/**
	 * 线路列表数据
	 */
	private void initLineSwitchData() {
		// Clears the list and refills it on a worker thread, then asks the main thread to notify
		// the adapter.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (directoryBeanList != null && directoryBeanList.size() > 0) {
					directoryBeanList.clear();
				}
				// Builds 20 entries with ids "0" to "19" and display numbers 1 to 20. For example,
				// i = 4 gives id "4" and name 线路5.
				for (int i = 0; i < 20; i++) {
					DirectoryBean lineData = new DirectoryBean();
					lineData.setId("" + i);
					lineData.setName("线路" + (i + 1));
					directoryBeanList.add(lineData);
				}
				handler.sendEmptyMessage(GET_LINE_REFRESH_UI);
			}
		}).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogHelper.e("PreviewMainActivity", "onStart");
		// Network lookups of camera id, channel and URL must stay off the main thread. Their
		// results go back only through handler messages.
		new Thread() {// 获取camId
			@Override
			public void run() {
				super.run();
				Log.e("PreviewMainActivity", "run: 预览==" + GlobalData.CAMERA_DEVICE.getPreviewCamId());
				// With no preview cam id the prompt is cleared (arg1 -1 also re-enables capture),
				// and no URL is fetched in this run.
				if (GlobalData.CAMERA_DEVICE.getPreviewCamId() == null) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_SD_PROMPT;
					msg.arg1 = -1;
					handler.sendMessage(msg);
					return;
				}
				// Channel depends on cam id, and URL depends on channel. So the three lookups must
				// run in this order before the connect is posted.
				mCamId = Integer.parseInt(GlobalData.CAMERA_DEVICE.getPreviewCamId());
				mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);// 获取Channel
				mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);// 获取视频地址
				handler.sendEmptyMessage(MSG_PLAYER_CONNECT);
				// SD卡提示
				sdState = GlobalData.CAMERA_DEVICE.getSdPromptInfo();
				if (sdState != null) {
					switch (sdState) {
					case "SDPROMPT_OUT":
						resId = R.string.sd_prompt_out;
						break;
					case "SDPROMPT_AVAILABLE":
						resId = -1;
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
					}
					Message msg = handler.obtainMessage();
					msg.what = MSG_SD_PROMPT;
					msg.arg1 = resId;
					handler.sendMessage(msg);
				}
				LogHelper.e("PreviewMainActivity",
						"onCreate mCamId = " + mCamId + ", camchnl = " + mCamChnl + ", mRtspURL = " + mRtspURL);
			}
		}.start();
		// Runs only when onStart follows an onStop without a fresh onCreate, such as on return
		// from settings or the file browser. Recording is restarted there unless emergency
		// recording is under way.
		if (!isCreate) {
			new Thread(new Runnable() {// 开始录像
				@Override
				public void run() {
					if (!"STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {
						LogHelper.d("PreviewMainActivity",
								"RecordCommandStartOrStop onStart = " + GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("start").returnCode);
					}
					LogHelper.d("PreviewMainActivity", "GlobalData.CAMERA_DEVICE.workState = " + GlobalData.CAMERA_DEVICE.workState);
				}
			}).start();
		}
		// Cleared so the timer's first run reloads remote preferences, camera count and work
		// state.
		remotePreferLoaded = false;
		// Daemon timer whose first run is immediate (new Date()), then every 3000 ms. onStop
		// cancels it, and the next onStart builds a new one.
		timer = new Timer("updateStateTimer", true);
		timer.schedule(new UpdateStateTask(), new Date(), 3000);
		downloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered here and removed in onStop, so snap downloads are reported only while the
		// screen is started.
		registerReceiver(downloadReceiver, filter);
		// Draws the bars right away from the cached state. The timer's MSG_STATE_INFO refreshes
		// them later.
		updateUIByModeAndWorkState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogHelper.d("PreviewMainActivity", "onStop");
		if (timer != null) {
			// Cancelling and nulling the timer also makes a timer run already in progress skip its
			// registerClient retry, which checks timer != null.
			timer.cancel();
			timer = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		// Stops a pending auto-hide. onResume posts it again through resetFullScreenTask.
		handler.removeCallbacks(fullScreenTask);
		// The player is released on every stop and rebuilt after onStart fetches the URL again.
		destroyPlayer();
		// Forgets the remembered SSID so that the first CONNECTED broadcast after the next resume
		// records the current one.
		mStrSSID = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogHelper.d("PreviewMainActivity", "onPause");
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		if (disconnectReceiver != null) {
			// release is called on the Wi-Fi disconnect receiver before it is unregistered.
			disconnectReceiver.release();
			unregisterReceiver(disconnectReceiver);
			disconnectReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		LogHelper.d("PreviewMainActivity", "onDestroy");
		// Drops every queued UI message and the posted full-screen task, so nothing touches views
		// after destruction.
		handler.removeCallbacksAndMessages(null);
		// Stops the background looper. Snap or registration work still queued on it is removed on
		// the next line.
		mHandlerThread.quit();
		mBackgroundHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(messageReceiver);
		messageReceiver = null;
		unregisterReceiver(homeKeyReceiver);
		homeKeyReceiver = null;
		// Resets the shared work state before the device is unregistered on a worker thread.
		GlobalData.CAMERA_DEVICE.workState = "WORK_STATE_IDLE";
		new Thread() {
			@Override
			public void run() {
				GlobalData.CAMERA_DEVICE.unregisterClient();
			}
		}.start();
		super.onDestroy();
	}

	private void backToDeviceManage() {
		Intent intent = new Intent(this, DeviceManageActivity.class);
		// CLEAR_TOP brings an existing DeviceManageActivity to the front and finishes the
		// activities above it in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogHelper.d("PreviewMainActivity", "onConfigurationChanged");
		// Resizes the surface at once, then removes any pending rebuild before sending one, so
		// rapid rotations cause a single view rebind.
		resizeSurfaceView(newConfig);
		handler.removeMessages(MSG_CONFIGURATION_CHANGED);
		handler.sendEmptyMessage(MSG_CONFIGURATION_CHANGED);
	}

	/**
	 * Rotation switches between the landscape and portrait bar layouts. Views and listeners must
	 * be re-found and re-attached before the state is redrawn into them.
	 */
	private void processMsgConfigurationChanged() {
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
		// Dismisses the popup menu if it is showing and turns the three command buttons back on.
		hidePopwinMenu();
		setCmdMsgEnable(true);
	}

	private void showSnapingDialog() {
		// Built lazily and reused until hideSnapingDialog drops it. It cannot be cancelled by
		// touch or back, so it stays up until the download broadcast hides it.
		if (snapDialog == null) {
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
		// Nulled even when it was already null, so the next showSnapingDialog builds a new dialog.
		snapDialog = null;
	}

	private void processMsgSyncState(SyncStateMessage msg) {
		String mode = msg.arg2;
		String workState = msg.arg1;
		String result = msg.result;
		String eventID = msg.eventid;
		String payload = msg.payload;
		LogHelper.e("PreviewMainActivity",
				"SyncMsg mode = " + mode + ", arg1 = " + workState + ", result = " + result + ", eventid = " + eventID + ", payload = " + payload);
		// Any mode without live view, or a power-off event, leaves this screen. Only PLAYBACK adds
		// a toast before returning to DeviceManageActivity.
		if ("PLAYBACK".equals(mode) || "STATEMNG_POWEROFF".equals(eventID) || "UVC".equals(mode) || "USB_STORAGE".equals(mode)) {
			if ("PLAYBACK".equals(mode)) {
				ToastManager.displayToast(this, R.string.playback_mode_no_live_play);
			}
			Intent intent = new Intent(this, DeviceManageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		Log.e("PreviewMainActivity", "processMsgSyncState: ====" + eventID);
		// A null event id maps to "", which matches no case. The STORAGE check below also skips
		// null ids.
		switch (eventID == null ? "" : eventID) {
			case "STATEMNG_START":
				/*
				 * 「录像」开始，下发成功
				 */
				if ("SUCCESS".equals(result)) {
					GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
					// A successful record start sets the shared work state and shows the blinking
					// record icon. The failure result leaves the UI unchanged.
					mVideoImg.setAnimation(imgAnimation);
					mVideoImg.setVisibility(View.VISIBLE);
				}
				break;
			case "STATEMNG_EMR_BEGIN":
				/*
				 * 「紧急录像」开始，下发成功
				 */
				if ("SUCCESS".equals(result)) {
					// Emergency recording hides the normal record icon and shows the emergency
					// overlay with its progress bar.
					GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
					mVideoImg.clearAnimation();
					mVideoImg.setVisibility(View.GONE);
					layoutEmrRecording.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					mTextEmrRecording.setVisibility(View.VISIBLE);
				}
				break;
			case "STATEMNG_EMR_END":
				/*
				 * 「紧急录像」结束，下发成功
				 */
				if ("SUCCESS".equals(result)) {
					// When emergency recording ends, the state returns to normal recording and the
					// blinking icon comes back.
					GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
					layoutEmrRecording.setVisibility(View.INVISIBLE);
					mVideoImg.setAnimation(imgAnimation);
					mVideoImg.setVisibility(View.VISIBLE);
				}
				break;
			case "STATEMNG_STOP":
				/*
				 * 「录像」结束，下发成功
				 */
				if ("SUCCESS".equals(result)) {
					GlobalData.CAMERA_DEVICE.workState = "STATEMNG_STOP";
					mVideoImg.clearAnimation();
					mVideoImg.setVisibility(View.GONE);
				}
				break;
			case "STORAGEMNG_DEV_ERROR":
			case "STORAGEMNG_FS_EXCEPTION":
			case "STORAGEMNG_FS_CHECK_FAILED":
			case "STORAGEMNG_MOUNT_FAILED":
				// SD card errors drop the cached card info. updateInfoBar then shows error_no_sd
				// and hides the usage bar.
				GlobalData.CAMERA_DEVICE.sdCardInfo = null;
				updateInfoBar();
				break;
			case "STORAGEMNG_DEV_UNPLUGED":
				// An unplugged card sends the user straight back to device management.
				GlobalData.CAMERA_DEVICE.sdCardInfo = null;
				backToDeviceManage();
				break;
			case "STATEMNG_TRIGGER":
				// STATEMNG_TRIGGER shows saved or unsaved for 1.5 s, depending on the result.
				if ("SUCCESS".equals(result))
					promptSaved(R.string.saved);
				else
					promptSaved(R.string.unsaved);
				break;
			case "STATEMNG_LIVE_SWITCH":// 切换摄像头
				Log.e("PreviewMainActivity", "processMsgSyncState: result==" + result);
				if ("SUCCESS".equals(result)) {
					// On success, the label follows the id that the switch button already set: 1
					// shows back_sensor and 0 shows front_sensor.
					if (mCamId == 1) {
						sensorIdTxt.setText(getResources().getString(R.string.back_sensor));
					} else {
						sensorIdTxt.setText(getResources().getString(R.string.front_sensor));
					}
				} else {
					// The switch button flipped mCamId before the device replied. On failure the
					// id is flipped back, channel and URL are re-derived, and the player is
					// stopped and restarted on the old stream.
					new Thread(new Runnable() {// 切换失败回到原摄像头
						@Override
						public void run() {
							if (mCamId == 0) {
								mCamId = 1;
							} else {
								mCamId = 0;
							}
							mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);// 获取Channel
							mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);// 获取视频地址
							// Removing pending connects before stopping means only the refresh
							// message and the single retry 1000 ms later start the restored
							// stream.
							handler.removeMessages(MSG_PLAYER_CONNECT);
							if (null != player) {
								player.stop();
							}
							handler.sendEmptyMessage(MSG_REFRESH_SENSOR_ID);
							handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 1000);
						}
					}).start();
					ToastManager.displayToast(this, R.string.live_switch_failed);
				}
				break;
		}

		// Every STORAGE event also updates the SD prompt line. The payload keyword is turned into
		// an index and then into a string resource.
		if (eventID != null && eventID.startsWith("STORAGE")) {
			int i;
			switch (payload) {
				case "SDPROMPT_OUT":
					i = 0;
					break;
				case "SDPROMPT_AVAILABLE":
					i = 1;
					break;
				case "SDPROMPT_SPEED_LOW":
					i = 2;
					break;
				case "SDPROMPT_PREPARING":
					i = 3;
					break;
				case "SDPROMPT_ERROR_PLUG":
					i = 4;
					break;
				case "SDPROMPT_DAMAGED_CHANGE":
					i = 5;
					break;
				case "SDPROMPT_NEED_FORMAT":
					i = 6;
					break;
				case "SDPROMPT_BUTT":
					i = 7;
					break;
				// A keyword matching no case gives index -1, and the second switch then leaves
				// resId at the value it last held.
				default:
					i = -1;
			}
			switch (i) {
				case 0:
					resId = R.string.sd_prompt_out;
					break;
				case 1:
					resId = -1;
					break;
				case 2:
					resId = R.string.sd_prompt_speed_low;
					break;
				case 3:
					resId = R.string.sd_prompt_preparing;
					break;
				case 4:
					resId = R.string.sd_prompt_error_plug;
					break;
				case 5:
					resId = R.string.sd_prompt_damaged_change;
					break;
				case 6:
					resId = R.string.sd_prompt_need_format;
					break;
				case 7:
					resId = R.string.sd_prompt_butt;
					break;
				default:
			}
			// A resId of -1 clears the prompt and enables capture. Any other value shows that text
			// and disables the capture button.
			promptSdInfo(resId);
		}
	}

	@Override
	protected void onResume() {
		LogHelper.e("PreviewMainActivity", "onResume");
		// Cleared here so any later onStart counts as a return to this screen and sends the
		// record-start command.
		isCreate = false;
		super.onResume();
		disconnectReceiver = new WifiDisconnectReceiver(this);
		// Without Wi-Fi there is no device link. The activity finishes, and no receiver is
		// registered for onPause to remove.
		if (!disconnectReceiver.mHiWifiManager.isWifiEnabled()) {
			disconnectReceiver = null;
			LogHelper.e("PreviewMainActivity", "onResume finish");
			finish();
			return;
		} else {
			IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// The disconnect receiver listens only for network state changes. The wifiReceiver
			// below gets both RSSI and network state.
			registerReceiver(disconnectReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			wifiReceiver = new WifiBroadcastReceiver();
			registerReceiver(wifiReceiver, filter);
		}
		// Shows the bars and restarts the 5 s auto-hide. The download cache is also cleared on
		// each resume.
		resetFullScreenTask();
		FileListManager.clearDownloadCache();
	}

	private void resetFullScreenTask() {
		LogHelper.d("PreviewMainActivity", "reset FullScreenTask");
		// Removing first keeps at most one FullScreenTask pending. Each call pushes the hide back
		// a full 5000 ms.
		handler.removeCallbacks(fullScreenTask);
		handler.postDelayed(fullScreenTask, 5000);
		layoutInfoBar.setVisibility(View.VISIBLE);
		layoutCommandBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Must run again after each findIncludedViews, because rotation swaps in a different set of
	 * button views.
	 */
	private void setButtonListeners() {
		ivBrowseFile.setOnClickListener(new OnClickListener() {// 录像文件

			@Override
			public void onClick(View v) {
				LogHelper.d("PreviewMainActivity", "ivBrowseFile Click");
				// While normal recording runs, opening the file browser needs confirmation.
				// goCvrFile stops recording before it navigates.
				if ("STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.workState)) {
					new IOSAlertDialog(PreviewMainActivity.this).builder()// 弹出提示窗口
							.setTitle(getString(R.string.my_dialog_title))
							.setMsg(getString(R.string.my_dialog_ask))
							.setPositiveButton(getString(R.string.my_dialog_agree), new OnClickListener() {// true
								@Override
								public void onClick(View v) {
									goCvrFile();
								}
							}).setNegativeButton(getString(R.string.my_dialog_refuse), new OnClickListener() {// false
								@Override
								public void onClick(View v) {
								}
							}).show();
				} else {
					goCvrFile();
				}
			}
		});

		ivCommand.setOnClickListener(new OnClickListener() {// 拍照
			@Override
			public void onClick(View v) {
				// A null card record, state 2 or state 3 shows no_sd_card, and state 1 shows
				// sd_full. Only other states send the snap command.
				if (GlobalData.CAMERA_DEVICE.sdCardInfo == null || 2 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState
						|| 3 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState) {
					ToastManager.displayToast(PreviewMainActivity.this, R.string.no_sd_card);
				} else if (1 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState) {
					ToastManager.displayToast(PreviewMainActivity.this, R.string.sd_full);
				} else {
					mBackgroundHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only a returnCode of -1 is reported, as unsaved. A successful snap
							// is announced later by the STATEMNG_TRIGGER sync event.
							if (-1 == GlobalData.CAMERA_DEVICE.snapCommand().returnCode) {// 拍照
								Message msg = handler.obtainMessage();
								msg.what = MSG_COMMAND_RESULT;
								msg.arg1 = R.string.unsaved;
								handler.sendMessage(msg);
							}
						}
					});
				}
			}
		});

		ivSettings.setOnClickListener(new OnClickListener() {// 设置

			@Override
			public void onClick(View v) {
				LogHelper.d("PreviewMainActivity", "ivSettings Click");
				if ("STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.workState)) {
					new IOSAlertDialog(PreviewMainActivity.this).builder()// 弹出提示窗口
							.setTitle(getString(R.string.my_dialog_title))
							.setMsg(getString(R.string.my_dialog_ask))
							.setPositiveButton(getString(R.string.my_dialog_agree), new OnClickListener() {// true

								@Override
								public void onClick(View v) {
									goSetting();
								}
							}).setNegativeButton(getString(R.string.my_dialog_refuse), new OnClickListener() {// false

								@Override
								public void onClick(View v) {
								}
							}).show();
				} else {
					goSetting();
				}
			}
		});

		// These listeners forward touches to onTouchEvent so the overlay timer resets. They return
		// false, so the click listeners above still fire.
		ivCommand.setOnTouchListener(new setTouchListener());
		ivBrowseFile.setOnTouchListener(new setTouchListener());
		ivSettings.setOnTouchListener(new setTouchListener());
		// Consumes every touch, so taps on the emergency overlay do not reach views beneath it or
		// reset the auto-hide.
		layoutEmrRecording.setOnTouchListener(new OnTouchListener() {// 紧急录像监听
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		switchSensorBtn.setOnClickListener(new OnClickListener() {// 前后摄
			@Override
			public void onClick(View v) {
				// Flips the camera id and re-derives channel and URL on a worker thread. The
				// device's STATEMNG_LIVE_SWITCH reply later confirms the label or rolls the choice
				// back.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mCamId == 0) {
							mCamId = 1;
						} else {
							mCamId = 0;
						}
						mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);// 获取Channel
						mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);// 获取视频地址
						LogHelper.d("PreviewMainActivity", "previewcamid mCamId = " + mCamId + ", mCamChnl = " + mCamChnl);
						// Stopping the player lets MSG_REFRESH_SENSOR_ID start the new URL.
						// initAndStartPlayer resets a non-playing player instead of returning
						// early.
						if (null != player) {
							player.stop();
						}
						handler.sendEmptyMessage(MSG_REFRESH_SENSOR_ID);
					}
				}).start();
			}
		});
	}

	/**
	 * Reads the live work state from the device first, because the cached workState may be stale.
	 * If emergency recording is running, the stop is never sent and settings do not open.
	 */
	private void goSetting() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Common.WorkState p_stWorkState = new Common.WorkState();
				GlobalData.CAMERA_DEVICE.getWorkState(p_stWorkState);
				if ("true".equals(p_stWorkState.emrrecord)) {
					GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
				}
				// 非紧急录像时先停止录像
				if (!"STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)
						&& GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("stop").returnCode == 0) {
					// Started from the worker thread, and only after the stop command returns 0. A
					// failed stop leaves the user on the preview with no message.
					startActivity(new Intent(PreviewMainActivity.this, PreferActivity.class));
				}
			}
		}).start();
	}

	/**
	 * Uses the same rule as goSetting: no navigation during emergency recording or when the stop
	 * command fails.
	 */
	private void goCvrFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Common.WorkState p_stWorkState = new Common.WorkState();
				GlobalData.CAMERA_DEVICE.getWorkState(p_stWorkState);
				if ("true".equals(p_stWorkState.emrrecord)) {
					GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
				}
				// 非紧急录像时先停止录像
				if (!"STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)
						&& GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("stop").returnCode == 0) {
					Intent intent = new Intent(PreviewMainActivity.this, PhotoAlbumActvity.class);
					// These extras choose the browser's mode in PhotoAlbumActvity.
					intent.putExtra("filebrowserType", 2);
					intent.putExtra("showType", 0);
					startActivity(intent);// 录像文件

				}
			}
		}).start();
	}

	private void setCmdMsgEnable(boolean enable) {
		ivCommand.setEnabled(enable);
		ivSettings.setEnabled(enable);
		ivBrowseFile.setEnabled(enable);
	}

	/**
	 * Removes an earlier pending hide so this text gets its full 1500 ms. MSG_HIDE_SAVED only
	 * clears the text and leaves the view visible.
	 */
	private void promptSaved(int textResId) {
		handler.removeMessages(MSG_HIDE_SAVED);
		tvPrompt.setText(textResId);
		tvPrompt.setVisibility(View.VISIBLE);
		handler.sendEmptyMessageDelayed(MSG_HIDE_SAVED, 1500);
	}

	/**
	 * This shares tvPrompt with promptSaved, so a later saved/unsaved message can overwrite the SD
	 * prompt and then clear it.
	 */
	private void promptSdInfo(int textResId) {
		if (-1 == textResId) {
			tvPrompt.setText("");
			ivCommand.setEnabled(true);
		} else {
			tvPrompt.setText(textResId);
			ivCommand.setEnabled(false);
		}
		tvPrompt.setVisibility(View.VISIBLE);
	}

	/**
	 * Lets taps on the buttons count as screen touches for the overlay timer.
	 */
	class setTouchListener implements OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			onTouchEvent(event);
			// Returning false leaves the event unconsumed, so each button's OnClickListener still
			// runs.
			return false;
		}

	}

	/**
	 * Landscape fills the parent. Portrait uses the full screen width, a height of 208 dp, or the
	 * video's aspect ratio once the player reports its size.
	 */
	private void resizeSurfaceView(Configuration config) {
		if (null == config) {
			config = getResources().getConfiguration();
		}
		int screenWidth;
		int screenHeight;
		ViewGroup.LayoutParams p = surface.getLayoutParams();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			p.width = ViewGroup.LayoutParams.MATCH_PARENT;
			p.height = ViewGroup.LayoutParams.MATCH_PARENT;
			surface.setLayoutParams(p);
		} else {
			// Portrait metrics are read once and cached, so later rotations reuse the first
			// portrait reading.
			if (mPortraitDM == null) {
				mPortraitDM = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(mPortraitDM);
			}
			screenWidth = mPortraitDM.widthPixels;
			screenHeight = mPortraitDM.heightPixels;
			p.width = screenWidth;
			p.height = (int) (208 * mPortraitDM.density);
			if (player != null) {
				int height = player.getVideoHeight();
				int width = player.getVideoWidth();
				if (width > 0 && height > 0) {
					// Keeps the video's aspect ratio at screen width. For example, width 1080 and
					// a 1920×1080 video give 1080 * 1080 / 1920 = 607 px; with no video size and
					// density 3.0 the height stays 624 px.
					p.height = (int) (screenWidth * 1.0f * height / width);
					LogHelper.d("PreviewMainActivity", String.format("Screen:[%d,%d], Video:[%d,%d], Set Surface:[%d,%d]", screenWidth, screenHeight, width, height, screenWidth, p.height));
				}
			}
			surface.setLayoutParams(p);
		}
	}

	/**
	 * Called from the main-thread handler. The method only validates, and the actual setup runs on
	 * its own thread.
	 */
	private synchronized void initAndStartPlayer(final String targetURL) {
		Log.e("PreviewMainActivity", "initAndStartPlayer: 地址" + targetURL);
		// An empty URL means onStart has not fetched one yet. The handler's one-second repost will
		// try again.
		if (TextUtils.isEmpty(targetURL)) {
			return;
		}
		if (!bSurfaceOK) {
			LogHelper.d("PreviewMainActivity", "initAndStartPlayer return. !bSurfaceOK");
			return;
		}
		// The method's lock covers only the URL and surface checks. Reset, prepare and start run on
		// this new thread after the method has returned, under the class lock that destroyPlayer
		// also takes, so the static player is neither released mid-setup nor set up by two threads
		// at once.
		new Thread(() -> {
			synchronized (PreviewMainActivity.class) {
				try {
					// An already-playing player means the connect loop can stop. Removing pending
					// MSG_PLAYER_CONNECT ends the periodic repost until a listener or failure
					// posts one again.
					if (null != player) {
						if (player.isPlaying()) {
							LogHelper.d("PreviewMainActivity", "Player is playing");
							handler.removeMessages(MSG_PLAYER_CONNECT);
							return;
						}
						LogHelper.d("PreviewMainActivity", "Reset Player");
						// A stopped or failed player is reset and reused. A new one is built only
						// after destroyPlayer has nulled it.
						player.reset();
					} else {
						LogHelper.d("PreviewMainActivity", "Create Player");
						player = new HiCamPlayer();
					}
					// A fresh listener is attached on each setup, then data source, display and
					// stream index are set before prepare and start.
					player.setHiCamPlayerListener(new AhPlayerListener());
					player.setDataSource(targetURL);
					player.setDisplay(holder);
					player.selectIndex(2);
					player.prepare();
					player.start();
				} catch (IOException e) {
					LogHelper.e("PreviewMainActivity", "Start Player Exception==1==" + e.getLocalizedMessage());
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					LogHelper.e("PreviewMainActivity", "Start Player Exception==2==" + e.getLocalizedMessage());
				} catch (IllegalStateException e) {
					e.printStackTrace();
					LogHelper.e("PreviewMainActivity", "Start Player Exception==3==" + e.getLocalizedMessage());
				} finally {
					// On success, the surface is resized on the UI thread, since the video size is
					// known only after prepare.
					if (null != player && player.isPlaying()) {
						runOnUiThread(() -> resizeSurfaceView(null));
					} else {
						LogHelper.d("PreviewMainActivity", "start player failed, reconnect later");
						// Failures retry every 1000 ms. After five counted retries (connectCount 0
						// to 5), the sixth failure shows connect_failed and resets the counter
						// instead of posting another retry.
						if (connectCount > 4) {
							runOnUiThread(() -> ToastManager.displayToast(this, R.string.connect_failed));
							connectCount = 0;
						} else {
							connectCount++;
							handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 1000);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Takes the same class lock as the setup thread, so release waits for any setup in progress
	 * and the next setup sees null.
	 */
	private void destroyPlayer() {
		synchronized (PreviewMainActivity.class) {
			if (null != player) {
				LogHelper.d("PreviewMainActivity", "Destroy Player ---");
				player.release();
				player = null;
				LogHelper.d("PreviewMainActivity", "Destroy Player FINISH");
				// Removes queued connects so a released player is not rebuilt at once. The next
				// surfaceCreated or onStart starts playback again.
				handler.removeMessages(MSG_PLAYER_CONNECT);
			}
		}
	}

	/**
	 * Views that are the same in both orientations are bound once here. The per-orientation bars
	 * are bound in findViewsFromFrag.
	 */
	private void findLocalViews() {
		surface = (SurfaceView) findViewById(R.id.surfaceView);
		tvPrompt = (TextView) findViewById(R.id.tvPrompt);
		layoutFragLand = (RelativeLayout) findViewById(R.id.layoutFragLand);
		layoutFragPort = (RelativeLayout) findViewById(R.id.layoutFragPort);
		layoutEmrRecording = (RelativeLayout) findViewById(R.id.layoutEmrRecording);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mTextEmrRecording = (TextView) findViewById(R.id.textEmrRecording);
		mTextEmrRecording.setVisibility(View.VISIBLE);
		mVideoImg = (ImageView) findViewById(R.id.video_icon);

		// Fades from opaque to clear over 1 s and back, forever, for the blinking record icon.
		imgAnimation = new AlphaAnimation(1, 0);// 参数：开始透明度，结束透明度
		imgAnimation.setDuration(1000);
		imgAnimation.setRepeatCount(Animation.INFINITE);
		imgAnimation.setRepeatMode(Animation.REVERSE);
		mVideoImg.setAnimation(imgAnimation);
	}

	/**
	 * Binds the info bar, command bar and line list from whichever orientation container is
	 * active. These fields then point at that container's views until the next rotation.
	 */
	private void findViewsFromFrag(RelativeLayout layoutFrag) {
		tvStorageAvailable = (TextView) layoutFrag.findViewById(R.id.tvStorageAvailable);
		ivBatteryCapacity = (ImageView) layoutFrag.findViewById(R.id.ivBatteryCapacity);
		ivWifiSignal = (ImageView) layoutFrag.findViewById(R.id.ivWifiSignal);
		ivSettings = (ImageView) layoutFrag.findViewById(R.id.ivSettings);
		ivBrowseFile = (ImageView) layoutFrag.findViewById(R.id.ivBrowseFile);
		ivCommand = (ImageView) layoutFrag.findViewById(R.id.ivCommand);
		layoutInfoBar = (LinearLayout) layoutFrag.findViewById(R.id.layoutInfoBar);
		layoutCommandBar = (RelativeLayout) layoutFrag.findViewById(R.id.layoutCommandBar);
		pbStorgeUsageVolume = (ProgressBar) layoutFrag.findViewById(R.id.pbStorgeUsageVolume);
		lineSwitchRecyclerView = (RecyclerView) layoutFrag.findViewById(R.id.recycler_view);
		lineSwitchRecyclerView.setHasFixedSize(true);// 如果可以确定每个item的高度是固定的，设置这个选项可以提高性能
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		// In landscape the line list scrolls vertically beside the video. In portrait it scrolls
		// horizontally.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		} else {// 竖屏
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		}
		lineSwitchRecyclerView.setLayoutManager(layoutManager);
		lineSwitchRecyclerView.setItemAnimator(new DefaultItemAnimator());// 设置动画
		// A new adapter is built on each rebind. It gets the main handler, which lets item clicks
		// post LINE_CHANGE_CLICK.
		lineSwitchAdapter = new LineSwitchAdapter(this, handler,directoryBeanList);
		lineSwitchRecyclerView.setAdapter(lineSwitchAdapter);
		switchSensorBtn = (Button) layoutFrag.findViewById(R.id.switch_sensor);// 切换前后摄
		sensorNumTxt = (TextView) layoutFrag.findViewById(R.id.sensor_num);//一路/两路
		sensorIdTxt = (TextView) layoutFrag.findViewById(R.id.sensor_id);//前后摄
		// Switch controls start hidden. updateInfoBar shows them once the timer has loaded a
		// camera count of "2".
		switchSensorBtn.setVisibility(View.INVISIBLE);
		sensorIdTxt.setVisibility(View.INVISIBLE);

	}

	/**
	 * The camera count string from the device. It is set on the timer thread the first time each
	 * start loads preferences.
	 */
	private String camnum;

	private void updateInfoBar() {
		// A null or empty count leaves the switch controls unchanged. "2" shows dual mode with the
		// switch button and a front/back label from mCamId, and any other value hides them.
		if (camnum != null && !"".equals(camnum)) {
			if ("2".equals(camnum)) {
				sensorNumTxt.setText(getResources().getString(R.string.shuang_sensor));
				switchSensorBtn.setVisibility(View.VISIBLE);
				sensorIdTxt.setVisibility(View.VISIBLE);
				if (mCamId == 0) {
					sensorIdTxt.setText(getResources().getString(R.string.front_sensor));
				} else {
					sensorIdTxt.setText(getResources().getString(R.string.back_sensor));
				}
			} else {
				sensorNumTxt.setText(getResources().getString(R.string.dan_sensor));
				switchSensorBtn.setVisibility(View.INVISIBLE);
				sensorIdTxt.setVisibility(View.INVISIBLE);
			}
		}
		LogHelper.d("PreviewMainActivity", "workState = " + GlobalData.CAMERA_DEVICE.workState);
		// The emergency overlay follows the cached work state on every refresh. This undoes any
		// toggling done by MSG_POST_PROGRESSBAR.
		if ("STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {
			LogHelper.d("PreviewMainActivity", "updateInfoBar layoutEmrRecording visible");
			layoutEmrRecording.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTextEmrRecording.setVisibility(View.VISIBLE);
		} else {
			LogHelper.d("PreviewMainActivity", "updateInfoBar layoutEmrRecording gone");
			layoutEmrRecording.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mTextEmrRecording.setVisibility(View.INVISIBLE);
		}

		// The blinking icon runs only while normal recording is the cached state.
		if ("STATEMNG_START".equals(GlobalData.CAMERA_DEVICE.workState)) {
			mVideoImg.setAnimation(imgAnimation);
			mVideoImg.setVisibility(View.VISIBLE);
		} else {
			mVideoImg.clearAnimation();
			mVideoImg.setVisibility(View.INVISIBLE);
		}

		// Battery display priority: no info clears the icon, charging plays the charge animation,
		// AC power shows the full icon, and otherwise the level drawable is set to the reported
		// capacity.
		if (null == GlobalData.CAMERA_DEVICE.batteryInfo) {
			LogHelper.e("PreviewMainActivity", "==========电池电量为空==========");
			ivBatteryCapacity.setImageBitmap(null);
		} else {
			if (GlobalData.CAMERA_DEVICE.batteryInfo.bCharging) {
				LogHelper.e("PreviewMainActivity", "==========电池在充电==========");
				ivBatteryCapacity.setImageResource(R.drawable.animation_charging);
				((AnimationDrawable) ivBatteryCapacity.getDrawable()).start();
			} else {
				if (GlobalData.CAMERA_DEVICE.batteryInfo.bAC) {
					LogHelper.e("PreviewMainActivity", "==========电源供电==========");
					ivBatteryCapacity.setImageResource(R.drawable.top_icon_battery_5);
				} else {
					LogHelper.d("PreviewMainActivity", "==========显示电量==========");
					ivBatteryCapacity.setImageResource(R.drawable.level_battery);
					if (null != GlobalData.CAMERA_DEVICE.batteryInfo) {
						LogHelper.d("PreviewMainActivity", "==========电量等级==========" + GlobalData.CAMERA_DEVICE.batteryInfo.capactiy);
						// The capacity is used as the drawable level, so level_battery picks its
						// image from that number.
						ivBatteryCapacity.setImageLevel(GlobalData.CAMERA_DEVICE.batteryInfo.capactiy);
					}
				}
			}
		}

		// Usage is shown only for card states 0 and 1 with a positive total and a non-negative
		// free size. Anything else falls through to error_no_sd.
		if (GlobalData.CAMERA_DEVICE.sdCardInfo != null && (GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 0 || GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 1)
				&& GlobalData.CAMERA_DEVICE.sdCardInfo.sdtotalspace > 0 && GlobalData.CAMERA_DEVICE.sdCardInfo.sdfreespace >= 0) {
			pbStorgeUsageVolume.setVisibility(View.VISIBLE);
			tvStorageAvailable.setVisibility(View.VISIBLE);
			pbStorgeUsageVolume.setMax(GlobalData.CAMERA_DEVICE.sdCardInfo.sdtotalspace);
			pbStorgeUsageVolume.setProgress(GlobalData.CAMERA_DEVICE.sdCardInfo.sdfreespace);
			// Both sizes are divided by 1000 and shown to one decimal. For example, free 15234 and
			// total 30000 show "15.2G/30.0G".
			tvStorageAvailable.setText(String.format("%.1fG/%.1fG", 1.0f * GlobalData.CAMERA_DEVICE.sdCardInfo.sdfreespace / 1000,
					1.0f * GlobalData.CAMERA_DEVICE.sdCardInfo.sdtotalspace / 1000));
		} else {
			pbStorgeUsageVolume.setVisibility(View.INVISIBLE);
			tvStorageAvailable.setVisibility(View.VISIBLE);
			tvStorageAvailable.setText(R.string.error_no_sd);
		}
	}

	private void updateSettingBar() {
		ivSettings.setVisibility(View.VISIBLE);
	}

	private void updateCommandBar() {
		ivBrowseFile.setVisibility(View.VISIBLE);
		ivCommand.setImageResource(R.drawable.selector_capture);
	}

	/**
	 * Shows only the container for the current orientation, then rebinds all bar fields to it.
	 */
	private void findIncludedViews() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutFragPort.setVisibility(View.GONE);
			layoutFragLand.setVisibility(View.VISIBLE);
			findViewsFromFrag(layoutFragLand);
		} else {
			layoutFragLand.setVisibility(View.GONE);
			layoutFragPort.setVisibility(View.VISIBLE);
			findViewsFromFrag(layoutFragPort);
		}
	}

	/**
	 * Redraws every bar from the cached device state. It is called on start, on each timer tick,
	 * after rotation and on touch-down.
	 */
	private void updateUIByModeAndWorkState() {
		updateInfoBar();
		updateCommandBar();
		updateSettingBar();
	}

	private void setSurfaceBlack() {
		if (!bSurfaceOK) {
			return;
		}
		SurfaceHolder holder = surface.getHolder();
		// lockCanvas can return null. In that case nothing is drawn, and unlock is called only for
		// a canvas that was actually locked.
		Canvas cv = holder.lockCanvas();
		if (null != cv) {
			// Fills the whole surface with opaque black.
			cv.drawARGB(255, 0, 0, 0);
			holder.unlockCanvasAndPost(cv);
		}
	}

	/**
	 * Holds the activity weakly and drops messages that arrive after it has been collected.
	 */
	private class MsgHandler extends Handler {
		private WeakReference<PreviewMainActivity> activity = null;

		public MsgHandler(PreviewMainActivity activity) {
			this.activity = new WeakReference<PreviewMainActivity>(activity);
		}

		public void handleMessage(Message msg) {
			PreviewMainActivity pv = activity.get();
			if (null == pv) {
				LogHelper.d("PreviewMainActivity", "MsgHandler: weakReference is NULL, gave up handle message");
				return;
			}
			LogHelper.d("PreviewMainActivity", "msg.what = " + msg.what);
			switch (msg.what) {
				case MSG_COMMAND_RESULT:
					promptSaved(msg.arg1);
					break;
				case MSG_STATE_INFO:
					pv.updateInfoBar();
					break;
				case MSG_HIDE_SAVED:
					pv.tvPrompt.setText("");
					break;
				case MSG_PLAYER_CONNECT:
					removeMessages(MSG_PLAYER_CONNECT);
					pv.initAndStartPlayer(mRtspURL);
					// Removes pending connects first, so extra posts from listeners,
					// surfaceCreated and failed attempts collapse into one. It then retries after
					// 1000 ms whatever happens, until a worker run finds the player playing and
					// removes the message.
					sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 1000);
					break;
				case MSG_PREFERENCE_LOADED:
					pv.updateUIByModeAndWorkState();
					break;
				case MSG_CONFIGURATION_CHANGED:
					pv.processMsgConfigurationChanged();
					break;
				case MSG_SD_PROMPT:
					promptSdInfo(msg.arg1);
					break;
				case MSG_BLACK_SURFACE:
					pv.setSurfaceBlack();
					break;
				case MSG_DESTROY_PLAYER:
					pv.destroyPlayer();
					break;
				case MSG_DEVICE_DISCONNECTED:
					pv.backToDeviceManage();
					break;
				// Flips the emergency overlay between its text view and its progress view each
				// time a player callback posts this message.
				case MSG_POST_PROGRESSBAR:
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
				case MSG_ENABLE_BUTTONS:
					pv.setCmdMsgEnable(true);
					break;
				// The adapter is notified only when the list has entries.
				case GET_LINE_REFRESH_UI:
					if (directoryBeanList != null && directoryBeanList.size() > 0) {
						lineSwitchAdapter.notifyDataSetChanged();
					}
					break;
				case LINE_CHANGE_CLICK:// 点击切换线路
					// The adapter puts the selected line id in obj. The handler only announces it
					// in a toast.
					String lineID = (String) msg.obj;
					ToastManager.displayToast(PreviewMainActivity.this, "播放" + lineID);
					break;
				case MSG_REFRESH_SENSOR_ID:
					LogHelper.d("PreviewMainActivity", "MSG_REFRESH_SENSOR_ID: mCamChnl = " + mCamChnl);
					// The URL was already re-derived on the worker thread before this message was
					// posted, so the player restarts on the new camera.
					pv.initAndStartPlayer(mRtspURL);
					break;
				case MSG_PLACK_MODE:
					ToastManager.displayToast(PreviewMainActivity.this, R.string.playback_mode_no_live_play);
					// Like processMsgSyncState, each no-live-view mode toasts and returns to
					// DeviceManageActivity with CLEAR_TOP.
					Intent playback = new Intent(PreviewMainActivity.this, DeviceManageActivity.class);
					playback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(playback);
					break;
				case MSG_UVC_MODE:
					ToastManager.displayToast(PreviewMainActivity.this, R.string.uvc_mode_no_live_play);
					Intent uvc = new Intent(PreviewMainActivity.this, DeviceManageActivity.class);
					uvc.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(uvc);
					break;
				case MSG_USB_STORAGE_MODE:
					ToastManager.displayToast(PreviewMainActivity.this, R.string.storage_mode_no_live_play);
					Intent storage = new Intent(PreviewMainActivity.this, DeviceManageActivity.class);
					storage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(storage);
					break;
				case MSG_POST_ERROR:
					ToastManager.displayToast(PreviewMainActivity.this, R.string.no_connect_chamhnl);
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Written by the onStart thread and by processMsgSyncState. resId carries the last SD prompt
	 * resource between messages.
	 */
	private String sdState = "";
	private int resId = -1;

	class FullScreenTask implements Runnable {// 无操作5s后进入全屏
		public void run() {
			LogHelper.d("PreviewMainActivity", "Set FullScreen");
			// After 5 s without a touch, both bars are hidden and the flag is cleared so a
			// rotation keeps them hidden.
			isShowOverlay = false;
			layoutInfoBar.setVisibility(View.INVISIBLE);
			layoutCommandBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs on the timer's own thread every 3 s. It calls the device directly and reaches the UI
	 * only through MSG_STATE_INFO.
	 */
	class UpdateStateTask extends TimerTask {
		public void run() {
			// A failed battery read (-1) finishes the activity. The rest of this run still goes
			// ahead.
			if (GlobalData.CAMERA_DEVICE.getBatteryInfo() == -1) {
				LogHelper.e("PreviewMainActivity", "获取电量百分比失败，finish");
				finish();
			}
			GlobalData.CAMERA_DEVICE.getSdCardInfo();
			// Device attributes are fetched on every tick until one call returns 0, and then never
			// again.
			if (!deviceAttrLoaded) {
				if (0 == GlobalData.CAMERA_DEVICE.getDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr)) {
					deviceAttrLoaded = true;
				}
			}
			// Once per start, loads preferences and camera count and turns the device's flags into
			// the cached work state. Emergency recording wins over normal recording, and neither
			// flag gives WORK_STATE_IDLE.
			if (!remotePreferLoaded) {
				GlobalData.CAMERA_DEVICE.loadRemotePreferences();
				camnum = GlobalData.CAMERA_DEVICE.getCamNum();
				Common.WorkState p_stWorkState = new Common.WorkState();
				GlobalData.CAMERA_DEVICE.getWorkState(p_stWorkState);
				if ("true".equals(p_stWorkState.emrrecord)) {
					GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
				} else if ("true".equals(p_stWorkState.running)) {
					GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
				} else {
					GlobalData.CAMERA_DEVICE.workState = "WORK_STATE_IDLE";
				}
				remotePreferLoaded = true;
			}
			int ret = GlobalData.CAMERA_DEVICE.setConnect();
			LogHelper.d("PreviewMainActivity", "(timer != null) = " + (timer != null));
			// A setConnect result of -2222 triggers one re-registration while the timer is live.
			// If that fails too, the activity finishes and goes back to device management.
			if (ret == -2222 && timer != null) {
				if (0 != GlobalData.CAMERA_DEVICE.registerClient()) {
					LogHelper.e("PreviewMainActivity", "设置实时连接失败，finish");
					finish();
					Intent intent = new Intent(PreviewMainActivity.this, DeviceManageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			// If the channel has been lost, cam id, channel and URL are fetched again on a
			// separate thread, in the same order onStart uses.
			if (mCamChnl == null) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						mCamId = Integer.parseInt(GlobalData.CAMERA_DEVICE.getPreviewCamId());
						mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);// 获取Channel
						mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);// 获取视频地址
					}
				}.start();
			}
			LogHelper.d("PreviewMainActivity", " setConnect() = " + ret + ", mCamId = " + mCamId + " mCamChnl = " + mCamChnl + ", camnum = " + camnum);
			// Asks the main thread to redraw the info bar from the values this run refreshed.
			handler.sendEmptyMessage(MSG_STATE_INFO);
		}
	}

	private void hidePopwinMenu() {
		if (mWindow != null && mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen, then the event is still passed to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogHelper.d("PreviewMainActivity", "KeyEvent.KEYCODE_BACK4");
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			// Touch-down shows the bars and cancels any pending hide. Touch-up schedules a new
			// hide 5000 ms later.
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
		// Always consumes the event, including when it is forwarded from the button touch
		// listeners, whose own return value decides consumption there.
		return true;
	}

	class WifiBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			LogHelper.d("PreviewMainActivity", "WifiBroadcastReceiver action = " + action);
			if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				int rssi = wifiManager.getConnectionInfo().getRssi();
				// Maps RSSI to one of five levels, 0 to 4, that select the signal icon image.
				int level = WifiManager.calculateSignalLevel(rssi, 5);
				ivWifiSignal.setImageLevel(level);
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				LogHelper.d("PreviewMainActivity", "networkInfo.getDetailedState = " + ni.getDetailedState());
				if (ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
					String connectSSID = disconnectReceiver.mHiWifiManager.getConnectWifiName();
					// The first CONNECTED broadcast after a stop remembers the SSID. A later
					// non-null SSID that differs returns before the MAC is updated.
					if (null == mStrSSID || mStrSSID.equals("")) {
						mStrSSID = connectSSID;
					} else {
						if (null != connectSSID && !mStrSSID.equals(connectSSID)) {
							LogHelper.d("PreviewMainActivity", "startWifiSet");
							return;
						}
					}
					WifiInfo info = wifiManager.getConnectionInfo();
					if (null != info) {
						GlobalData.CAMERA_DEVICE.macAddress = info.getBSSID();
					}
				}
			}
		}
	}

	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sync message arrives as a string extra named "data". Unparseable data returns
			// early, and only MSG_SYNC_STATE messages are acted on.
			String strBundle = intent.getStringExtra("data");
			Message msg = SyncMessageManager.parseSyncMessage(strBundle);
			if (null == msg) {
				return;
			}
			Log.e("PreviewMainActivity", "onReceive: ====" + msg.what);
			switch (msg.what) {
				case SyncMessageManager.MSG_SYNC_STATE:
					processMsgSyncState((SyncStateMessage) msg.obj);
					break;
			}
		}

	}

	private class HomeKeyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Home is detected from ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey". Other
			// reasons, such as the recent-apps key, are ignored.
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				if (reason != null && reason.equals("homekey")) {
					PreviewMainActivity.this.finish();
					Intent intentHomeKey = new Intent(PreviewMainActivity.this, DeviceManageActivity.class);
					intentHomeKey.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PreviewMainActivity.this.startActivity(intentHomeKey);
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Screen-off behaves like the home key: finish this screen and return to device
				// management.
				PreviewMainActivity.this.finish();
				Intent intentScreenOff = new Intent(PreviewMainActivity.this, DeviceManageActivity.class);
				intentScreenOff.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentScreenOff);
			}
		}
	}

	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Download-complete broadcasts cover every download in the system, so only the id
			// stored for the current snap is handled.
			if (reference != GlobalData.CAMERA_DEVICE.downloadingImageID) {
				LogHelper.d("PreviewMainActivity", "Not my download file,ignore");
				return;
			}
			String result = "";
			File saveFile = new File(GlobalData.CAMERA_DEVICE.downloadingImageName);
			// A missing file is reported as "Snap error". Otherwise the file name is shown, and in
			// both cases the snap dialog is dismissed.
			if (!saveFile.exists()) {
				if (0 == saveFile.length()) {
					saveFile.delete();
				}
				result = "Snap error";
			} else {
				LogHelper.d("PreviewMainActivity", "download finish = " + saveFile.getName());
				result = saveFile.getName();
			}
			ToastManager.displayToast(PreviewMainActivity.this, result);
			hideSnapingDialog();
		}
	}
}
