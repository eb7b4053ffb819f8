/*
 * Builds the settings screen from the preference XML and hooks up the "logout" entry. A click
 * starts a Parse log out in the background, and when that completes the screen closes with
 * RESULT_OK so the calling screen can react.
 */
package kz.melrano.ar.Activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import kz.melrano.ar.R;

/**
 * The settings of R.xml.preference: Wi-Fi only (read by PrefManager) and log out, which ends with
 * RESULT_OK for the profile screen.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);

        findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The result is set and the screen finished whatever exception the callback
                // receives, so a failed log out still returns RESULT_OK.
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
