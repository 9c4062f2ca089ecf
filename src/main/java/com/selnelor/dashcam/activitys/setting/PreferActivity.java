/*
 * Shows and edits the settings of the camera held in GlobalData.CAMERA_DEVICE through a tree of
 * preferences, and keeps the on-screen values, the cached device fields and the camera in step.
 * The activity registers three broadcast receivers. In onStart it records the current Wi-Fi SSID
 * and attaches the settings fragment once. The fragment fills its items from the cached config,
 * reloads the camera's values on a separate thread, and sends each user change to the camera on a
 * private HandlerThread. Every result returns to a main-thread handler, which updates the widget
 * and the cache only on success. Camera state broadcasts reach the fragment through
 * MessageReceiver, which can update values, show toasts or leave the screen.
 */
package com.selnelor.dashcam.activitys.setting;

import android.annotation.SuppressLint;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.struct.CommonConfig;
import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.struct.WorkModeConfig;
import com.selnelor.cameralib.ui.HiListPreference;
import com.selnelor.cameralib.ui.dialog.CustomDialog;
import com.selnelor.cameralib.ui.dialog.ModifyWifiActivity;
import com.selnelor.cameralib.ui.dialog.ProgressDialog;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.StringParser;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.DeviceManageActivity;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.selnelor.dashcam.utils.LogHelper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Host activity for the settings fragment. Each receiver it registers in onCreate is unregistered
 * in onDestroy, so the receivers live for the whole activity and not only while it is visible.
 */
public class PreferActivity extends Activity {
    private static final String TAG = "PreferActivity";
    /**
     * Finishes the activity when the system reports that the Home key was pressed. It is kept in a
     * field so onDestroy can unregister it.
     */
    private HomeKeyReceiver homeKeyReceiver;
    /**
     * Created in the first onStart and then reused. MessageReceiver forwards camera sync messages
     * to it, so it is null until onStart has run once.
     */
    private SettingsFragment settingsFragment;
    /**
     * Cleared after it is unregistered in onDestroy, so the null check there skips it on any later
     * pass.
     */
    private MessageReceiver messageReceiver = null;
    /**
     * Gets Wi-Fi network state changes, with this activity as its context. onDestroy calls
     * release() on it before unregistering it.
     */
    private WifiDisconnectReceiver disconnectReceiver;

    /**
     * Puts the custom settings action bar in place, with a back area that finishes the activity,
     * and then registers the message, home-key and Wi-Fi receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar returns null when the window has no action bar, and then the custom view is
        // skipped.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            actionBar.setCustomView(LayoutInflater.from(this).inflate(
                    R.layout.setting_actionbar, null), layoutParams);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // The back area is found through the activity window, which holds the custom action bar
        // view inflated just above.
        LinearLayout actionBack = (LinearLayout) findViewById(R.id.actionback);
        actionBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        messageReceiver = new MessageReceiver();
        // Camera messages arrive as broadcasts with this action. From API 33 (TIRAMISU), a
        // receiver registered at runtime must say whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        IntentFilter messageFilter = new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, messageFilter);
        }

        homeKeyReceiver = new HomeKeyReceiver();
        // ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra, which HomeKeyReceiver checks to
        // tell a Home key press from other causes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, filter);

        disconnectReceiver = new WifiDisconnectReceiver(this);
        IntentFilter filter2 = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(disconnectReceiver, filter2);
    }

    /**
     * Runs on every start. The SSID is refreshed each time, because the phone may have joined
     * another network while the activity was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The application context is used for the Wi-Fi service so the system service does not
        // keep a reference to this activity.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // getSSID wraps a UTF-8 name in double quotes. For example "\"Cam01\"" has length 7, and
        // substring(1, 6) gives Cam01. A name without quotes is stored as it is.
        String tempName = wifiInfo.getSSID();
        if (tempName != null) {
            int length = tempName.length();
            if ((tempName.startsWith("\"")) && (tempName.endsWith("\""))) {
                tempName = tempName.substring(1, length - 1);
            }
            GlobalData.CAMERA_DEVICE.prefer.wifiSSID = tempName;
        }

        // Display the fragment as the main content, once: a restart keeps the one shown.
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            // There is no setContentView, so replacing android.R.id.content makes the fragment the
            // whole content of the window.
            getFragmentManager().beginTransaction().replace(android.R.id.content,
                    settingsFragment).commit();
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
     * Undoes each registration made in onCreate before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
        if (disconnectReceiver != null) {
            // release() is called before unregistering, so the receiver is still registered while
            // it releases its own resources.
            disconnectReceiver.release();
            unregisterReceiver(disconnectReceiver);
            disconnectReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Preference tree for the camera settings. It reads cached values from
     * GlobalData.CAMERA_DEVICE and writes changes on mBackgroundHandler. The result of every write
     * comes back through handler on the main thread. The nested screens "settings" and
     * "rec_setting" gain or lose items depending on the work mode and the camera count.
     */
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Codes of 100 and above are handled by handler's own switch. Codes below 100 are the ID_
         * constants and go to handleSetResult, so every ID_ value must stay below 100.
         */
        private static final int MSG_REFRESH_UI = 100;

        private static final int MSG_WORK_MODE_CONFIG = 101;

        /**
         * The ID_ constants are Message.what codes that name which widget and cached field a
         * camera result updates. They are not contiguous, so a new one must not reuse a value that
         * is already taken.
         */
        private final static int ID_VIDEO_RESOLUTION = 1;

        private final static int ID_VIDEO_CODEC = 2;

        private final static int ID_PHOTO_RESOLUTION = 3;

        /**
         * Its result object is a Boolean, because newValue from a CheckBoxPreference is a Boolean.
         */
        private final static int ID_AUDIO_CODEC = 5;

        private final static int ID_WORK_MODE = 6;

        private final static int ID_VIDEO_TYPE = 7;

        private final static int ID_VIDEO_MODE = 8;

        private final static int ID_LAPSE_INTERVAL = 9;

        private final static int ID_SPLIT_TIME = 10;

        private final static int ID_MD_SENSITIVITY = 11;

        private final static int ID_TIME_TAG = 13;

        /**
         * Set by ClickListener after confirmation, not by ChangeListener. On success it only shows
         * a toast.
         */
        private final static int ID_FORMAT_SD_CARD = 15;

        private final static int ID_SET_DATETIME = 22;

        /**
         * On success the screen is left: the activity finishes when workState is
         * STATEMNG_EMR_BEGIN, and otherwise DeviceManageActivity is brought to the front.
         */
        private final static int ID_RESTORE_SETTINGS = 23;

        private final static int ID_BOOT_SOUND = 24;

        private final static int ID_PREVIEW_PIP = 21;

        private final static int ID_SLEEP_CLOCK = 20;

        private final static int ID_LOGO_STATE = 25;

        private final static int ID_FLIP = 29;

        private final static int ID_LDC = 30;

        private final static int ID_VOLUME = 31;

        private final static int ID_GSR_SENSITIVITY = 32;

        private final static int ID_KEY_TONE = 33;

        private final static int ID_OSD = 34;

        private final static int ID_BACK_REC = 35;

        private final static int ID_GSR_PARKING = 36;

        private final static int ID_CAMID = 37;

        private final static int ID_WDR = 38;

        /**
         * Paired with the SCREEN_DORMANT key, both in ChangeListener and in handleSetResult.
         */
        private final static int ID_AUTO_CLOSE_SCREEN = 28;

        /**
         * The nested screens with keys rec_setting and settings. Items are added to and removed
         * from them at runtime, so an item's presence depends on the current mode and not only on
         * the XML.
         */
        private PreferenceScreen psRecSetting, psSetting;

        /**
         * These action items use ClickListener instead of a change listener. pModifyDvName opens
         * ModifyWifiActivity directly, while the other three ask for confirmation first.
         */
        private Preference pFormatSdCard, pSetDateTime, pRestoreSettings, pModifyDvName;

        private CheckBoxPreference cbKeyTone, cbPreviewPip, cbVideoNormalFlip, cbVideoNormalLDC,
                cbVideoNormalOsd, cbpAudioCodec, cbScreenBackRec, cbVideoNormalWdr;

        /**
         * These fields keep their objects even after the item is removed from a screen, so later
         * code can set values on them and add them back.
         */
        private HiListPreference lpVideoNormalResolution, lpPhotoNormalResolution,
                lpVideoNormalCodec, lpScreenBrightness, lpSelectCamID,

                lpVideoNormalMode, lpVideoNormalVolume, lpWorkMode, lpScreenStopCar, lpScreenAutoSleep,
                lpGsrSensitivity, lpLapseInterval, lpSplitTime, lpMdSensitivity,
                lpVideoNormalType;

        private CheckBoxPreference cbBootSound;

        /**
         * At most one progress dialog is shown at a time: showProgressDialog dismisses any earlier
         * one, and handler dismisses it when any message arrives.
         */
        private ProgressDialog progressdlg;

        /**
         * One looper runs every camera write, so writes go out one at a time in the order the user
         * made them, and the main thread never waits on the camera.
         */
        private HandlerThread mHandlerThread;

        private Handler mBackgroundHandler;

        /**
         * The order matters. Layouts are set while every XML item is still in the tree,
         * findPrefers then removes items that do not apply, and items added back later keep the
         * layout set here.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            PreferenceScreen screen = getPreferenceScreen();
            setLayoutResource(screen);
            findPrefers();

            // The reload runs in parallel with the rest of onCreate. setPreferValues first fills
            // the items from the cache at once, and when the thread finishes, MSG_REFRESH_UI fills
            // them again with the values just loaded.
            new GetPreferenceAndRefreshUI().start();
            setPreferValues();
            setChangeListeners();

            // The listeners use mBackgroundHandler only when the user changes a value, which
            // happens after onCreate returns, so creating it after the listeners are attached is
            // enough.
            mHandlerThread = new HandlerThread("Thread for Setting CGI");
            mHandlerThread.start();
            mBackgroundHandler = new Handler(mHandlerThread.getLooper());
        }

        /**
         * The framework shows a nested screen's dialog before this callback, so the dialog can be
         * styled here. Items are added or removed each time the screen opens, because the work
         * mode may have changed since the last time.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference) {
            super.onPreferenceTreeClick(preferenceScreen, preference);
            if (preference instanceof PreferenceScreen) {
                PreferenceScreen ps = (PreferenceScreen) preference;
                initializeActionBar(ps);
                setBackgroundColor(ps);

                // In NORM_REC the settings screen shows video codec and video resolution and hides
                // photo resolution. WDR is shown only when mWdrValues is not "OFF". Any other mode
                // shows only photo resolution.
                if ("settings".equals(ps.getKey())) {
                    if ("NORM_REC".equals(GlobalData.CAMERA_DEVICE.commonConfig.workMode)) {
                        ps.addPreference(lpVideoNormalCodec);
                        ps.addPreference(lpVideoNormalResolution);
                        ps.removePreference(lpPhotoNormalResolution);
                        if (!"OFF".equals(GlobalData.CAMERA_DEVICE.modeConfig.mWdrValues)) {
                            ps.addPreference(cbVideoNormalWdr);
                        }
                    } else {
                        ps.removePreference(lpVideoNormalCodec);
                        ps.removePreference(cbVideoNormalWdr);
                        ps.removePreference(lpVideoNormalResolution);
                        ps.addPreference(lpPhotoNormalResolution);
                    }
                } else if ("rec_setting".equals(ps.getKey())) {
                    if ("NORM_REC".equals(GlobalData.CAMERA_DEVICE.commonConfig.workMode)) {
                        ps.addPreference(cbpAudioCodec);
                        if (GlobalData.CAMERA_DEVICE.modeConfig.mdSensitivity != null) {
                            ps.addPreference(lpMdSensitivity);
                        }

                        if ("2".equals(GlobalData.CAMERA_DEVICE.camNum)) {
                            ps.addPreference(cbScreenBackRec);
                            ps.addPreference(cbPreviewPip);
                        }

                        ps.addPreference(lpSplitTime);
                        ps.addPreference(lpVideoNormalType);
                        ps.addPreference(lpVideoNormalMode);
                        // This reads the widget's value, which handleSetResult sets only after the
                        // camera accepts a change, so it follows the last confirmed type.
                        if ("LAPSE".equals(lpVideoNormalType.getValue())) {
                            ps.addPreference(lpLapseInterval);
                        } else {
                            ps.removePreference(lpLapseInterval);
                        }
                    } else {
                        ps.removePreference(lpLapseInterval);
                        ps.removePreference(cbpAudioCodec);
                        ps.removePreference(lpMdSensitivity);
                        ps.removePreference(cbScreenBackRec);
                        ps.removePreference(lpSplitTime);
                        ps.removePreference(lpVideoNormalType);
                        ps.removePreference(lpVideoNormalMode);
                        ps.removePreference(cbPreviewPip);
                    }
                }
            }

            return false;
        }

        /**
         * Paints the list inside a nested screen's dialog with dialog_background. It does nothing
         * when the dialog has not been created yet or has no list view.
         */
        public void setBackgroundColor(PreferenceScreen preferenceScreen) {
            Dialog dialog = preferenceScreen.getDialog();

            if (dialog != null) {
                View list = dialog.findViewById(android.R.id.list);

                if (list != null) {
                    list.setBackgroundColor(getResources().
                            getColor(R.color.dialog_background));
                }
            }
        }

        /**
         * Gives a nested screen's dialog the same custom action bar as the activity. The title
         * comes from the screen, and the back area dismisses the dialog, which returns to the
         * parent list. It returns early when the screen has no dialog.
         */
        public static void initializeActionBar(PreferenceScreen preferenceScreen) {
            final Dialog dialog = preferenceScreen.getDialog();
            if (dialog == null) {
                return;
            }
            ActionBar bar = dialog.getActionBar();
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            bar.setCustomView(LayoutInflater.from(dialog.getContext()).inflate(
                    R.layout.setting_actionbar, null), layoutParams);
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setDisplayShowCustomEnabled(true);
            TextView title = (TextView) dialog.findViewById(R.id.tv);
            title.setText(preferenceScreen.getTitle());
            LinearLayout back = (LinearLayout) dialog.findViewById(R.id.actionback);
            back.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        /**
         * Dismisses any progress dialog and stops the writer thread. HandlerThread.quit drops
         * queued writes that have not started yet. A write that is already running still posts its
         * result, and handleSetResult ignores that result once the fragment is detached.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (progressdlg != null) {
                progressdlg.dismiss();
                progressdlg = null;
            }

            mHandlerThread.quit();
            mBackgroundHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Walks the tree depth first. Screens get preference_screen, categories get
         * preference_category, and every other item gets preference, so each item found in the
         * walk is styled.
         */
        private void setLayoutResource(Preference p) {
            if (p instanceof PreferenceScreen) {
                PreferenceScreen parent = (PreferenceScreen) p;
                parent.setLayoutResource(R.layout.preference_screen);
                // A screen's dialog exists only after the screen has been opened, so the padding
                // step runs only for dialogs that are already there.
                Dialog preferenceDialog = parent.getDialog();
                if (preferenceDialog != null) {
                    View list = preferenceDialog.findViewById(android.R.id.list);
                    if (list != null) {
                        LogHelper.d(TAG, "test ....n");
                        list.setPadding(0, list.getPaddingTop(), 0, list.getPaddingBottom());
                    }
                }
                int cnt = parent.getPreferenceCount();
                LogHelper.d(TAG, "preference_screen = " + Integer.toString(cnt));
                for (int i = 0; i < cnt; i++) {
                    Preference child = parent.getPreference(i);
                    setLayoutResource(child);
                }
            } else if (p instanceof PreferenceCategory) {
                PreferenceCategory parent = (PreferenceCategory) p;
                parent.setLayoutResource(R.layout.preference_category);
                int cnt = parent.getPreferenceCount();
                LogHelper.d(TAG, "PreferenceCategory = " + Integer.toString(cnt));
                for (int i = 0; i < cnt; i++) {
                    Preference child = parent.getPreference(i);
                    setLayoutResource(child);
                }
            } else {
                p.setLayoutResource(R.layout.preference);
            }
        }

        /**
         * ChangeListener branches on the item key, so any item attached to it must have a matching
         * case in its switch and in handleSetResult.
         */
        private void setChangeListeners() {
            ChangeListener cl = new ChangeListener();
            ClickListener scl = new ClickListener();
            WorkModeParamListener wm = new WorkModeParamListener();

            lpVideoNormalResolution.setOnPreferenceChangeListener(cl);
            lpPhotoNormalResolution.setOnPreferenceChangeListener(cl);
            lpVideoNormalCodec.setOnPreferenceChangeListener(cl);
            lpVideoNormalType.setOnPreferenceChangeListener(cl);
            lpVideoNormalMode.setOnPreferenceChangeListener(cl);

            lpLapseInterval.setOnPreferenceChangeListener(cl);
            lpSplitTime.setOnPreferenceChangeListener(cl);

            lpMdSensitivity.setOnPreferenceChangeListener(cl);
            cbVideoNormalFlip.setOnPreferenceChangeListener(cl);
            cbVideoNormalLDC.setOnPreferenceChangeListener(cl);
            cbVideoNormalOsd.setOnPreferenceChangeListener(cl);
            cbpAudioCodec.setOnPreferenceChangeListener(cl);

            lpScreenAutoSleep.setOnPreferenceChangeListener(cl);
            cbKeyTone.setOnPreferenceChangeListener(cl);
            lpVideoNormalVolume.setOnPreferenceChangeListener(cl);
            lpGsrSensitivity.setOnPreferenceChangeListener(cl);
            cbScreenBackRec.setOnPreferenceChangeListener(cl);
            lpScreenStopCar.setOnPreferenceChangeListener(cl);
            lpSelectCamID.setOnPreferenceChangeListener(cl);
            lpWorkMode.setOnPreferenceChangeListener(cl);

            pFormatSdCard.setOnPreferenceClickListener(scl);
            pSetDateTime.setOnPreferenceClickListener(scl);
            pRestoreSettings.setOnPreferenceClickListener(scl);
            pModifyDvName.setOnPreferenceClickListener(scl);

            // Brightness is shown but disabled with no listeners, so it changes only through
            // setBrightNessValue, from the cache or from a SCREEN_BRIGHTNESS sync message.
            lpScreenBrightness.setOnPreferenceChangeListener(null);
            lpScreenBrightness.setOnPreferenceClickListener(null);
            lpScreenBrightness.setEnabled(false);

            cbBootSound.setOnPreferenceChangeListener(cl);
            cbPreviewPip.setOnPreferenceChangeListener(cl);
            cbVideoNormalWdr.setOnPreferenceChangeListener(cl);
        }

        /**
         * Looks up each item by its key in R.xml.preferences and casts it to the type it is
         * declared as. A key or type that does not match the XML gives null or a
         * ClassCastException. It then removes items that do not apply to this device and mode.
         */
        private void findPrefers() {
            psRecSetting = (PreferenceScreen) findPreference("rec_setting");
            psSetting = (PreferenceScreen) findPreference("settings");

            cbpAudioCodec = (CheckBoxPreference) findPreference("AUDIO");
            pFormatSdCard = findPreference("format_sd_card");
            pSetDateTime = findPreference("set_datetime");
            pRestoreSettings = findPreference("restore_settings");
            pModifyDvName = findPreference("modify_dv_name");
            lpSelectCamID = ((HiListPreference) findPreference("cam_id"));
            lpWorkMode = (HiListPreference) findPreference("work_mode");
            lpVideoNormalResolution = (HiListPreference) findPreference("MEDIAMODE");
            lpPhotoNormalResolution = (HiListPreference) findPreference("photo_resolution");
            lpVideoNormalCodec = (HiListPreference) findPreference("ENC_PAYLOAD_TYPE");
            lpVideoNormalType = (HiListPreference) findPreference("REC_TYPE");
            lpVideoNormalMode = (HiListPreference) findPreference("VIDEOMODE");
            lpLapseInterval = (HiListPreference) findPreference("LAPSE_INTERVAL");
            lpSplitTime = (HiListPreference) findPreference("Rec_Split_Time");
            lpMdSensitivity = (HiListPreference) findPreference("MD_SENSITIVITY");
            cbVideoNormalFlip = (CheckBoxPreference) findPreference("FLIP");
            cbVideoNormalLDC = (CheckBoxPreference) findPreference("LDC");
            cbVideoNormalOsd = (CheckBoxPreference) findPreference("OSD");
            cbVideoNormalWdr = (CheckBoxPreference) findPreference("WDR");
            cbScreenBackRec = (CheckBoxPreference) findPreference("BACK_REC");
            lpVideoNormalVolume = (HiListPreference) findPreference("VOLUME");
            lpScreenAutoSleep = (HiListPreference) findPreference("SCREEN_DORMANT");
            lpGsrSensitivity = (HiListPreference) findPreference("GSR_SENSITIVITY");
            lpScreenBrightness = (HiListPreference) findPreference("SCREEN_BRIGHTNESS");
            lpScreenStopCar = (HiListPreference) findPreference("GSR_PARKING");
            cbpAudioCodec = (CheckBoxPreference) findPreference("AUDIO");
            cbKeyTone = (CheckBoxPreference) findPreference("KEYTONE");
            cbBootSound = (CheckBoxPreference) findPreference("BOOTSOUND");
            cbPreviewPip = (CheckBoxPreference) findPreference("PreviewPIP");

            // The rename item stays only when the device IP equals GlobalData.DEFAULTE_IP.
            if (!GlobalData.CAMERA_DEVICE.ip.equals(GlobalData.DEFAULTE_IP)) {
                getPreferenceScreen().removePreference(pModifyDvName);
            }

            // Camera selection, PIP preview and back recording exist only when camNum is "2".
            if (!"2".equals(GlobalData.CAMERA_DEVICE.camNum)) {
                getPreferenceScreen().removePreference(lpSelectCamID);
                psRecSetting.removePreference(cbPreviewPip);
                psRecSetting.removePreference(cbScreenBackRec);
            }

            // In PHOTO mode every recording item is removed and photo resolution replaces video
            // resolution. Any other mode only swaps the two resolution items.
            if ("PHOTO".equals(GlobalData.CAMERA_DEVICE.commonConfig.workMode)) {
                psSetting.removePreference(lpVideoNormalCodec);
                psSetting.removePreference(cbVideoNormalWdr);
                psRecSetting.removePreference(cbpAudioCodec);
                psRecSetting.removePreference(lpMdSensitivity);
                psRecSetting.removePreference(cbScreenBackRec);
                psRecSetting.removePreference(lpSplitTime);
                psRecSetting.removePreference(lpVideoNormalType);
                psRecSetting.removePreference(lpVideoNormalMode);
                psRecSetting.removePreference(lpLapseInterval);
                psRecSetting.removePreference(cbPreviewPip);

                psSetting.removePreference(lpVideoNormalResolution);
                psSetting.addPreference(lpPhotoNormalResolution);
            } else {
                psSetting.addPreference(lpVideoNormalResolution);
                psSetting.removePreference(lpPhotoNormalResolution);
            }
        }

        /**
         * Splits a comma-separated list into identical entries and entry values and then selects
         * value. For example, "1080P30,720P60" with "720P60" gives two choices with the second
         * selected. Spaces around commas are kept, so "a, b" yields " b". If either argument is
         * null, the item is left as it was.
         */
        private void setupListPreference(ListPreference preference, String values, String value) {
            if ((values != null) && (value != null)) {
                String[] entries = values.split(",");
                preference.setEntries(entries);
                preference.setEntryValues(entries);
                preference.setValue(value);
            }
        }

        /**
         * Fills the items that depend on the work mode from config, and the flip, LDC, OSD,
         * back-recording and WDR checkboxes from prefer. Here items are only removed: lapse
         * interval unless the type is LAPSE, motion sensitivity when it is null, and WDR when
         * mWdrValues is "OFF".
         */
        private void setWorkModePreferValues(WorkModeConfig config) {
            setupListPreference(lpVideoNormalResolution, config.videoNormalResolutionValues,
                    config.videoNormalResolution);
            setupListPreference(lpPhotoNormalResolution, config.photoNormalResolutionValues,
                    config.photoNormalResolution);
            setupListPreference(lpVideoNormalCodec, config.videoNormalCodecValues,
                    config.videoNormalCodec);
            setupListPreference(lpVideoNormalType, config.videoNormalTypeValues,
                    config.videoNormalType);
            // Lapse interval is removed before its values are set, but it still gets them, so it
            // is ready if REC_TYPE later changes to LAPSE and it is added back.
            if (!"LAPSE".equals(config.videoNormalType)) {
                psRecSetting.removePreference(lpLapseInterval);
            }
            setupListPreference(lpVideoNormalMode, config.videoNormalModeValues,
                    config.videoNormalMode);
            setupListPreference(lpSplitTime, config.splitTimeValues, config.splitTime);
            setupListPreference(lpLapseInterval, config.lapseIntervalValues, config.lapseInterval);
            if (config.mdSensitivity != null) {
                setupListPreference(lpMdSensitivity, config.mdSensitivityValues,
                        config.mdSensitivity);
            } else {
                psRecSetting.removePreference(lpMdSensitivity);
            }

            cbVideoNormalFlip.setChecked(GlobalData.CAMERA_DEVICE.prefer.flipstate);
            cbVideoNormalLDC.setChecked(GlobalData.CAMERA_DEVICE.prefer.ldcstate);
            cbVideoNormalOsd.setChecked(GlobalData.CAMERA_DEVICE.prefer.osdstate);
            cbScreenBackRec.setChecked(GlobalData.CAMERA_DEVICE.prefer.backRec);

            if ("OFF".equals(config.mWdrValues)) {
                psSetting.removePreference(cbVideoNormalWdr);
            } else {
                cbVideoNormalWdr.setChecked(GlobalData.CAMERA_DEVICE.prefer.wdrstate);
            }
        }

        /**
         * Fills the items that apply to every work mode: camera id, work mode, volume, auto sleep,
         * G-sensor values and the common checkboxes.
         */
        private void setCommPreferValues(CommonConfig commonConfig) {
            setupListPreference(lpSelectCamID, commonConfig.camIdValues, commonConfig.camId);
            setupListPreference(lpWorkMode, commonConfig.workModeValues, commonConfig.workMode);
            setupListPreference(lpVideoNormalVolume, commonConfig.sysVolumeValues, commonConfig.sysVolume);
            setupListPreference(lpScreenAutoSleep, commonConfig.screenAutoSleepValues, commonConfig.screenAutoSleep);
            setupListPreference(lpGsrSensitivity, commonConfig.gsrSensitivityValues, commonConfig.gsrSensitivity);
            setupListPreference(lpScreenStopCar, commonConfig.gsrParkingValues, commonConfig.gsrParking);
            cbpAudioCodec.setChecked(GlobalData.CAMERA_DEVICE.prefer.audioCodec);
            cbKeyTone.setChecked(GlobalData.CAMERA_DEVICE.prefer.keyTone);
            cbBootSound.setChecked(GlobalData.CAMERA_DEVICE.prefer.bootSound);
            cbPreviewPip.setChecked(GlobalData.CAMERA_DEVICE.prefer.previewPip);
        }

        /**
         * Called from onCreate, on MSG_REFRESH_UI and after a work-mode config result. Each call
         * rewrites every widget from the cache.
         */
        private void setPreferValues() {
            setWorkModePreferValues(GlobalData.CAMERA_DEVICE.modeConfig);
            setCommPreferValues(GlobalData.CAMERA_DEVICE.commonConfig);
            lpScreenBrightness.setBrightNessValue(Integer.toString(GlobalData.CAMERA_DEVICE.prefer.screenBrightness));
        }

        /**
         * WorkModeParamListener reads the configid extra, so setPreferenceTag must have bound it
         * on these two items first. Attaching it replaces the ChangeListener set earlier.
         */
        private void setWorkModeParamListeners() {
            WorkModeParamListener wm = new WorkModeParamListener();
            lpVideoNormalResolution.setOnPreferenceChangeListener(wm);
            lpVideoNormalCodec.setOnPreferenceChangeListener(wm);
        }

        /**
         * Preference.getExtras creates the bundle on first use, so putString here never needs a
         * null check.
         */
        private void bindConfig(Preference preference, String value) {
            Bundle extras = preference.getExtras();
            extras.putString("configid", value);
        }

        private void setPreferenceTag() {
            bindConfig(lpVideoNormalResolution, "MEDIAMODE");
            bindConfig(lpVideoNormalCodec, "ENC_PAYLOAD_TYPE");
        }

        /**
         * arg1 is the camera's return code, and any non-zero value means failure. arg2 is turned
         * into a config id by Common.intToConfig, and obj is the new value. Only MEDIAMODE and
         * ENC_PAYLOAD_TYPE are stored, and then the whole screen is refreshed.
         */
        private void handlerWorkModeConfigResult(Message msg) {
            if (msg.arg1 != 0) {
                ToastManager.displayToast(getActivity(), R.string.operation_failed);
                return;
            }
            String configID = Common.intToConfig(msg.arg2);
            LogHelper.d(TAG, "configID = " + configID);
            LogHelper.d(TAG, "msg.arg2 = " + msg.arg2 / 100);
            String pv = msg.obj.toString();
            switch (configID) {
                case "MEDIAMODE":
                    GlobalData.CAMERA_DEVICE.modeConfig.videoNormalResolution = pv;
                    break;
                case "ENC_PAYLOAD_TYPE":
                    GlobalData.CAMERA_DEVICE.modeConfig.videoNormalCodec = pv;
                    break;
                default:
                    break;
            }

            setPreferValues();
        }

        /**
         * Dismisses any dialog still showing before it creates a new one, so the field always
         * refers to the dialog on screen.
         */
        private void showProgressDialog(int titleStr, int messageStr) {
            if (progressdlg != null) {
                progressdlg.dismiss();
            }
            ProgressDialog.Builder builder = new ProgressDialog.Builder(getActivity());
            builder.setTitle(titleStr);
            builder.setMessage(messageStr);
            progressdlg = builder.create();
            progressdlg.show();
        }

        // set result
        private void handleSetResult(Message msg) {
            // A result that comes after the fragment was destroyed has no screen to show on.
            if (getActivity() == null) {
                return;
            }
            // A non-zero arg1 means the camera rejected the change. ChangeListener returned false,
            // so the widget still shows its old value and no cached field changes.
            if (msg.arg1 != 0) {
                ToastManager.displayToast(getActivity(), R.string.operation_failed);
                return;
            }
            // On success, each case writes msg.obj into the widget and into the matching cached
            // field. obj is the listener's original newValue: a String for list items and a
            // Boolean for checkboxes, so each cast follows the item type.
            switch (msg.what) {
                case ID_VIDEO_CODEC: {
                    lpVideoNormalCodec.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.modeConfig.videoNormalCodec = (String) msg.obj;
                    break;
                }
                case ID_VIDEO_RESOLUTION: {
                    lpVideoNormalResolution.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.modeConfig.videoNormalResolution = (String) msg.obj;
                    break;
                }
                case ID_PHOTO_RESOLUTION: {
                    lpPhotoNormalResolution.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.modeConfig.photoNormalResolution = (String) msg.obj;
                    break;
                }
                case ID_AUDIO_CODEC: {
                    cbpAudioCodec.setChecked((Boolean) msg.obj);
                    GlobalData.CAMERA_DEVICE.prefer.audioCodec = ((Boolean) msg.obj).booleanValue();
                    break;
                }
                // After a mode switch, the flip, LDC, OSD and WDR states are read again for the
                // new mode on the writer thread, because each mode keeps its own values. The
                // widgets are then updated on the main thread.
                case ID_WORK_MODE: {
                    String workMode = (String) msg.obj;
                    lpWorkMode.setValue(workMode);
                    GlobalData.CAMERA_DEVICE.commonConfig.workMode = workMode;
                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null state means the value could not be read, and the cached flag
                            // is then kept.
                            Boolean state = GlobalData.CAMERA_DEVICE
                                    .getFlipState(GlobalData.CAMERA_DEVICE.commonConfig.workMode);
                            if (state != null) {
                                GlobalData.CAMERA_DEVICE.prefer.flipstate = state.booleanValue();
                            }
                            state = GlobalData.CAMERA_DEVICE
                                    .getLdcState(GlobalData.CAMERA_DEVICE.commonConfig.workMode);
                            if (state != null) {
                                GlobalData.CAMERA_DEVICE.prefer.ldcstate = state.booleanValue();
                            }
                            state = GlobalData.CAMERA_DEVICE
                                    .getOsdState(GlobalData.CAMERA_DEVICE.commonConfig.workMode);
                            if (state != null) {
                                GlobalData.CAMERA_DEVICE.prefer.osdstate = state.booleanValue();
                            }
                            // WDR is always read from the NORM_REC capability and parameter. A
                            // capability of "OFF" removes the checkbox instead of setting it.
                            final boolean wdrOff = "OFF".equals(GlobalData.CAMERA_DEVICE.
                                    getCapability("NORM_REC", "WDR"));
                            if (!wdrOff) {
                                state = !"OFF".equals(GlobalData.CAMERA_DEVICE.
                                        getParameter("NORM_REC", "WDR"));
                                if (state != null) {
                                    GlobalData.CAMERA_DEVICE.prefer.wdrstate = state.booleanValue();
                                }
                            }
                            // The widgets are set on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cbVideoNormalFlip.setChecked(GlobalData.CAMERA_DEVICE.prefer.flipstate);
                                    cbVideoNormalLDC.setChecked(GlobalData.CAMERA_DEVICE.prefer.ldcstate);
                                    cbVideoNormalOsd.setChecked(GlobalData.CAMERA_DEVICE.prefer.osdstate);
                                    if (wdrOff) {
                                        psSetting.removePreference(cbVideoNormalWdr);
                                    } else {
                                        cbVideoNormalWdr.setChecked(GlobalData.CAMERA_DEVICE.prefer.wdrstate);
                                    }
                                }
                            });
                        }
                    });
                    break;
                }
                case ID_RESTORE_SETTINGS: {
                    if ("STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {
                        LogHelper.d(TAG, "EMRing, finish.");
                        getActivity().finish();
                    } else {
                        LogHelper.d(TAG, "reset, back device manage.");
                        Intent deviceIntent = new Intent(getActivity(), DeviceManageActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above
                        // DeviceManageActivity, including this one, when it is already in the
                        // task.
                        deviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(deviceIntent);
                    }
                    break;
                }
                case ID_FORMAT_SD_CARD: {
                    ToastManager.displayToast(getActivity(), R.string.operation_success);
                    break;
                }
                case ID_VIDEO_TYPE: {
                    String value = (String) msg.obj;
                    // Lapse interval is shown only while the recording type is LAPSE, so it is
                    // added or removed together with the new type.
                    if ("LAPSE".equals(value)) {
                        psRecSetting.addPreference(lpLapseInterval);
                    } else {
                        psRecSetting.removePreference(lpLapseInterval);
                    }
                    lpVideoNormalType.setValue(value);
                    GlobalData.CAMERA_DEVICE.modeConfig.videoNormalType = value;
                    break;
                }
                case ID_VIDEO_MODE: {
                    lpVideoNormalMode.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.modeConfig.videoNormalMode = (String) msg.obj;
                    break;
                }
                case ID_LAPSE_INTERVAL: {
                    lpLapseInterval.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.modeConfig.lapseInterval = (String) msg.obj;
                    break;
                }
                case ID_SPLIT_TIME: {
                    lpSplitTime.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.modeConfig.splitTime = (String) msg.obj;
                    break;
                }
                case ID_MD_SENSITIVITY: {
                    lpMdSensitivity.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.modeConfig.mdSensitivity = (String) msg.obj;
                    break;
                }
                case ID_BOOT_SOUND: {
                    cbBootSound.setChecked((Boolean) msg.obj);
                    GlobalData.CAMERA_DEVICE.prefer.bootSound = ((Boolean) msg.obj).booleanValue();
                    break;
                }
                case ID_PREVIEW_PIP: {
                    cbPreviewPip.setChecked((Boolean) msg.obj);
                    GlobalData.CAMERA_DEVICE.prefer.previewPip = ((Boolean) msg.obj).booleanValue();
                    break;
                }
                case ID_SET_DATETIME: {
                    ToastManager.displayToast(getActivity(), R.string.operation_success);
                    break;
                }
                case ID_FLIP: {
                    break;
                }
                case ID_LDC: {
                    break;
                }
                case ID_VOLUME: {
                    lpVideoNormalVolume.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.commonConfig.sysVolume = (String) msg.obj;
                    break;
                }
                case ID_AUTO_CLOSE_SCREEN: {
                    lpScreenAutoSleep.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.commonConfig.screenAutoSleep = (String) msg.obj;
                    break;
                }
                case ID_GSR_SENSITIVITY: {
                    lpGsrSensitivity.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.commonConfig.gsrSensitivity = (String) msg.obj;
                    break;
                }
                case ID_KEY_TONE: {
                    cbKeyTone.setChecked((Boolean) msg.obj);
                    GlobalData.CAMERA_DEVICE.prefer.keyTone = ((Boolean) msg.obj).booleanValue();
                    break;
                }
                case ID_OSD: {
                    cbVideoNormalOsd.setChecked((Boolean) msg.obj);
                    GlobalData.CAMERA_DEVICE.prefer.osdstate = ((Boolean) msg.obj).booleanValue();
                    break;
                }
                case ID_WDR: {
                    cbVideoNormalWdr.setChecked((Boolean) msg.obj);
                    GlobalData.CAMERA_DEVICE.prefer.wdrstate = ((Boolean) msg.obj).booleanValue();
                    break;
                }
                case ID_BACK_REC: {
                    cbScreenBackRec.setChecked((Boolean) msg.obj);
                    GlobalData.CAMERA_DEVICE.prefer.backRec = ((Boolean) msg.obj).booleanValue();
                    break;
                }
                case ID_GSR_PARKING: {
                    lpScreenStopCar.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.commonConfig.gsrParking = (String) msg.obj;
                    break;
                }
                case ID_CAMID: {
                    lpSelectCamID.setValue((String) msg.obj);
                    GlobalData.CAMERA_DEVICE.commonConfig.camId = (String) msg.obj;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        /**
         * Called by MessageReceiver on the main thread. It works in three stages: leave the screen
         * for some states, apply STATEMNG_SETTING values, then react to storage and state events.
         */
        private void processMsgSyncState(SyncStateMessage syncStateMessage) {
            String eventId = syncStateMessage.eventid;
            String configId = syncStateMessage.arg1;
            String payload = syncStateMessage.payload;
            String status = syncStateMessage.arg2;
            String result = syncStateMessage.result;
            LogHelper.d(TAG, "SyncMsg mode = " + status + ", arg1 = " + configId + ", result = " + result
                    + ", eventid = " + eventId + ", payload = " + payload);
            // In playback, UVC or USB storage mode, or on power-off, the device can no longer be
            // set up here. DeviceManageActivity is started with CLEAR_TOP, and nothing else in the
            // message is handled.
            if ("PLAYBACK".equals(status) || "STATEMNG_POWEROFF".equals(eventId)
                    || "UVC".equals(status) || "USB_STORAGE".equals(status)) {
                if ("PLAYBACK".equals(status) && getActivity() != null) {
                    ToastManager.displayToast(getActivity(),
                            R.string.playback_mode_no_live_play);
                }
                Intent deviceIntent = new Intent(getActivity(), DeviceManageActivity.class);
                deviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(deviceIntent);
                return;
            }

            // These values were changed on the device itself. arg1 names the config and payload
            // holds the new value, so the cache and the widget are updated directly and nothing is
            // sent to the camera.
            if ("STATEMNG_SETTING".equals(eventId)) {
                switch (configId) {
                    case "MEDIAMODE":
                        GlobalData.CAMERA_DEVICE.modeConfig.videoNormalResolution = payload;
                        lpVideoNormalResolution.setValue(payload);
                        break;
                    case "ENC_PAYLOAD_TYPE":
                        GlobalData.CAMERA_DEVICE.modeConfig.videoNormalCodec = payload;
                        lpVideoNormalCodec.setValue(payload);
                        break;
                    case "photo_resolution":
                        GlobalData.CAMERA_DEVICE.modeConfig.photoNormalResolution = payload;
                        lpPhotoNormalResolution.setValue(payload);
                        break;
                    case "FLIP":
                        // Flip and LDC are applied only when result is "SUCCESS". The other
                        // checkbox configs below are applied whatever the result is.
                        if ("SUCCESS".equals(result)) {
                            Boolean state = getBoolean(payload);
                            if (state != null) {
                                GlobalData.CAMERA_DEVICE.prefer.flipstate = state.booleanValue();
                                cbVideoNormalFlip.setChecked(state.booleanValue());
                            }
                        }
                        break;
                    case "LDC":
                        if ("SUCCESS".equals(result)) {
                            Boolean state = getBoolean(payload);
                            if (state != null) {
                                GlobalData.CAMERA_DEVICE.prefer.ldcstate = state.booleanValue();
                                cbVideoNormalLDC.setChecked(state.booleanValue());
                            }
                        }
                        break;
                    case "OSD":
                        // state is declared inside this case, but a switch body is a single scope,
                        // so the AUDIO, BACK_REC and KEYTONE cases below reuse it. Moving or
                        // deleting this case would stop those cases from compiling.
                        Boolean state = getBoolean(payload);
                        if (state != null) {
                            GlobalData.CAMERA_DEVICE.prefer.osdstate = state.booleanValue();
                            cbVideoNormalOsd.setChecked(state.booleanValue());
                        }
                        break;
                    case "AUDIO":
                        state = getBoolean(payload);
                        if (state != null) {
                            GlobalData.CAMERA_DEVICE.prefer.audioCodec = state.booleanValue();
                            cbpAudioCodec.setChecked(state.booleanValue());
                        }
                        break;
                    case "BACK_REC":
                        state = getBoolean(payload);
                        if (state != null) {
                            GlobalData.CAMERA_DEVICE.prefer.backRec = state.booleanValue();
                            cbScreenBackRec.setChecked(state.booleanValue());
                        }
                        break;
                    // The payload is parsed into key/value pairs. A new DeviceAttr always replaces
                    // the old one, so any key that is missing, or a payload that does not parse,
                    // leaves that field at its default.
                    case "DEV_INFO": {
                        Common.DeviceAttr dai = new Common.DeviceAttr();
                        Map<String, String> settingMap = new TreeMap<String, String>();
                        if ((StringParser.getKeyValueMap(payload, settingMap)) > 0) {
                            String value = settingMap.get("name");
                            if (value != null) {
                                dai.name = value;
                            }
                            value = settingMap.get("serialnum");
                            if (value != null) {
                                dai.serialNum = value;
                            }
                            value = settingMap.get("softversion");
                            if (value != null) {
                                dai.softVersion = value;
                            }
                            value = settingMap.get("hardversion");
                            if (value != null) {
                                dai.hardVersion = value;
                            }

                            value = settingMap.get("type");
                            if (value != null) {
                                dai.type = value;
                            }
                        }
                        GlobalData.CAMERA_DEVICE.deviceAttr = dai;
                        break;
                    }
                    case "VOLUME":
                        GlobalData.CAMERA_DEVICE.commonConfig.sysVolume = payload;
                        lpVideoNormalVolume.setValue(payload);
                        break;
                    // A payload that is not a number is logged, the cached brightness stays as it
                    // was, and the break inside the catch leaves the switch.
                    case "SCREEN_BRIGHTNESS":
                        try {
                            GlobalData.CAMERA_DEVICE.prefer.screenBrightness = Integer.parseInt(payload);
                        } catch (NumberFormatException e) {
                            LogHelper.d(TAG, "invalid SCREEN_BRIGHTNESS payload: " + payload);
                            break;
                        }
                        lpScreenBrightness.setBrightNessValue(Integer.toString(GlobalData.CAMERA_DEVICE.prefer.screenBrightness));
                        break;
                    case "SCREEN_DORMANT":
                        GlobalData.CAMERA_DEVICE.commonConfig.screenAutoSleep = payload;
                        lpScreenAutoSleep.setValue(payload);
                        break;
                    case "KEYTONE":
                        state = getBoolean(payload);
                        if (state != null) {
                            GlobalData.CAMERA_DEVICE.prefer.keyTone = state.booleanValue();
                            cbKeyTone.setChecked(state.booleanValue());
                        }
                        break;
                    case "GSR_SENSITIVITY":
                        GlobalData.CAMERA_DEVICE.commonConfig.gsrSensitivity = payload;
                        lpGsrSensitivity.setValue(payload);
                        break;
                    case "GSR_PARKING":
                        GlobalData.CAMERA_DEVICE.commonConfig.gsrParking = payload;
                        lpScreenStopCar.setValue(payload);
                        break;
                    case "REC":
                    default:
                        break;
                }
            }

            // Maps the event id to an index and then the index to an action. Ids that are not
            // listed get -1 and do nothing. It runs only while the fragment is attached, because
            // every branch needs the activity.
            if (getActivity() != null) {
                int index = 0;
                switch (eventId) {
                    case "STORAGEMNG_DEV_ERROR":
                        index = 0;
                        break;
                    case "STORAGEMNG_FS_CHECK_FAILED":
                        index = 1;
                        break;
                    case "STORAGEMNG_FS_EXCEPTION":
                        index = 2;
                        break;
                    case "STORAGEMNG_MOUNT_FAILED":
                        index = 3;
                        break;
                    case "STORAGEMNG_DEV_UNPLUGED":
                        index = 4;
                        break;
                    case "STORAGEMNG_DEV_CONNECTING":
                        index = 5;
                        break;
                    case "STORAGEMNG_FS_CHECKING":
                        index = 6;
                        break;
                    case "STATEMNG_VO_SWITCH":
                        index = 7;
                        break;
                    case "STATEMNG_EMR_BEGIN":
                        index = 8;
                        break;
                    case "MD_MOTIONSTATE_CHANGE":
                        index = 9;
                        break;
                    default:
                        index = -1;
                        break;
                }
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        ToastManager.displayToast(getActivity(), R.string.event_sdcard_error);
                        break;
                    case 4:
                        ToastManager.displayToast(getActivity(), R.string.event_sdcard_not_exist);
                        break;
                    case 5:
                    case 6:
                        ToastManager.displayToast(getActivity(), R.string.event_sdcard_preparing);
                        break;
                    case 7:
                        // A display switch on a two-camera device reloads every preference,
                        // because the values may belong to the other camera.
                        if ("2".equals(GlobalData.CAMERA_DEVICE.camNum)) {
                            new GetPreferenceAndRefreshUI().start();
                        }
                        break;
                    case 8:
                        getActivity().finish();
                        break;
                    // A motion-state change leaves the screen only when arg1 is "1".
                    case 9:
                        if ("1".equals(configId)) {
                            getActivity().finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Created with no looper argument when the fragment is constructed on the main thread, so
         * its messages run on the main thread, where widgets may be changed.
         */
        @SuppressLint("HandlerLeak")
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any reply ends the wait that showProgressDialog started, including replies for
                // items that did not show a dialog.
                if (progressdlg != null) {
                    progressdlg.dismiss();
                    progressdlg = null;
                }
                if (msg.what < 100) {
                    handleSetResult(msg);
                } else {
                    switch (msg.what) {
                        case MSG_REFRESH_UI: {
                            setPreferValues();
                            break;
                        }
                        case MSG_WORK_MODE_CONFIG: {
                            handlerWorkModeConfigResult(msg);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                super.handleMessage(msg);
            }
        };

        /**
         * Handles the action items. Format, restore and set-time need a confirmation dialog, and
         * the rename item opens ModifyWifiActivity.
         */
        class ClickListener implements Preference.OnPreferenceClickListener {
            /**
             * msgID is set when an item is tapped; each confirm dialog keeps the value it was
             * opened with, so the action run is the one confirmed.
             */
            int msgID = 0;

            /**
             * Builds the text as areyousure, then the message string, then "?". onPreferenceClick
             * passes the item's title as the message and warning as the title. The chosen action
             * runs on the writer thread, and its result goes to handler with confirmedID as what.
             */
            public void confirmTips(final int messageID, final int titleID) {
                final int confirmedID = msgID;
                String msg = getString(R.string.areyousure)
                        + getString(messageID) + "?";
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
                customBuilder.setMessage(msg);
                customBuilder.setTitle(getString(titleID));
                customBuilder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only formatting shows a progress dialog. The other actions
                                // report back through handler without one.
                                if (ID_FORMAT_SD_CARD == confirmedID) {
                                    showProgressDialog(titleID, R.string.please_wait);
                                }
                                mBackgroundHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message handlermsg = handler.obtainMessage();
                                        // arg1 starts at -1, so a failure is the default result.
                                        // An unknown id returns without sending any message.
                                        handlermsg.arg1 = -1;
                                        switch (confirmedID) {
                                            case ID_FORMAT_SD_CARD:
                                                // The download cache goes with the card's files.
                                                FileListManager.clearDownloadCache();
                                                handlermsg.arg1 = GlobalData.CAMERA_DEVICE.formatSdCard(null);
                                                break;

                                            case ID_RESTORE_SETTINGS:
                                                GlobalData.CAMERA_DEVICE.restoreFactorySettings();
                                                // Restoring always reports 0, so handleSetResult
                                                // always takes its success path for it.
                                                handlermsg.arg1 = 0;
                                                break;
                                            case ID_SET_DATETIME:
                                                handlermsg.arg1 = GlobalData.CAMERA_DEVICE
                                                        .setPhoneTime2Camera();
                                                break;
                                            default:
                                                return;
                                        }
                                        handlermsg.what = confirmedID;
                                        handler.sendMessage(handlermsg);
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                customBuilder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                customBuilder.create().show();
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String keyString = preference.getKey();

                // When sdCardInfo is null, it is treated the same as a missing card, and
                // formatting is refused before any dialog is shown.
                if (keyString.equals("format_sd_card") || keyString.equals("delete_all_files")) {
                    // sdState 2: no SD card in the device
                    if (GlobalData.CAMERA_DEVICE.sdCardInfo == null
                            || GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 2) {
                        ToastManager.displayToast(getActivity(), R.string.no_sd_card);
                        return false;
                    }
                }

                int titleID = 0;

                switch (keyString) {
                    case "format_sd_card":
                        titleID = R.string.format_sd_card;
                        msgID = ID_FORMAT_SD_CARD;
                        break;
                    case "restore_settings":
                        titleID = R.string.restore_settings;
                        msgID = ID_RESTORE_SETTINGS;
                        break;
                    case "set_datetime":
                        titleID = R.string.set_datetime;
                        msgID = ID_SET_DATETIME;
                        break;
                    case "modify_dv_name":
                        Intent intent = new Intent(getActivity(), ModifyWifiActivity.class);
                        startActivity(intent);
                        // Renaming opens its own screen with no confirmation, and it returns
                        // before confirmTips is called.
                        return false;
                    default:
                        break;
                }
                confirmTips(titleID, R.string.warning);
                return false;
            }

        }

        /**
         * Sends one setting to the camera. The reply comes back through handler, which updates the
         * widget only on success.
         */
        class ChangeListener implements Preference.OnPreferenceChangeListener {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // newValue's text is "true" or "false" for a checkbox, and the selected entry
                // value for a list.
                final String value = newValue.toString();
                final String key = preference.getKey();
                if ("MEDIAMODE".equals(key) || "photo_resolution".equals(key)
                        || "AUDIO".equals(key)
                        || "REC_TYPE".equals(key) || "VIDEOMODE".equals(key)
                        || "work_mode".equals(key)) {
                    // Only these keys show a progress dialog while the camera call runs. handler
                    // dismisses it when the reply arrives.
                    showProgressDialog(R.string.connecting, R.string.please_wait);
                }
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String switchValue;
                        Message msg = handler.obtainMessage();
                        // obj keeps the original newValue object, and handleSetResult casts it to
                        // a String or a Boolean.
                        msg.obj = newValue;
                        // default: failed
                        msg.arg1 = -1;

                        // Turns checkbox text into "1" or "0", and gives null for list values. For
                        // example, ticking OSD gives "true" and then "1". LDC, FLIP and WDR then
                        // turn "1" into "ON" and anything else into "OFF".
                        switch (value) {
                            case "true":
                                switchValue = "1";
                                break;
                            case "false":
                                switchValue = "0";
                                break;
                            default:
                                switchValue = null;
                                break;
                        }

                        // Each key picks the camera call, the parameter group and the reply code.
                        // The group is NORM_REC, PHOTO, the current work mode for LDC, FLIP and
                        // OSD, or the common parameters.
                        switch (key) {
                            case "MEDIAMODE":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter(
                                        "NORM_REC", "MEDIAMODE", value);
                                msg.what = ID_VIDEO_RESOLUTION;
                                break;
                            case "photo_resolution":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter("PHOTO",
                                        "MEDIAMODE", value);
                                msg.what = ID_PHOTO_RESOLUTION;
                                break;
                            case "LDC":
                                msg.arg1 = GlobalData.CAMERA_DEVICE
                                        .setParameter(
                                                GlobalData.CAMERA_DEVICE.commonConfig.workMode,
                                                "LDC", "1".equals(switchValue) ? "ON" : "OFF");
                                msg.what = ID_LDC;
                                break;
                            case "FLIP":
                                msg.arg1 = GlobalData.CAMERA_DEVICE
                                        .setParameter(
                                                GlobalData.CAMERA_DEVICE.commonConfig.workMode,
                                                "FLIP", "1".equals(switchValue) ? "ON" : "OFF");
                                msg.what = ID_FLIP;
                                break;
                            case "ENC_PAYLOAD_TYPE":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter(
                                        "NORM_REC", "ENC_PAYLOAD_TYPE", value);
                                msg.what = ID_VIDEO_CODEC;
                                break;
                            case "AUDIO":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setAudioEncode(switchValue);
                                msg.what = ID_AUDIO_CODEC;
                                break;
                            case "REC_TYPE":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter("NORM_REC",
                                        "REC_TYPE", value);
                                msg.what = ID_VIDEO_TYPE;
                                break;
                            case "VIDEOMODE":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter("NORM_REC",
                                        "VIDEOMODE", value);
                                msg.what = ID_VIDEO_MODE;
                                break;
                            case "LAPSE_INTERVAL":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter("NORM_REC",
                                        "LAPSE_INTERVAL", value);
                                msg.what = ID_LAPSE_INTERVAL;
                                break;
                            case "Rec_Split_Time":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter("NORM_REC",
                                        "Rec_Split_Time", value);
                                msg.what = ID_SPLIT_TIME;
                                break;
                            case "MD_SENSITIVITY":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter("NORM_REC",
                                        "MD_SENSITIVITY", value);
                                msg.what = ID_MD_SENSITIVITY;
                                break;
                            // Back recording sends "1" or "0", not the "ON"/"OFF" form used for
                            // WDR.
                            case "BACK_REC":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter("NORM_REC",
                                        "BACK_REC", switchValue);
                                msg.what = ID_BACK_REC;
                                break;
                            case "WDR":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter("NORM_REC",
                                        "WDR", "1".equals(switchValue) ? "ON" : "OFF");
                                msg.what = ID_WDR;
                                break;
                            case "work_mode":
                                // A successful mode switch triggers the follow-up reads of the
                                // mode-specific states in handleSetResult.
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setWorkMode(value);
                                msg.what = ID_WORK_MODE;
                                break;
                            case "OSD":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setParameter(
                                        GlobalData.CAMERA_DEVICE.commonConfig.workMode, "OSD", switchValue);
                                msg.what = ID_OSD;
                                break;
                            case "KEYTONE":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setCommParameter("KEYTONE", switchValue);
                                msg.what = ID_KEY_TONE;
                                break;
                            case "PreviewPIP":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setCommParameter("PreviewPIP", switchValue);
                                msg.what = ID_PREVIEW_PIP;
                                break;

                            case "BOOTSOUND":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setCommParameter("BOOTSOUND", switchValue);
                                msg.what = ID_BOOT_SOUND;
                                break;
                            case "SCREEN_DORMANT":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setCommParameter("SCREEN_DORMANT", value);
                                msg.what = ID_AUTO_CLOSE_SCREEN;
                                break;
                            case "VOLUME":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setCommParameter("VOLUME", value);
                                msg.what = ID_VOLUME;
                                break;
                            case "GSR_SENSITIVITY":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setCommParameter("GSR_SENSITIVITY", value);
                                msg.what = ID_GSR_SENSITIVITY;
                                break;
                            case "GSR_PARKING":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.setCommParameter("GSR_PARKING", value);
                                msg.what = ID_GSR_PARKING;
                                break;
                            // voswitch takes no value. On success, handleSetResult still stores
                            // the chosen entry as the camera id.
                            case "cam_id":
                                msg.arg1 = GlobalData.CAMERA_DEVICE.voswitch();
                                msg.what = ID_CAMID;
                                break;
                            // A key with no case here sends what 0 and arg1 -1, which
                            // handleSetResult reports as a failed operation.
                            default:
                                break;
                        }
                        handler.sendMessage(msg);
                    }
                });

                // Returning false stops the framework from saving the value. The widget changes
                // only when handleSetResult applies a successful reply.
                return false;
            }
        }

        /**
         * Writes the NORM_REC parameter named by the item's configid extra. It sends no reply
         * message, and it returns false, so the widget is not changed here. A failure only shows a
         * toast.
         */
        class WorkModeParamListener implements Preference.OnPreferenceChangeListener {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.d(TAG, "WorkModeParamListener run");
                        String configID = preference.getExtras().getString("configid");
                        String pv = newValue.toString();
                        int ret = -1;

                        ret = GlobalData.CAMERA_DEVICE.setParameter("NORM_REC", configID, pv);

                        if (ret != 0) {
                            ToastManager.displayToast(getActivity(), R.string.operation_failed);
                        }
                    }
                });
                return false;
            }
        }

        /**
         * A one-off plain thread that loads the camera's current settings into
         * GlobalData.CAMERA_DEVICE and then asks handler to fill the widgets again. A new one is
         * started for each reload.
         */
        class GetPreferenceAndRefreshUI extends Thread {
            public GetPreferenceAndRefreshUI() {
                super("getPreferenceThread");
            }

            public void run() {
                // When no device is set, the thread ends without refreshing, and the cached values
                // already shown stay.
                if (GlobalData.CAMERA_DEVICE == null) {
                    return;
                }
                // get new settings from camera
                GlobalData.CAMERA_DEVICE.loadRemotePreferences();
                handler.sendEmptyMessage(MSG_REFRESH_UI);
            }
        }

        /**
         * Never returns null. "ON" or "1" gives TRUE, and null or any other text gives FALSE. For
         * example, "on" in lower case gives FALSE, because the match is case-sensitive.
         */
        private Boolean getBoolean(String value) {
            if (value == null) {
                return Boolean.FALSE;
            }
            switch (value) {
                case "ON":
                case "1":
                    return Boolean.TRUE;
                case "OFF":
                case "0":
                    return Boolean.FALSE;
                default:
                    return Boolean.FALSE;
            }
        }

    }

    /**
     * Finishes the activity only when the close-system-dialogs broadcast has reason "homekey". A
     * missing reason or any other reason is ignored.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                final String reason = intent.getStringExtra("reason");

                if (reason != null) {
                    if (reason.equals("homekey")) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Turns camera broadcasts into sync messages and passes state messages to the fragment.
     * Receivers registered without a handler run on the main thread, so the fragment can change
     * widgets directly.
     */
    class MessageReceiver extends BroadcastReceiver {
        final int[] aEventRes = {
                R.string.event_normal, R.string.event_record_space_full,
                R.string.event_record_error, R.string.event_snapshot_space_full,
                R.string.event_snapshot_error, R.string.event_sdcard_not_exist,
                R.string.event_sdcard_error,
                R.string.event_chip_temperature_high,
                R.string.event_battery_temperature_high,
                R.string.event_low_power, R.string.event_usb_connected,
                R.string.event_shutdown, R.string.event_usb_disconnected,
                R.string.event_chip_temperature_alarm,
                R.string.event_battery_temperature_alarm,
                R.string.event_low_power_alarm, R.string.event_sdcard_mounted,
                R.string.event_ac_on, R.string.event_ac_off
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            // The camera message is the "data" string extra. If parseSyncMessage returns null, the
            // broadcast is dropped.
            String payload = intent.getStringExtra("data");
            Message message = SyncMessageManager.parseSyncMessage(payload);
            if (message == null) {
                return;
            }

            // what 0: sync state message
            if (message.what == SyncMessageManager.MSG_SYNC_STATE) {
                settingsFragment.processMsgSyncState((SyncStateMessage) message.obj);
            }
        }
    }
}
