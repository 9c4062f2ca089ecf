/*
 * Lets the user rename the camera's Wi-Fi and set its password. Input is checked on the main
 * thread, the camera call runs on a worker thread, and the result comes back through a main-looper
 * handler. The OK button stays disabled while a request is pending, so only one request runs at a
 * time. It is enabled again only when the request fails.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.ToastManager;

/**
 * Changes the camera's Wi-Fi name and password (setwifi.cgi through
 * CameraDevice.setWifiSsidPassword). Started with a plain Intent from the camera settings. The
 * request runs on a worker thread; on success the name is kept as the camera's SSID and the
 * screen closes, since the camera then restarts its Wi-Fi under the new name.
 */
public class ModifyWifiActivity extends Activity {
    /**
     * Eight characters is the WPA2 passphrase minimum, so shorter passwords are refused before any
     * request is sent.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    private EditText editWifiSsid;
    private EditText editWifiPassword;
    private Button btnWifiOk;
    /**
     * Bound to the main looper so that the result can touch views safely from onModifyResult.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_wifi);
        editWifiSsid = (EditText) findViewById(R.id.editWifiSsid);
        editWifiPassword = (EditText) findViewById(R.id.editWifiPassword);
        btnWifiOk = (Button) findViewById(R.id.btnWifiOk);
        // Pre-fills the field with the last known name; a null value shows an empty field.
        editWifiSsid.setText(GlobalData.CAMERA_DEVICE.prefer.wifiSSID);

        findViewById(R.id.btnWifiCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnWifiOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, but the password is sent exactly as typed, spaces included.
                modifyWifi(editWifiSsid.getText().toString().trim(),
                        editWifiPassword.getText().toString());
            }
        });
    }

    private void modifyWifi(final String ssid, final String password) {
        if (ssid.isEmpty()) {
            ToastManager.displayToast(this, R.string.settings_wifi_name_empty);
            return;
        }
        // Counts characters: "abc12345" has 8 and passes, while "abc1234" has 7 and is refused.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            ToastManager.displayToast(this, R.string.settings_wifi_password_short);
            return;
        }
        btnWifiOk.setEnabled(false);
        new Thread("ModifyWifi") {
            @Override
            public void run() {
                // This blocking camera call is the reason the worker thread exists. onModifyResult
                // treats 0 as success and any other value as failure.
                final int ret = GlobalData.CAMERA_DEVICE.setWifiSsidPassword(ssid, password);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onModifyResult(ret, ssid);
                    }
                });
            }
        }.start();
    }

    private void onModifyResult(int ret, String ssid) {
        // The user may have left while the request ran. In that case the result is dropped and the
        // stored SSID is not updated.
        if (isFinishing()) {
            return;
        }
        if (ret == 0) {
            GlobalData.CAMERA_DEVICE.prefer.wifiSSID = ssid;
            ToastManager.displayToast(this, R.string.settings_wifi_modified);
            finish();
        } else {
            ToastManager.displayToast(this, R.string.settings_wifi_modify_failed);
            btnWifiOk.setEnabled(true);
        }
    }
}
