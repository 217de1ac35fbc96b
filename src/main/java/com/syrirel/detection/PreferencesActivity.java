package com.syrirel.detection;

import android.os.Bundle;

import androidx.fragment.app.o;
import androidx.preference.g;

/**
 * Hosts the settings screen, whose entries come from R.xml.preferences.
 */
public class PreferencesActivity extends androidx.appcompat.app.d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        o transaction = t().a();
        transaction.a(R.id.preferences_container, new PreferencesFragment());
        transaction.a();
    }

    public static class PreferencesFragment extends g {
        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
            a(R.xml.preferences, rootKey);
        }
    }
}
