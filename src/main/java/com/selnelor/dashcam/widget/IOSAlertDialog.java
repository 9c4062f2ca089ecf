/*
 * Builds a small dialog in stages: builder() inflates the layout and hides both buttons, the
 * setters fill in text and reveal a button, and show() creates the Dialog at 85% of the display
 * width. The Dialog object exists only from show() on, so the button handler checks it for null
 * before dismissing.
 */
package com.selnelor.dashcam.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selnelor.dashcam.R;

/**
 * A title, a message and one or two buttons; a button runs its listener and closes the dialog.
 * Usable from any thread: builder() and the setters only fill the views, and show() puts the
 * dialog on the screen from the main thread.
 */
public class IOSAlertDialog {
    private Context context;
    private View view;
    private TextView txtTitle;
    private TextView txtMsg;
    private Button btnNeg;
    private Button btnPos;
    private Dialog dialog;

    public IOSAlertDialog(Context context) {
        this.context = context;
    }

    /**
     * This must run before any setter, since the setters write into the views found here; a second
     * call inflates a new view and drops the earlier settings.
     */
    public IOSAlertDialog builder() {
        view = LayoutInflater.from(context).inflate(R.layout.view_ios_alert_dialog, null);
        txtTitle = (TextView) view.findViewById(R.id.txt_title);
        txtMsg = (TextView) view.findViewById(R.id.txt_msg);
        btnNeg = (Button) view.findViewById(R.id.btn_neg);
        btnPos = (Button) view.findViewById(R.id.btn_pos);
        // Both buttons start hidden, so a dialog shows only the buttons that were set.
        btnNeg.setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        return this;
    }

    public IOSAlertDialog setTitle(String title) {
        txtTitle.setText(title);
        return this;
    }

    public IOSAlertDialog setMsg(String msg) {
        txtMsg.setText(msg);
        return this;
    }

    public IOSAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(btnPos, text, listener);
        return this;
    }

    public IOSAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(btnNeg, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the button then only closes the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void show() {
        // On the main thread the dialog is created at once; from any other thread the creation is
        // posted to the main looper, so show() may return before the dialog appears.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showNow();
                }
            });
        }
    }

    private void showNow() {
        // An activity that is finishing gets no dialog, so no window is added for a screen that is
        // going away.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The width is 85% of the display; e.g. a display 1080 pixels wide gives a dialog 918
        // pixels wide.
        lp.width = (int) (wm.getDefaultDisplay().getWidth() * 0.85);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }
}
