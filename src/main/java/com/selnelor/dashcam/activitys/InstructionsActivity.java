/*
 * Shows the instructions HTML page bundled in the app's assets in a WebView, with JavaScript
 * enabled and UTF-8 as the default text encoding.
 */
package com.selnelor.dashcam.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selnelor.dashcam.R;

public class InstructionsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instructions);
		init();
	}

	private void init() {
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		webview.loadUrl("file:///android_asset/instructions/instructions.html");
	}
}
