/*
 * Wraps a non-cancelable dialog that holds a circular progress bar and a fading text label, for
 * long operations. Callers set the maximum and progress values directly on the bar. showDialog
 * resets progress and restarts the text animation each time. dismiss stops that animation and
 * resets progress again, so a reused instance starts from zero.
 */
package com.selnelor.dashcam.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selnelor.dashcam.R;
import com.selnelor.dashcam.widget.loadText.FadeInTextView;

/**
 * 自定义Dialog
 */
public class ProLoadingDialog {

    private Context context;
    private Dialog loadingDialog;

    private CircleProgressBar progressBar;
    private FadeInTextView loadText;
    private View recdialog;
    Window mWindow;

    public ProLoadingDialog(Context context) {
        this.context = context;
        loadingDialog = new Dialog(context, R.style.loading_dialog);
        recdialog = View.inflate(context, R.layout.pro_loading_dialog, null);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Half the default display width, truncated: 1080 px gives 540.
        lp.width = (int) (display.getWidth() * 0.5);
        loadingDialog.setContentView(recdialog);
        // 设置不能点击外部
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        progressBar = (CircleProgressBar) recdialog.findViewById(R.id.progressBar);
        loadText = (FadeInTextView) recdialog.findViewById(R.id.tv_dialog_wait);
    }

    public void setProgress(long value) {
        progressBar.setProgress(value);
    }

    public void setProMax(long value) {
        progressBar.setMax(value);
    }


    /**
     * Sets whether the back key may cancel the dialog; the constructor starts it as false.
     */
    public void setCancel(boolean flag) {
        loadingDialog.setCancelable(flag);
    }

    public void showDialog(String message) {
        // Dismissing any visible instance first also stops a running animation, so repeated calls
        // restart cleanly.
        dismiss();
        progressBar.setProgress(0L);
        loadText.setTextString(message + '.', "...");
        loadingDialog.show();
        // Stopping before starting keeps a second fade-in from starting while one is already
        // running.
        if (loadText.isLoading()) {
            loadText.stopFadeInAnimation();
        }
        loadText.startFadeInAnimation();
    }

    public boolean isShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    public void dismiss() {
        if (loadingDialog == null){
            return;
        }
        if (isShowing()) {
            if (loadText.isLoading()) {
                loadText.stopFadeInAnimation();
            }
            progressBar.setProgress(0L);
            loadingDialog.dismiss();
        }
    }



}
