/*
 * Robolectric tests for logging in from the welcome screen: names that differ only in letter case,
 * a wrong password, and local field checks. loginWith fills both fields and taps login. The first
 * two tests sign up and then log out, so each login starts signed out. tearDown resets Parse
 * state.
 */
package kz.melrano.ar;

import android.widget.EditText;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import kz.melrano.ar.Activities.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    /**
     * Builds a fresh welcome screen on every call and returns without waiting; callers wait for
     * the outcome.
     */
    private WelcomeActivity loginWith(String username, String password) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.name_login)).setText(username);
        ((EditText) welcome.findViewById(R.id.password_login)).setText(password);
        welcome.findViewById(R.id.button_login).performClick();
        return welcome;
    }

    @Test
    public void loginWithMixedCaseNameOpensMain() throws Exception {
        String name = TestSupport.unique("login");
        TestSupport.signUp(name, "secret1");
        ParseUser.logOut();

        // The upper-cased name still logs in, and the current user keeps the case it was signed up
        // with.
        final WelcomeActivity welcome = loginWith(name.toUpperCase(), "secret1");
        TestSupport.assertMainOpened(welcome);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void wrongPasswordShowsInvalidLogin() throws Exception {
        String name = TestSupport.unique("wrongpass");
        TestSupport.signUp(name, "secret1");
        ParseUser.logOut();

        WelcomeActivity welcome = loginWith(name, "secret2");
        String expected = welcome.getString(R.string.error_invalid_login);
        // The failure shows as a toast after the server answers; the user stays signed out and the
        // screen stays open.
        TestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ParseUser.getCurrentUser());
        assertTrue(!welcome.isFinishing());
    }

    @Test
    public void emptyOrShortFieldsAreFlaggedWithoutRequest() {
        // An empty name and a three-character password each get a field error, and no toast
        // appears.
        WelcomeActivity welcome = loginWith("", "abc");
        assertEquals(welcome.getString(R.string.error_field_required),
                ((EditText) welcome.findViewById(R.id.name_login)).getError().toString());
        assertEquals(welcome.getString(R.string.error_invalid_password),
                ((EditText) welcome.findViewById(R.id.password_login)).getError().toString());
        assertNull(ShadowToast.getLatestToast());
    }
}
