/*
 * Exercises the forgot-password dialog opened from the welcome screen. requestReset opens it
 * through the link, types an email, presses reset and returns the dialog, so a test can read its
 * field or check that it closed. Server outcomes are read from the latest toast, and local
 * validation is read from the field's error text.
 */
package kz.melrano.ar;

import android.app.Dialog;
import android.widget.EditText;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import kz.melrano.ar.Activities.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    private Dialog requestReset(WelcomeActivity welcome, String email) {
        welcome.findViewById(R.id.forgotPassLink).performClick();
        // The latest dialog is the one opened by the link click, so the click has to come first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText(email);
        dialog.findViewById(R.id.resetPassButton).performClick();
        return dialog;
    }

    private void assertToast(WelcomeActivity welcome, int message) {
        String expected = welcome.getString(message);
        // The toast text is waited for rather than read once, since it depends on the answer to
        // the reset request.
        TestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void knownEmailGetsTheResetMail() throws Exception {
        String name = TestSupport.unique("reset");
        TestSupport.signUp(name, "secret1", name + "@example.com");
        ParseUser.logOut();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The email is sent in upper case while the account was created in lower case, so the
        // lookup has to ignore case.
        Dialog dialog = requestReset(welcome, name.toUpperCase() + "@example.com");
        assertToast(welcome, R.string.reset_sent);
        // A successful send also dismisses the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void unknownEmailGetsItsToast() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        requestReset(welcome, TestSupport.unique("nobody") + "@example.com");
        assertToast(welcome, R.string.reset_mail_error);
    }

    @Test
    public void emptyOrInvalidEmailIsFlaggedWithoutRequest() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // An empty field is flagged as required before any format check runs.
        Dialog dialog = requestReset(welcome, "");
        EditText email = dialog.findViewById(R.id.emailEditText);
        assertEquals(welcome.getString(R.string.error_field_required), email.getError().toString());
        email.setText("not-an-email");
        dialog.findViewById(R.id.resetPassButton).performClick();
        assertEquals(welcome.getString(R.string.error_invalid_email), email.getError().toString());
        // Neither the empty nor the malformed email produced a toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
