/*
 * Shows the connected camera's chip, sensor, OS, hardware feature, firmware version and build
 * date. These are rebuilt from GlobalData.CAMERA_DEVICE.deviceAttr through FirmwareInfo each time
 * the screen starts. Tapping the upgrade text opens UpgradeFirmwareActivity only when
 * UpgradeDevice finds firmware matching the device; otherwise it shows a toast. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, parses each camera message and closes
 * the screen when the device reports a state that ends this view. The back arrow and the title
 * both just finish the activity.
 */
package com.selnelor.dashcam.activitys.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.cameralib.utils.updata.FirmwareInfo;
import com.selnelor.cameralib.utils.updata.UpgradeDevice;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.UpgradeFirmwareActivity;

/**
 * 查看设备信息
 */

public class AboutCameraActivity extends Activity {
    private static String TAG = "AboutCameraActivity";
    private TextView textDeviceChip = null;
    private TextView textDeviceSensor = null;
    private TextView textDeviceOS = null;
    private TextView textFirmwareVersion = null;
    private TextView textBuildDate = null;
    private TextView textUpgradeFirmware = null;
    private TextView textHardwareFeature = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
     * activity is stopped; setting it to null after unregistering stops onDestroy from
     * unregistering it twice.
     */
    private MessageReceiver messageReceiver = null;
    /**
     * Rebuilt from the device attributes on every onStart; a null result leaves the text views as
     * they were.
     */
    private FirmwareInfo firmwareInfo = null;
    private ImageView ibback = null;
    private TextView ibtvTitle = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_camera);

        // Must run before the listener is set, because textUpgradeFirmware stays null until
        // findViews looks it up.
        findViews();
        textUpgradeFirmware.setOnClickListener(upgradeListener);

        //register message receiver
        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach the receiver, which reads its input from the
        // "data" string extra.
        filter.addAction("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION");
        registerReceiver(messageReceiver, filter);
    }

    @Override
    protected void onStart() {
        // Done in onStart rather than onCreate, so coming back from another screen, such as the
        // upgrade screen, shows the device's current attributes.
        firmwareInfo = FirmwareInfo.getInstanceFromDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr);
        setTextViews(firmwareInfo);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (null != messageReceiver) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        super.onDestroy();
    }


    private void findViews() {
        textDeviceChip = (TextView) findViewById(R.id.textDeviceChip);
        textDeviceSensor = (TextView) findViewById(R.id.textDeviceSensor);
        textDeviceOS = (TextView) findViewById(R.id.textDeviceOS);
        textFirmwareVersion = (TextView) findViewById(R.id.textFirmwareVersion);
        textBuildDate = (TextView) findViewById(R.id.textBuildDate);
        textUpgradeFirmware = (TextView) findViewById(R.id.textUpgradeFirmware);
        textHardwareFeature = (TextView) findViewById(R.id.textHardwareFeature);
        ibback = (ImageView) findViewById(R.id.ibback);
        ibtvTitle = (TextView) findViewById(R.id.ibtvTitle);
        // The back arrow and the title text both close the screen and do nothing else.
        ibback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ibtvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void setTextViews(FirmwareInfo firmwareInfo) {
        // A null FirmwareInfo leaves all six views showing whatever text they already had.
        if (null == firmwareInfo) return;

        textDeviceChip.setText(firmwareInfo.chip);
        textDeviceSensor.setText(firmwareInfo.sensor);
        textDeviceOS.setText(firmwareInfo.OS);
        textHardwareFeature.setText(firmwareInfo.hardwareFeature);
        textFirmwareVersion.setText(firmwareInfo.firmwareVersion);
        textBuildDate.setText(firmwareInfo.buildDate);
    }

    private final View.OnClickListener upgradeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //if no matching firmware is available for the camera, stop
            String[] firmwareFiles = UpgradeDevice.getMatchedFirmware(AboutCameraActivity.this, GlobalData.CAMERA_DEVICE.deviceAttr);
            // A null result and an empty array both count as no match, so the toast shows and the
            // upgrade screen is not opened.
            if (null == firmwareFiles || 0 == firmwareFiles.length) {
                ToastManager.displayToast(AboutCameraActivity.this, R.string.no_matched_firmware_found);
                return;
            }

            Intent intent = new Intent(AboutCameraActivity.this, UpgradeFirmwareActivity.class);
            startActivity(intent);
        }
    };
    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String dataStr = intent.getStringExtra("data");
            // Any null result from parsing is dropped just below without further action.
            Message message = SyncMessageManager.parseSyncMessage(dataStr);

            //no message, ignore
            if (null == message) {
                return;
            }

            //message is about device state, process it
            if (SyncMessageManager.MSG_SYNC_STATE == message.what) {
                processMsgSyncState((SyncStateMessage) message.obj);
            }
        }

        private void processMsgSyncState(SyncStateMessage syncMsg) {
            // The mode comes from arg2, not arg1; result and payload are used only in the log
            // line.
            String mode = syncMsg.arg2;
            String arg1 = syncMsg.arg1;
            String result = syncMsg.result;
            String eventId = syncMsg.eventid;
            String payload = syncMsg.payload;

            Log.i(TAG, "SyncMsgmode:" + mode + "arg1:" + arg1 + "result:" + result + "eventid" + eventId + "payload:" + payload);
            //leave on mode change, power off, emergency recording or motion alarm
            if ("PLAYBACK".equals(mode)
                    || "STATEMNG_POWEROFF".equals(eventId)
                    || "UVC".equals(mode)
                    || "USB_STORAGE".equals(mode)) {
                // Only the playback case shows a toast before closing; power-off, UVC and USB
                // storage close the screen silently.
                if ("PLAYBACK".equals(mode)) {
                    ToastManager.displayToast(AboutCameraActivity.this, R.string.playback_mode_no_live_play);
                }
                finish();
            } else if ("STATEMNG_EMR_BEGIN".equals(eventId)
                    || ("MD_MOTIONSTATE_CHANGE".equals(eventId)
                    && "1".equals(arg1))) {
                // Emergency recording closes the screen whatever arg1 holds, while a motion state
                // change closes it only when arg1 is "1"; for example, MD_MOTIONSTATE_CHANGE with
                // arg1 "0" keeps the screen open.
                finish();
            }
        }

    }
}
