package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selnelor.cameralib.R;

/**
 * Asks before files are deleted. It answers with dlgType 3 and a boolean oprateType: true when the
 * user confirms, false when he cancels or leaves with Back.
 */
public class ConfirmForActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_delete);
        setAnswer(false);
        findViewById(R.id.btnConfirmOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAnswer(true);
                finish();
            }
        });
        findViewById(R.id.btnConfirmCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setAnswer(boolean confirmed) {
        Intent intent = new Intent();
        intent.putExtra("dlgType", 3);
        intent.putExtra("oprateType", confirmed);
        setResult(RESULT_OK, intent);
    }
}
