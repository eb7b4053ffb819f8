/*
 * Robolectric test that MainActivity, launched fresh, starts WelcomeActivity and finishes itself,
 * and that the welcome screen built from that intent shows the name field, password field and
 * login button.
 */
package kz.melrano.ar;

import android.content.Intent;
import android.view.View;

import com.parse.ParseTestReset;

import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // JUnit runs @After methods even when the test fails, so this reset happens after every
        // test in the class.
        ParseTestReset.reset();
    }

    @Test
    public void startWithNobodyLoggedInShowsTheWelcomeLoginForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity hands back the intent Robolectric recorded; if MainActivity
        // started nothing it is null, and the next line throws NullPointerException instead of
        // failing the assertion.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The welcome activity is built from the very intent MainActivity sent, so any extras it
        // carries reach the screen under test.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.name_login).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.password_login).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.button_login).getVisibility());
    }
}
