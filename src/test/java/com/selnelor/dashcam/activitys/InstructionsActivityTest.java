/*
 * Reaches InstructionsActivity from the app settings opened from the launcher and checks that its
 * WebView loads the bundled instructions page, then reads that asset back to confirm it exists and
 * holds HTML.
 */
package com.selnelor.dashcam.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.activitys.setting.PhonePreferActivityTest;
import com.selnelor.dashcam.activitys.setting.Screens;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstructionsActivityTest {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void thePageLoadsFromTheAppSettings() throws Exception {
        PreferenceFragment screen = PhonePreferActivityTest.openFromLauncher();
        Screens.click(screen, "instructions");
        Activity page = Screens.follow(screen.getActivity(), InstructionsActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/instructions/instructions.html", url);
        // Stripping "/android_asset/" from the URL path leaves "instructions/instructions.html",
        // the asset name AssetManager.open takes.
        try (InputStream in = page.getAssets().open(Uri.parse(url).getPath().substring("/android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
    }
}
