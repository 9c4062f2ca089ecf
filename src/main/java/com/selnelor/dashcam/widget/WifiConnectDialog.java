/*
 * Wraps an IOSAlertDialog filled with the help title, the message and a single positive button;
 * builder() must run before show(), because show() has no dialog until then.
 */
package com.selnelor.dashcam.widget;

import android.content.Context;

import com.selnelor.dashcam.R;

/** The help dialog: how to get the phone onto the camera's Wi-Fi. */
public class WifiConnectDialog {
    private Context context;
    private IOSAlertDialog dialog;

    public WifiConnectDialog(Context context) {
        this.context = context;
    }

    public WifiConnectDialog builder() {
        // The null listener makes OK only close the dialog.
        dialog = new IOSAlertDialog(context).builder()
                .setTitle(context.getString(R.string.start_help_title))
                .setMsg(context.getString(R.string.start_help_msg))
                .setPositiveButton(context.getString(R.string.start_help_ok), null);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
