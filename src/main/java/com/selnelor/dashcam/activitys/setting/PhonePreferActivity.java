/*
 * Shows app-side preferences for video download, video preview and a sound prompt in a
 * PreferenceFragment that replaces the activity's content, under a custom action bar whose back
 * view closes the screen. The fragment seeds each preference from GlobalData.CAMERA_DEVICE.prefer
 * and writes every change straight back to that shared object, so other code reading it sees the
 * new value at once.
 */
package com.selnelor.dashcam.activitys.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.selnelor.cameralib.ui.HiListPreference;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.R;

/**
 * APP设置
 *
 */

public class PhonePreferActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //actionbar
        ActionBar actionBar = this.getActionBar();
        if (null != actionBar) {
            ActionBar.LayoutParams param = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            // Inflated without a parent; its size and centring come from the layout params passed
            // to setCustomView.
            View view = LayoutInflater.from(this).inflate(R.layout.setting_actionbar, null);
            actionBar.setCustomView(view, param);
            // With only DISPLAY_SHOW_CUSTOM set, the standard title and home views are hidden and
            // only the custom view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        View backImage = findViewById(R.id.actionback);
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Replacing android.R.id.content makes the preference list fill the whole window below the
        // action bar.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    /**
     * Static, so the framework can recreate the fragment without an instance of the activity.
     */
    public static class SettingsFragment extends PreferenceFragment {
        private HiListPreference lpDownloadVideo;
        private HiListPreference lpPreviewVideo;
        private CheckBoxPreference cbpSoundPrompt;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must come before findPreference; each key must match one in this XML, or the lookup
            // returns null.
            addPreferencesFromResource(R.xml.phonepreferences);
            lpDownloadVideo = (HiListPreference) findPreference("download_video");
            lpPreviewVideo = (HiListPreference) findPreference("preview_video");
            cbpSoundPrompt = (CheckBoxPreference) findPreference("sound_prompt");

            // The shown values come from the shared prefer object, not from stored preference
            // values, and are set again on every create.
            lpDownloadVideo.setValue(GlobalData.CAMERA_DEVICE.prefer.downloadVideo);
            lpPreviewVideo.setValue(GlobalData.CAMERA_DEVICE.prefer.previewVideo);
            cbpSoundPrompt.setChecked(GlobalData.CAMERA_DEVICE.prefer.soundPrompt);

            lpDownloadVideo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    GlobalData.CAMERA_DEVICE.prefer.downloadVideo = value.toString();
                    // Returning true accepts the change so the preference stores it; the explicit
                    // setValue also updates what the list shows.
                    lpDownloadVideo.setValue(value.toString());

                    return true;
                }
            });

            lpPreviewVideo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    GlobalData.CAMERA_DEVICE.prefer.previewVideo = value.toString();
                    lpPreviewVideo.setValue(value.toString());

                    return true;
                }
            });

            cbpSoundPrompt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // CheckBoxPreference passes a Boolean, so the cast holds; returning true lets
                    // the box update its own checked state.
                    GlobalData.CAMERA_DEVICE.prefer.soundPrompt = (Boolean) value;
                    return true;
                }
            });

        }
    }

}
