/*
 * Displays four file details that the caller has already formatted, and closes on OK. A missing
 * extra leaves its field empty, because getStringExtra then returns null.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * Shows a file's name, path, time and size, each given already formatted as a String extra.
 */
public class FileInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file_info);
        ((TextView) findViewById(R.id.tvInfoName)).setText(getIntent().getStringExtra("Filename"));
        ((TextView) findViewById(R.id.tvInfoPath)).setText(getIntent().getStringExtra("StoragePath"));
        ((TextView) findViewById(R.id.tvInfoTime)).setText(getIntent().getStringExtra("ModifyTime"));
        ((TextView) findViewById(R.id.tvInfoSize)).setText(getIntent().getStringExtra("FileSize"));
        // Closing here sets no result, so a caller waiting for one receives RESULT_CANCELED.
        findViewById(R.id.btnInfoOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
