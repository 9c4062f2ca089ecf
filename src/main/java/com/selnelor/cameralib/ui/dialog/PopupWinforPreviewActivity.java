/*
 * Shows one file's name and a set of action buttons, then hands the chosen action back as the
 * activity result. onCreate fills the view from the launching intent and wires the buttons to
 * onClick. onClick turns the pressed button into a code, sets the result and closes.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * Action list for one long-pressed file (extra OriFileName). Share shows unless bShareVisiable is
 * false, download only when bDownloadVisiable is true. A choice answers dlgType 1 with int
 * oprateType: 1 delete, 2 share, 3 download, 4 file info.
 */
public class PopupWinforPreviewActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_popup_preview);
        Intent intent = getIntent();
        String path = intent.getStringExtra("OriFileName");
        // With no path the name view keeps its layout text. Otherwise only the part after the last
        // '/' is shown, so "/sd/a/b.MP4" shows "b.MP4" and a name without '/' shows whole, since
        // lastIndexOf gives -1.
        if (path != null) {
            ((TextView) findViewById(R.id.tvPopupFileName))
                    .setText(path.substring(path.lastIndexOf("/") + 1));
        }
        // The defaults differ on purpose: an absent extra shows share but hides download.
        findViewById(R.id.btnPopupShare).setVisibility(
                intent.getBooleanExtra("bShareVisiable", true) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnPopupDownload).setVisibility(
                intent.getBooleanExtra("bDownloadVisiable", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnPopupDelete).setOnClickListener(this);
        findViewById(R.id.btnPopupShare).setOnClickListener(this);
        findViewById(R.id.btnPopupDownload).setOnClickListener(this);
        findViewById(R.id.btnPopupInfo).setOnClickListener(this);
        findViewById(R.id.btnPopupCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel, and any view not listed, leaves operate at 0, so no result is set and the caller
        // gets Android's default RESULT_CANCELED with no data.
        int operate = 0;
        if (v.getId() == R.id.btnPopupDelete) {
            operate = 1;
        } else if (v.getId() == R.id.btnPopupShare) {
            operate = 2;
        } else if (v.getId() == R.id.btnPopupDownload) {
            operate = 3;
        } else if (v.getId() == R.id.btnPopupInfo) {
            operate = 4;
        }
        if (operate != 0) {
            Intent intent = new Intent();
            intent.putExtra("dlgType", 1);
            intent.putExtra("oprateType", operate);
            setResult(RESULT_OK, intent);
        }
        // Every click closes the dialog, whether or not an action was chosen.
        finish();
    }
}
