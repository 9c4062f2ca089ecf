package com.selnelor.cameralib.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary shows the chosen entry. The settings screens fill its entries
 * and value from the camera's capability lists; a read-only item (the screen brightness) shows
 * its number through setBrightNessValue.
 */
public class HiListPreference extends ListPreference {

    public HiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HiListPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        return entry != null ? entry : super.getSummary();
    }

    /** A list the camera has not filled yet does not open. */
    @Override
    protected void onClick() {
        if (getEntries() != null && getEntryValues() != null) {
            super.onClick();
        }
    }

    /** The brightness becomes the only entry of the list and its value, so the summary shows it. */
    public void setBrightNessValue(String value) {
        String[] entries = {value};
        setEntries(entries);
        setEntryValues(entries);
        setValue(value);
    }
}
