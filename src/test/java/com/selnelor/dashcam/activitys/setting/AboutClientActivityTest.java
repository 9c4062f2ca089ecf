/*
 * Opens About app the way users reach it: app settings from the launcher, then the about_app item.
 * The test checks the version shown and asks host.updates for updates. A newer versionCode on that
 * server leads to an offer dialog whose confirm button starts UpdateService with the package
 * address. An equal version, or a stopped server, gives one toast each.
 */
package com.selnelor.dashcam.activitys.setting;

import static com.selnelor.dashcam.activitys.setting.Screens.await;
import static com.selnelor.dashcam.activitys.setting.Screens.awaitToast;
import static com.selnelor.dashcam.activitys.setting.Screens.click;
import static com.selnelor.dashcam.activitys.setting.Screens.follow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.selnelor.dashcam.HostRule;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.server.UpdateService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutClientActivityTest {
    @Rule
    public HostRule host = new HostRule();

    /** About app as the app settings' item opens it. */
    private Activity openFromAppSettings() {
        PreferenceFragment screen = PhonePreferActivityTest.openFromLauncher();
        click(screen, "about_app");
        // follow takes the activity started from the settings screen, which must be
        // AboutClientActivity.
        return follow(screen.getActivity(), AboutClientActivity.class);
    }

    @Test
    public void showsTheVersionAndOffersANewerOne() throws Exception {
        Activity about = openFromAppSettings();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.textClientVersion)).getText().toString());
        assertEquals("20261201", ((TextView) about.findViewById(R.id.textBuildDate)).getText().toString());

        // Raised on the update server before the check, so the server offers a newer version.
        host.updates.versionCode = 2;
        about.findViewById(R.id.textCheckUpdate).performClick();
        // The check finishes off the tap, so the test waits until the dialog is actually showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Version 2 is ready.", ((TextView) offer.findViewById(R.id.txt_msg)).getText().toString());
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so that getNextStartedService returns the service started by the confirm button.
        shadowOf(app).clearStartedServices();
        offer.findViewById(R.id.btn_sure).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        // The apkUrl extra carries the address the update server gave for the package.
        assertEquals("http://update.example:6688/app/CVR708.apk", service.getStringExtra("apkUrl"));
    }

    @Test
    public void sameVersionOrNoServerIsToasted() throws Exception {
        Activity about = openFromAppSettings();
        about.findViewById(R.id.textCheckUpdate).performClick();
        // With the server's default versionCode, the check reports that the app is up to date.
        awaitToast(R.string.to_update_info);

        // With the server stopped, the same tap hits the network-failure toast instead.
        host.updates.stop();
        about.findViewById(R.id.textCheckUpdate).performClick();
        awaitToast(R.string.get_server_info_fail_check_network);
    }
}
