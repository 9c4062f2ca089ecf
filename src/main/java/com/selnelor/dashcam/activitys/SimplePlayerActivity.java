/*
 * Plays a list of video URIs passed in intent extras with the GSY standard player, starting at a
 * chosen index and titling each video "name (n/total)". The fullscreen and back buttons both go
 * through orientationUtils: back first leaves landscape before closing the screen. From onStart to
 * onStop the activity listens for Wi-Fi network state changes through WifiDisconnectReceiver and
 * for camera device message broadcasts. MessageReceiver parses camera sync-state messages. On mode
 * switches, power-off, start, motion, storage errors and the EMR begin event, it closes the player
 * or returns to PreviewMainActivity.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;

public class SimplePlayerActivity extends Activity{
	/**
	 * Extra keys: a string ArrayList of URIs to play and the index to start from.
	 */
	public final static String INTENT_FLAG_LIST = "list";
	public final static String INTENT_FLAG_START_INDEX = "start";
	private WifiDisconnectReceiver disconnectReceiver;
	private ArrayList<String> mAllURIs = null;
	private int playingIndex = 0;
	private static final String TAG = "SimplePlayer";
	StandardGSYVideoPlayer videoPlayer;
	OrientationUtils orientationUtils;
	private MessageReceiver mMsgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_play);
		m_ctContext = this;

		// get streams to play
		Intent intent = getIntent();
		if (intent != null) {
			mAllURIs = intent.getStringArrayListExtra(INTENT_FLAG_LIST);
			if (mAllURIs != null) {
				playingIndex = intent.getIntExtra(INTENT_FLAG_START_INDEX, 0);
				// An index past the end falls back to the first item; for example, start 5 with 3
				// URIs plays index 0.
				if (playingIndex >= mAllURIs.size()) {
					playingIndex = 0;
				}
			}
		} else {
			finish();
		}

		videoPlayer = (StandardGSYVideoPlayer) findViewById(R.id.video_player);
		// The player gets the whole list and the start index; init below reads mAllURIs at
		// playingIndex, so it expects the list to be present.
		videoPlayer.setAllFileURIs(mAllURIs);
		videoPlayer.setPlayingIndex(playingIndex);
		init();
	}

	/**
	 * Builds the title from the last path segment plus the position. For example, "/DCIM/a.mp4" at
	 * index 1 of 3 gives "a.mp4 (2/3)". A name without '/' is kept whole, since lastIndexOf
	 * returns -1 and the substring starts at 0; a null list gives an empty title.
	 */
	private String refreshTitleBar() {
		String strTitle = "";
		if (null != mAllURIs) {
			String info = String.format(" (%d/%d)", playingIndex + 1, mAllURIs.size());
			String fileName = mAllURIs.get(playingIndex);
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
			fileName += info;
			strTitle = fileName;
		}
		return strTitle;
	}

	private void init() {
		videoPlayer.setUp(mAllURIs.get(playingIndex), true, refreshTitleBar());
		// Playback starts automatically through startPlayLogic at the end of init, so the start
		// button is hidden.
		if (videoPlayer.getStartButton() != null) {
			videoPlayer.getStartButton().setVisibility(View.GONE);
		}
		//增加title
		videoPlayer.getTitleTextView().setVisibility(View.VISIBLE);

		//增加返回键
		videoPlayer.getBackButton().setVisibility(View.VISIBLE);

		//设置旋转
		orientationUtils = new OrientationUtils(this, videoPlayer);

		//设置全屏按键功能
		videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orientationUtils.resolveByClick();
			}
		});

		//是否可以滑动调整
		videoPlayer.setIsTouchWiget(true);

		//设置返回按键功能
		videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		videoPlayer.startPlayLogic();
	}

	/**
	 * Holds this activity for MessageReceiver, which uses it to build intents to
	 * PreviewMainActivity.
	 */
	private Context m_ctContext = null;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch-down records the raw screen position, marks the finger as down and
				// refreshes the title with the current index.
				savedX = (int) event.getRawX();
				savedY = (int) event.getRawY();
				Log.d(TAG, "--- ACTION_DOWN --- ");
				mTouchHandUp = false;
                if (videoPlayer != null){
                    videoPlayer.setTitleText(refreshTitleBar());
                }
				break;
			case MotionEvent.ACTION_UP:
				mTouchHandUp = true;
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoPlayer.onVideoPause();
	}

	@Override
	protected void onStart() {
		// Both receivers are registered on every start and unregistered in onStop, so they deliver
		// only while the activity is visible.
		disconnectReceiver = new WifiDisconnectReceiver(this);
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(disconnectReceiver, filter);
		mMsgReceiver = new MessageReceiver();
		registerReceiver(mMsgReceiver, new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"));

		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoPlayer.onVideoResume();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		if (disconnectReceiver != null) {
			// Nulling each receiver after unregistering stops a second onStop from unregistering
			// it again, which Android rejects with an IllegalArgumentException.
			disconnectReceiver.release();
			unregisterReceiver(disconnectReceiver);
			disconnectReceiver = null;
		}
		if (mMsgReceiver != null){
			unregisterReceiver(mMsgReceiver);
			mMsgReceiver = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GSYVideoManager.releaseAllVideos();
		// orientationUtils is set only once init has run.
		if (orientationUtils != null)
		orientationUtils.releaseListener();
	}

	@Override
	public void onBackPressed() {
		//先返回正常状态
		if (orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			videoPlayer.getFullscreenButton().performClick();
			return;
		}
		//释放所有
		videoPlayer.setVideoAllCallBack(null);
		super.onBackPressed();
	}

	private int savedX = 0;
	private int savedY = 0;
	private boolean mTouchHandUp = true;

	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String data = i.getStringExtra("data");
			Message msg = SyncMessageManager.parseSyncMessage(data);
			// Broadcasts whose "data" extra does not parse are ignored, and only MSG_SYNC_STATE
			// messages are acted on.
			if (msg == null) {
				return;
			}
			switch (msg.what) {
				// state manager message
				case SyncMessageManager.MSG_SYNC_STATE: {
					SyncStateMessage stateMsg = (SyncStateMessage) msg.obj;
					Log.e(TAG, "onReceive: ==========" + stateMsg.eventid);
					// Switching the work mode to PLAYBACK, UVC or USB_STORAGE, or powering off,
					// just closes the player; putting the literal first keeps these equals checks
					// null-safe.
					if (("STATEMNG_SWITCH_WORKMODE".equals(stateMsg.eventid) && "PLAYBACK".equals(stateMsg.arg2)) ||
							("STATEMNG_SWITCH_WORKMODE".equals(stateMsg.eventid) && "UVC".equals(stateMsg.arg2)) ||
							("STATEMNG_SWITCH_WORKMODE".equals(stateMsg.eventid) && "USB_STORAGE".equals(stateMsg.arg2)) ||
							"STATEMNG_POWEROFF".equals(stateMsg.eventid)) {
						finish();
					}else if ("STATEMNG_START".equals(stateMsg.eventid)){
						// STATEMNG_START closes the player and opens PreviewMainActivity;
						// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and
						// removes the activities above it.
						finish();
						Intent intent = new Intent(m_ctContext, PreviewMainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}else {
						switch (stateMsg.eventid) {
							case "MD_MOTIONSTATE_CHANGE":{
								// Only a motion-state arg1 of "1" leaves playback; other values
								// are ignored.
								if ("1".equals(stateMsg.arg1)){
									finish();
									Intent intent = new Intent(m_ctContext, PreviewMainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}break;
							case "STORAGEMNG_DEV_UNPLUGED":
							case "STORAGEMNG_DEV_ERROR":
							case "STORAGEMNG_MOUNT_FAILED":
							case "STORAGEMNG_FS_CHECK_FAILED":
							case "STORAGEMNG_FS_EXCEPTION":{
								// Storage errors open the preview without calling finish() here;
								// CLEAR_TOP removes this activity only if a preview instance
								// already sits below it in the task.
								Intent intent = new Intent(m_ctContext, PreviewMainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}break;
							case "STATEMNG_EMR_BEGIN":{
								// STATEMNG_EMR_BEGIN also closes the player and returns to the
								// preview.
								finish();
								Intent intent = new Intent(m_ctContext, PreviewMainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					}
				}
				break;
			}
		}
	}
}
