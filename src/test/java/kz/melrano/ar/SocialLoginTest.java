/*
 * Signs in through Google, Facebook and VK on the welcome screen. Each test clicks the provider's
 * image, takes the activity started for a result, and feeds back a success result built for that
 * SDK. The welcome screen then logs in to Parse with the provider's auth data. Each test expects
 * the main screen to open and authData to hold the provider's key, and the Google and VK tests
 * also fetch the user to check the saved profile fields.
 */
package kz.melrano.ar;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.FacebookLoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.vk.sdk.VkLoginResult;

import kz.melrano.ar.Activities.WelcomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each sign-in screen's result goes back to the welcome screen as the SDK hands it; the Parse
 * login then runs against the server (its sign-in checks are stand-ins that accept a token).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    /**
     * Clicks the given view, then answers the activity it started for a result with RESULT_OK and
     * the given intent. It throws if the click started nothing for a result.
     */
    private static void answer(WelcomeActivity welcome, int view, Intent result) {
        welcome.findViewById(view).performClick();
        ShadowActivity.IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void googleLoginGivesNewUserTheProfileFields() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        String id = TestSupport.unique("g");
        // The account is built from JSON. expirationTime is in seconds and set one hour ahead, so
        // the token has not expired.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject()
                .put("id", id).put("tokenId", "id-token").put("email", id + "@example.com")
                .put("givenName", "Анна").put("familyName", "Ким")
                .put("photoUrl", "http://localhost:8090/images/avatar.png")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", id).put("grantedScopes", new org.json.JSONArray()).toString());
        // The result extras carry the signed-in account and a success status.
        answer(welcome, R.id.ggImage, new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        TestSupport.assertMainOpened(welcome);
        ParseUser user = ParseUser.getCurrentUser();
        // fetch reloads the user from the server, so the fields written during login are read
        // back.
        user.fetch();
        // fullName joins the given and family names with a single space.
        assertEquals("Анна Ким", user.getString("fullName"));
        assertTrue(user.getJSONObject("authData").has("google"));
        // The photo URL from the account ends up as a saved profile image file that has a URL.
        assertNotNull(user.getParseFile("profileImage").getUrl());
    }

    @Test
    public void facebookLoginOpensMain() {
        // The Facebook SDK asks the device's ad-id service, which this host doesn't have.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The success result carries a unique user id and a token.
        answer(welcome, R.id.fbImage, FacebookLoginResult.success(TestSupport.unique("fb"), "fb-token"));
        TestSupport.assertMainOpened(welcome);
        assertTrue(ParseUser.getCurrentUser().getJSONObject("authData").has("facebook"));
    }

    @Test
    public void vkLoginOfANewUserSavesTheVkProfileAndOpensMain() throws Exception {
        // An account of the VK API stand-in (stubs/vk); a Parse user of an earlier run goes first.
        Map<String, String> authData = new HashMap<>();
        authData.put("id", "1001");
        authData.put("access_token", "vk-token-1001");
        // Logging in with the same VK auth data and deleting that user makes the login below
        // create a new user, so the profile-saving path runs.
        ParseUser.logInWithInBackground("vkontakte", authData).waitForCompletion();
        ParseUser.getCurrentUser().delete();
        ParseUser.logOut();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.vkImage).performClick();
        ShadowActivity.IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        // The VK screen must be started with the request code that the SDK result is tied to.
        assertEquals(VkLoginResult.requestCode(), started.requestCode);
        // The token and email are stored before the result arrives, and the result intent itself
        // is empty.
        VkLoginResult.setToken(welcome, "1001", "vk-token-1001", "aigerim@example.com");
        shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_OK, new Intent());

        TestSupport.assertMainOpened(welcome);
        ParseUser user = ParseUser.getCurrentUser();
        user.fetch();
        assertEquals("Айгерим Сапарова", user.getString("fullName"));
        // The email stored with the token is saved on the user as userEmail.
        assertEquals("aigerim@example.com", user.getString("userEmail"));
        assertTrue(user.getJSONObject("authData").has("vkontakte"));
    }
}
