/*
 * Shows the units screen built from the preferences XML resource; the framework's preference
 * classes load and save each choice, so the activity holds no state of its own.
 */
package com.torberex.mobile.motorsim;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Units screen. Each choice is stored in the default shared preferences as the string "0"
 * (metric) or "1" (imperial), the form the other screens parse.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
