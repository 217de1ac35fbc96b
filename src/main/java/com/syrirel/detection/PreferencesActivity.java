/*
 * Hosts the settings screen: onCreate puts a PreferenceFragmentCompat filled from
 * R.xml.preferences into preferences_container.
 */
package com.syrirel.detection;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace, unlike add, removes any fragment already in the container. So when onCreate
        // runs again after recreation, the screen is not stacked twice.
        transaction.replace(R.id.preferences_container, new PreferencesFragment());
        transaction.commit();
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null rootKey shows the root of the XML hierarchy; a key shows that nested screen.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
