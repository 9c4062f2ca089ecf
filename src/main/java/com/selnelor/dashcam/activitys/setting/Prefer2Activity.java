/*
 * Serves as a settings screen for the connected camera. The activity installs a custom action bar
 * with a back button, finishes itself on a home-key press, and listens for network state changes.
 * Each onStart copies the current Wi-Fi SSID into the shared device preferences and swaps in a
 * fresh preferences fragment. That fragment loads its preference XML, applies custom layouts
 * through the whole tree, and sends taps on three actions through a confirm dialog. A confirmed
 * action calls the shared device object on a background HandlerThread, and the result code is
 * posted back to a UI-thread handler that shows a toast or navigates.
 */
package com.selnelor.dashcam.activitys.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.ui.dialog.CustomDialog;
import com.selnelor.cameralib.ui.dialog.ModifyWifiActivity;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.DeviceManageActivity;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.selnelor.dashcam.utils.LogHelper;

public class Prefer2Activity extends Activity{
	private static final String TAG = "PreferActivity";
	/**
	 * Reassigned on every onStart, because each start commits a new fragment in place of the old
	 * one.
	 */
	private SettingsFragment settingsFragment;

	private WifiDisconnectReceiver disconnectReceiver;
	private HomeKeyReceiver homeKeyReceiver;
	
	/**
	 * These IDs are the dialog's msgID and also the result Message.what; all are below 100, so the
	 * fragment handler passes them to handleSetResult.
	 */
	private static final int ID_FORMAT_SD_CARD = 15;
	private static final int ID_SET_DATETIME = 22;
	private static final int ID_RESTORE_SETTINGS = 23;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        if (bar != null) {
            // The layout is inflated with a null root, so the layout params are passed separately
            // here to fill the bar and center the view.
            bar.setCustomView(LayoutInflater.from(this).inflate(R.layout.setting_actionbar,
                    null), new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setDisplayShowCustomEnabled(true);
        }
    	((LinearLayout)findViewById(R.id.actionback)).setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
    	// for press the home button
    	homeKeyReceiver = new HomeKeyReceiver();
        // ACTION_CLOSE_SYSTEM_DIALOGS is also broadcast on a home press; HomeKeyReceiver tells
        // them apart by the reason extra.
        final IntentFilter intentFilterSystem = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeKeyReceiver,intentFilterSystem);
		// Unregistered, after release(), in onDestroy, so this receiver lives from creation to
		// destruction.
		disconnectReceiver = new WifiDisconnectReceiver(this);
		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);  
		registerReceiver(disconnectReceiver, intentFilter); 
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // WifiManager is taken from the application context, so the service is not tied to this
        // activity's context.
        WifiManager wifiMng = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE); 
        WifiInfo wifiInfo = wifiMng.getConnectionInfo();
        String ssid = wifiInfo.getSSID();  // ssid name with quotation marks
        if (ssid != null) {
            // Only fully quoted names are stripped: "CAM_01" with quotes becomes CAM_01, and a
            // name without surrounding quotes is stored unchanged.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            GlobalData.CAMERA_DEVICE.prefer.wifiSSID = ssid;
        }
        
        // Because this runs in onStart, coming back from another activity rebuilds the screen;
        // replace removes the previous fragment, whose onDestroy stops its worker thread.
        settingsFragment = new SettingsFragment();
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
    }
    
    /**
     * Static, so the framework can recreate the fragment without a reference to the enclosing
     * activity.
     */
    public static class SettingsFragment extends PreferenceFragment {
        
        private Preference pFormatSdCard;

        private Preference pSetDateTime;
        private Preference pRestoreSettings;
        private Handler mBackgroundHandler;
        private HandlerThread mHandlerThread;
        
        /**
         * A Handler built without a looper binds to the creating thread, which here is the UI
         * thread, so results posted from the worker are handled on the UI thread.
         */
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what < 100)
                    handleSetResult(msg);
                super.handleMessage(msg);
            }
        };
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences2);
            setLayoutResource(this.getPreferenceScreen());
            findPrefers();
            setChangeListeners();
            // One worker thread per fragment, so confirmed actions run one at a time in the order
            // they were posted.
            mHandlerThread = new HandlerThread("Thread for Setting CGI");
            mHandlerThread.start();
            mBackgroundHandler = new Handler(mHandlerThread.getLooper());
        }
        
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference) {
            // The super result is discarded, so every tree click reports as not handled.
            super.onPreferenceTreeClick(preferenceScreen, preference);
            return false;
        }
        
        // set background
        public void setBackgroundColor(PreferenceScreen preferenceScreen) {
            // A nested PreferenceScreen shows its children in a dialog, and that dialog exists
            // only after the screen has been opened.
            Dialog dialog = preferenceScreen.getDialog();
            if (dialog != null) {
                View v = dialog.findViewById(android.R.id.list);
                if (v != null) {
                    v.setBackgroundColor(getResources()
                            .getColor(R.color.dialog_background));
                }
            }
        }
        // change actionbar title
        public static void initializeActionBar(final PreferenceScreen preferenceScreen) {
            // Until the screen is opened there is no dialog, so there is nothing to style yet.
            final Dialog dialog = preferenceScreen.getDialog();
            if (null == dialog) {
                return;
            }
            final android.app.ActionBar bar = dialog.getActionBar();
            // Inflate your custom layout
            {
                final LayoutInflater layoutInflater = LayoutInflater
                        .from(dialog.getContext());
                final View customActionBarView = layoutInflater.inflate(
                        R.layout.setting_actionbar, null);
                bar.setCustomView(customActionBarView,
                        new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.MATCH_PARENT,
                                ActionBar.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER));
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                bar.setDisplayShowCustomEnabled(true);

                // Both tv and actionback come from the setting_actionbar layout inflated above,
                // found through the dialog window.
                final TextView tv = (TextView) dialog.findViewById(R.id.tv);
                tv.setText(preferenceScreen.getTitle());

                dialog.findViewById(R.id.actionback).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
            }
        }  
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            
            // Quitting stops the looper, so queued work that has not started is dropped; a task
            // already running still finishes and posts its result, which handleSetResult ignores
            // once the fragment is detached.
            mHandlerThread.quit();
            mBackgroundHandler.removeCallbacksAndMessages(null);
        }
        
        /**
         * Walks the tree depth first. Screens and categories get their own layouts and recurse,
         * and every other preference gets the leaf layout. For example, a root screen holding one
         * category with two items sets preference_screen, then preference_category, then
         * preference twice.
         */
        private void setLayoutResource(Preference parentPref) {
            if(parentPref instanceof PreferenceScreen) {
                PreferenceScreen pScreen = (PreferenceScreen) parentPref;
                pScreen.setLayoutResource(R.layout.preference_screen);
                
                // Padding is changed only if this screen's dialog already exists when the walk
                // reaches it.
                Dialog dialog = pScreen.getDialog();
                if (dialog != null) {
                    View v = dialog.findViewById(android.R.id.list);
                    if (v != null) {
                        LogHelper.d("PreferActivity", "test ....n");
                        v.setPadding(0, v.getPaddingTop(), 0, v.getPaddingBottom());
                    }
                }
                int preCount = pScreen.getPreferenceCount();
                LogHelper.d(TAG, "preference_screen = "+Integer.toString(preCount));
                for(int i=0;i < preCount;i++) {
                    setLayoutResource(pScreen.getPreference(i));
                }
            } else if(parentPref instanceof PreferenceCategory) {
                PreferenceCategory pCategory = (PreferenceCategory) parentPref;
                pCategory.setLayoutResource(R.layout.preference_category);
                int preCount = pCategory.getPreferenceCount();
                LogHelper.d(TAG, "PreferenceCategory = "+Integer.toString(preCount));
                for(int i=0;i < preCount;i++) {
                    setLayoutResource(pCategory.getPreference(i));
                }
            } else {
                Preference pPreference = parentPref;
                pPreference.setLayoutResource(R.layout.preference);
            }
        }
        
        private void setChangeListeners() {
            ClickListener onClickListener = new ClickListener();

            pFormatSdCard.setOnPreferenceClickListener(onClickListener);
            pSetDateTime.setOnPreferenceClickListener(onClickListener);
            pRestoreSettings.setOnPreferenceClickListener(onClickListener);
        }

        private void findPrefers() {
            // The keys must match those in preferences2; onPreferenceClick switches on the same
            // strings.
            pFormatSdCard =     findPreference("format_sd_card");

            pSetDateTime =      findPreference("set_datetime");
            pRestoreSettings =  findPreference("restore_settings");
        }
        
        private void handleSetResult(Message msg) {
            // A result that comes after the fragment was replaced has no screen to show on.
            if (getActivity() == null) {
                return;
            }
            // A nonzero arg1 is a failure. The worker starts from -1 and overwrites it with the
            // device call's code, so a format returning 0 reaches the success toast.
            if (msg.arg1 != 0) {
                ToastManager.displayToast(getActivity(), R.string.operation_failed);
                return;
            }

            switch (msg.what) {
                case ID_FORMAT_SD_CARD:
                    ToastManager.displayToast(getActivity(), R.string.operation_success);
                    break;
                case ID_SET_DATETIME:
                    ToastManager.displayToast(getActivity(), R.string.operation_success);
                    break;

                case ID_RESTORE_SETTINGS: {

                    // If the device is in the STATEMNG_EMR_BEGIN work state, this screen just
                    // closes; otherwise the app returns to the device manager.
                    if ("STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {
                        LogHelper.d(TAG, "EMRing, finish.");
                        getActivity().finish();
                    } else {
                        LogHelper.d(TAG, "reset, back device manage.");
                        Intent intent = new Intent(getActivity(), DeviceManageActivity.class);
                        // With CLEAR_TOP, if DeviceManageActivity is already in the task, the
                        // activities above it, this one included, are closed.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intent);
                    }
                    break;
                }
            }
        }

        // pop up confirm dialog
        class ClickListener implements Preference.OnPreferenceClickListener {
            /**
             * Set by each tap; each confirm dialog keeps the value it was opened with, so the
             * action performed is the one confirmed.
             */
            int msgID = 0;

            @Override
            public boolean onPreferenceClick(Preference p) {
                int iMessage = 0;
                int iTitle = 0;
                String key = p.getKey();

                // sdState 2: no SD card in the device
                if ((key.equals("format_sd_card") || key.equals("delete_all_files"))
                        && (GlobalData.CAMERA_DEVICE.sdCardInfo == null
                        || GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 2)) {
                    ToastManager.displayToast(getActivity(), R.string.no_sd_card);
                    return false;
                }

                switch (key) {
                    case "format_sd_card": {
                        iMessage = R.string.format_sd_card;
                        iTitle = R.string.warning;
                        msgID = ID_FORMAT_SD_CARD;
                        break;
                    }
                    case "set_datetime":
                        iMessage = R.string.set_datetime;
                        iTitle = R.string.warning;
                        msgID = ID_SET_DATETIME;
                        break;
                    case "restore_settings":
                        iMessage = R.string.restore_settings;
                        iTitle = R.string.warning;
                        msgID = ID_RESTORE_SETTINGS;
                        break;
                    // Opens the Wi-Fi editing screen directly, with no confirmation and without
                    // changing msgID.
                    case "modify_dv_name": {
                        Intent intent = new Intent(getActivity(), ModifyWifiActivity.class);
                        startActivity(intent);
                        return false;
                    }
                    default:
                        iTitle = R.string.warning;
                        break;
                }

                confirmTips(iMessage, iTitle);

                return false;
            }

            public void confirmTips(int message, int title) {
                // pop tip message dialog
                final int confirmedID = msgID;
                // The prompt is the areyousure text, then the action's text, then a question mark.
                String mess = getString(R.string.areyousure) + getString(message) + "?";
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
                customBuilder.setMessage(mess);
                customBuilder.setTitle(getString(title));
                customBuilder.setPositiveButton(
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The device call runs on the worker thread rather than the UI thread;
                        // only the finished Message comes back through handler.
                        mBackgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = SettingsFragment.this.handler.obtainMessage();
                                // Starts as failure, so a branch that sets no code is reported as
                                // failed.
                                msg.arg1 = -1;
                                switch (confirmedID) {
                                    case ID_FORMAT_SD_CARD:
                                        // The download cache goes with the card's files.
                                        FileListManager.clearDownloadCache();
                                        msg.arg1 = GlobalData.CAMERA_DEVICE.formatSdCard(null);
                                        break;
                                    case ID_SET_DATETIME:
                                        msg.arg1 = GlobalData.CAMERA_DEVICE.setPhoneTime2Camera();
                                        break;
                                    case ID_RESTORE_SETTINGS:
                                        // This call's result is not read; restore always reports
                                        // 0, so it always goes on to the navigation in
                                        // handleSetResult.
                                        GlobalData.CAMERA_DEVICE.restoreFactorySettings();
                                        msg.arg1 = 0;
                                        break;

                                    default:
                                        // An ID with no matching case sends nothing, so no toast
                                        // appears.
                                        return;
                                }
                                msg.what = confirmedID;
                                SettingsFragment.this.handler.sendMessage(msg);
                            }
                        });
                        // The dialog closes at once; the outcome arrives later as a toast or
                        // navigation.
                        dialog.dismiss();
                    }
                });
                customBuilder.setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                customBuilder.create().show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Both receivers were registered in onCreate. The null checks skip any that were never
     * created, and clearing disconnectReceiver keeps a second pass from unregistering it again.
     */
    @Override
    protected void onDestroy() {
    	//unregister receiver
    	if(homeKeyReceiver!=null) {
    		unregisterReceiver(homeKeyReceiver);
    	}
    	if(disconnectReceiver != null){
    		// release() is called before unregistering, while the receiver is still valid.
    		disconnectReceiver.release();
    		unregisterReceiver(disconnectReceiver);
    		disconnectReceiver = null;
    	}

        super.onDestroy();
    }
    
    /**
     * An inner class, so finish() closes the enclosing activity.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// Only the homekey reason finishes the activity; other reasons, or a missing
				// extra, are ignored.
				String reason = intent.getStringExtra("reason");
				if (reason != null && reason.equals("homekey")) {
					finish();
				}
			}
		}
	}
}
