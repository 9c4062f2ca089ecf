/*
 * Shows a non-cancelable confirm dialog with a title, a message and cancel and confirm buttons.
 * The constructor inflates the layout and makes this dialog the click listener of both buttons.
 * showDialog then fills in the texts, stores the caller's callback and shows the dialog. A confirm
 * click runs the callback before dismissing, while cancel only dismisses.
 */
package com.selnelor.dashcam.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selnelor.dashcam.R;

public class AppUpdateDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView txt_title;
    private TextView txt_msg;
    private Button cancel, sure;
    OnClickCallBack onClickCallBack;

    public AppUpdateDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        setContentView(R.layout.view_app_update);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        setCancelable(false);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The width is 80% of the default display width, truncated, so 1080 px gives 864.
        lp.width = (int) (display.getWidth() * 0.8);
        initView();
    }

    private void initView() {
        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_msg = (TextView) findViewById(R.id.txt_msg);
        cancel = (Button) findViewById(R.id.btn_cancel);
        sure = (Button) findViewById(R.id.btn_sure);
        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);
    }

    /**
     * This is the only place the callback is stored, so it must be called before any confirm
     * click; each call replaces the previous callback.
     */
    public void showDialog(String title, String msg, OnClickCallBack onClickCallBack) {
        this.onClickCallBack = onClickCallBack;
        txt_title.setText(title);
        txt_msg.setText(msg);
        show();
    }

    public void dissmissDialog() {
        // The guard makes a second dismissal do nothing, such as a cancel after the dialog was
        // already closed elsewhere.
        if (isShowing()){
            dismiss();
        }
    }

    public interface OnClickCallBack {
        void doSure();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dissmissDialog();
                break;
            case R.id.btn_sure:
                onClickCallBack.doSure();
                dissmissDialog();
                break;
        }
    }
}
