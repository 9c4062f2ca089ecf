package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * Shown when files to download already exist on the phone (extra SameFileCount). It answers with
 * dlgType 5 and the chosen int Option: 1 overwrite them, 2 keep both (the new copy gets a
 * numbered name), 3 download only the files not there yet. Cancel answers nothing.
 */
public class DownloadExceptionActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download_exception);
        int count = getIntent().getIntExtra("SameFileCount", 0);
        ((TextView) findViewById(R.id.tvSameFileMessage))
                .setText(getString(R.string.album_same_files, count));
        findViewById(R.id.btnOverwrite).setOnClickListener(this);
        findViewById(R.id.btnKeepBoth).setOnClickListener(this);
        findViewById(R.id.btnSkipExisting).setOnClickListener(this);
        findViewById(R.id.btnDownloadCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int option = 0;
        if (v.getId() == R.id.btnOverwrite) {
            option = 1;
        } else if (v.getId() == R.id.btnKeepBoth) {
            option = 2;
        } else if (v.getId() == R.id.btnSkipExisting) {
            option = 3;
        }
        if (option != 0) {
            Intent intent = new Intent();
            intent.putExtra("dlgType", 5);
            intent.putExtra("Option", option);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
