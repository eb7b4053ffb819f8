/*
 * Checks the registration form on the welcome screen. register() opens the form, fills its four
 * fields and presses submit, and each test then inspects the outcome. A good sign-up is expected
 * to open the main screen and leave an account that logs in under the lower-cased name. A taken
 * username is expected to show its toast. Bad input is expected to set field errors without any
 * toast.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    private WelcomeActivity register(String username, String email, String password, String repeated) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.register).performClick();
        // The form fields exist only after the register click is handled, so the first field is
        // waited for before anything is typed.
        TestSupport.waitUntil(() -> welcome.findViewById(R.id.login_register) != null);
        ((EditText) welcome.findViewById(R.id.login_register)).setText(username);
        ((EditText) welcome.findViewById(R.id.email_register)).setText(email);
        ((EditText) welcome.findViewById(R.id.password_register)).setText(password);
        ((EditText) welcome.findViewById(R.id.password_login)).setText(repeated);
        welcome.findViewById(R.id.button_login).performClick();
        return welcome;
    }

    @Test
    public void registerByEmailOpensMainAndTheLowerCasedNameLogsIn() throws Exception {
        String name = TestSupport.unique("Reg");
        // The username keeps its mixed case, while only the email is lower-cased.
        WelcomeActivity welcome = register(name, name.toLowerCase() + "@example.com", "secret1", "secret1");
        TestSupport.assertMainOpened(welcome);
        ParseUser.logOut();
        // Logging in with the lower-cased name and getting it back as the username shows the
        // account is stored under the lower-cased form.
        assertEquals(name.toLowerCase(), ParseUser.logIn(name.toLowerCase(), "secret1").getUsername());
    }

    @Test
    public void takenUsernameShowsItsToast() throws Exception {
        String name = TestSupport.unique("taken");
        TestSupport.signUp(name, "secret1");
        ParseUser.logOut();
        // An empty email does not stop the request here, since the duplicate-username toast is
        // still expected.
        WelcomeActivity welcome = register(name, "", "secret1", "secret1");
        String expected = welcome.getString(R.string.error_duplicate_username);
        TestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A failed sign-up leaves the welcome screen open.
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void shortOrUnrepeatedPasswordAndBadEmailAreFlaggedWithoutRequest() {
        // Five characters is flagged as an invalid password and "not-an-email" fails the email
        // check, so one submit sets both errors.
        WelcomeActivity welcome = register("someone", "not-an-email", "abc12", "abc12");
        EditText password = welcome.findViewById(R.id.password_register);
        assertEquals(welcome.getString(R.string.error_invalid_password), password.getError().toString());
        assertEquals(welcome.getString(R.string.error_invalid_email),
                ((EditText) welcome.findViewById(R.id.email_register)).getError().toString());

        ((EditText) welcome.findViewById(R.id.password_register)).setText("secret1");
        // The password is now valid but no longer matches the repeated "abc12", so the same field
        // reports the confirmation mismatch instead.
        welcome.findViewById(R.id.button_login).performClick();
        assertEquals(welcome.getString(R.string.error_invalid_confirm_password), password.getError().toString());
        // No toast was shown by any submit, which matches input rejected on the device.
        assertNull(ShadowToast.getLatestToast());
    }
}
