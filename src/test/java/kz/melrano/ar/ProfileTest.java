/*
 * Drives the profile screen of MainActivity under Robolectric. A signed-up user gets a first and
 * last name saved, and the profile button is clicked before each test. The tests then check the
 * shown name and which activity each button or menu item starts. next() takes intents off the
 * shadow's queue one at a time, so each assertion must follow exactly one click, in the same order
 * as the clicks.
 */
package kz.melrano.ar;

import android.app.Activity;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import kz.melrano.ar.Activities.EditProfileActivity;
import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.QuestionsActivity;
import kz.melrano.ar.Activities.SettingsActivity;
import kz.melrano.ar.Activities.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private MainActivity main;

    @Before
    public void openProfile() throws Exception {
        // The name fields are put and saved after sign-up so the profile has them to show. save()
        // blocks, so the data is stored before MainActivity is built.
        ParseUser user = TestSupport.signUp(TestSupport.unique("profile"), "secret1");
        user.put("firstname", "Иван");
        user.put("lastname", "Петров");
        user.save();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profileButton).performClick();
        // The profile view exists only after the click has been handled, so looking up profileData
        // any earlier could give null.
        TestSupport.waitUntil(() -> main.findViewById(R.id.profileData) != null);
    }

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    /**
     * Removes the next started intent from the shadow's queue and returns its component class
     * name. It throws NullPointerException when no activity was started.
     */
    private String next() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void profileShowsTheUserAndOpensQuestionsSettingsAndEditing() {
        // The two saved names are shown joined by a single space.
        assertEquals("Иван Петров", ((TextView) main.findViewById(R.id.profileData)).getText().toString());

        main.findViewById(R.id.questionBtn).performClick();
        assertEquals(QuestionsActivity.class.getName(), next());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), next());
        // On this screen the home menu item opens EditProfileActivity rather than navigating back.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(EditProfileActivity.class.getName(), next());
    }

    @Test
    public void logoutResultFromSettingsGoesToWelcome() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings is started for a result. Feeding RESULT_OK back through receiveResult acts as a
        // logout finished in settings, after which main must start WelcomeActivity and finish
        // itself.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(WelcomeActivity.class.getName(), next());
        assertTrue(main.isFinishing());
    }
}
