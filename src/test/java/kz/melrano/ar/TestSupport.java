package kz.melrano.ar;

import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseUser;

import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.WelcomeActivity;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: waiting for work done on other threads (servers, Parse, the bus), and users of
 * their own on the stand-in Parse server (stubs/start must be running).
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; fails after 30 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached in 30 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the welcome screen closes, and checks that it opened MainActivity.
     */
    public static void assertMainOpened(WelcomeActivity welcome) {
        waitUntil(welcome::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    public static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Signs up a new user, who is then the current user.
     */
    public static ParseUser signUp(String username, String password) throws ParseException {
        return signUp(username, password, null);
    }

    public static ParseUser signUp(String username, String password, String email) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(password);
        if (email != null) user.setEmail(email);
        user.signUp();
        return user;
    }
}
