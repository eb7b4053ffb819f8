/*
 * Checks two settings. The wifi_only checkbox is what PrefManager.isWifiOnly reads. The logout
 * preference logs the Parse user out and finishes settings with RESULT_OK, the same result
 * ProfileTest feeds back to the main screen.
 */
package kz.melrano.ar;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import kz.melrano.ar.Activities.SettingsActivity;
import kz.melrano.ar.Managers.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    @Test
    public void wifiOnlyIsReadByPrefManagerAndLogoutEndsWithOk() throws Exception {
        TestSupport.signUp(TestSupport.unique("settings"), "secret1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The checkbox starts unchecked, so isWifiOnly is false until it is set.
        assertFalse(PrefManager.isWifiOnly(settings));
        ((CheckBoxPreference) settings.findPreference("wifi_only")).setChecked(true);
        assertTrue(PrefManager.isWifiOnly(settings));

        Preference logout = settings.findPreference("logout");
        // The click listener is invoked directly, just as a click on the preference would invoke
        // it.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        // The test waits for the activity to finish before reading the result code and the current
        // user.
        TestSupport.waitUntil(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertNull(ParseUser.getCurrentUser());
    }
}
