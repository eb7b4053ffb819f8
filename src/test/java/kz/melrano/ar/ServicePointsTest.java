/*
 * Tests the ATM tab that leads to the AR view of service points. Permissions are requested before
 * WikitudeActivity starts, and a location from the shadow LocationManager drives the points
 * request. Each point then appears as a child view of the ArchitectView, and tapping one opens
 * WikitudeDetailActivity. Other tests cover having no enabled provider, a failing request that
 * falls back to the last answer, and which JS messages may open details. One test swaps
 * RetrofitBuilder's static service by reflection, so tearDown sets it back to null.
 */
package kz.melrano.ar;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.wikitude.architect.ArchitectView;

import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.WikitudeActivity;
import kz.melrano.ar.Activities.WikitudeDetailActivity;
import kz.melrano.ar.data.RetrofitBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicePointsTest {
    /**
     * Both location permissions plus the camera. assertArrayEquals also compares their order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};

    @After
    public void tearDown() {
        // Clearing the cached service makes the next test build it afresh instead of reusing one
        // swapped in by a test.
        ReflectionHelpers.setStaticField(RetrofitBuilder.class, "service", null);
        ParseTestReset.reset();
    }

    /**
     * Returns the shadow of the application's LocationManager, so providers and fixes set through
     * it are what the activity sees.
     */
    private static ShadowLocationManager locations() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a GPS-provider Location with only latitude and longitude set.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void atmTabAsksPermissionsThenShowsNearbyPointsAndATappedOne() throws Exception {
        TestSupport.signUp(TestSupport.unique("atm"), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.atmButton).performClick();
        // Without permissions, the click only asks for them. Robolectric records the request as a
        // started REQUEST_PERMISSIONS intent, and the null after it shows WikitudeActivity was not
        // started.
        assertArrayEquals(PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Once the permissions are granted, the same click starts WikitudeActivity directly.
        main.findViewById(R.id.atmButton).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WikitudeActivity.class.getName(), opened.getComponent().getClassName());

        // The provider must be enabled before the activity is built, otherwise it reports no
        // provider and finishes, as the second test shows.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WikitudeActivity ar = Robolectric.buildActivity(WikitudeActivity.class, opened).setup().get();
        final ArchitectView view = (ArchitectView) ar.findViewById(R.id.architectView);
        // The fix arrives after the activity is created, so here the points are loaded from a
        // location update rather than from a last known fix.
        locations().simulateLocation(fix(43.2383, 76.9456));
        // Eight children are the eight points of the answer.
        TestSupport.waitUntil(() -> view.getChildCount() == 8);

        // Child 3 is the fourth point in answer order.
        view.getChildAt(3).performClick();
        Intent details = shadowOf(ar).getNextStartedActivity();
        WikitudeDetailActivity point = Robolectric.buildActivity(WikitudeDetailActivity.class, details).setup().get();
        assertEquals("Отделение", ((TextView) point.findViewById(R.id.header_title)).getText().toString());
        assertEquals("г. Алматы, ул. Толе би, 59", ((TextView) point.findViewById(R.id.address)).getText().toString());
        assertEquals("Пн–Пт 9:00–18:00", ((TextView) point.findViewById(R.id.time)).getText().toString());
        // Each row holds the title and, on a second line, the distance, and the detail screen
        // shows that same distance string.
        assertEquals(((TextView) view.getChildAt(3)).getText().toString().split("\n")[1],
                ((TextView) point.findViewById(R.id.distance)).getText().toString());
        // The map fragment's view is a TextView giving the marker position and the camera position
        // with its zoom.
        assertEquals("Метка: 43.251, 76.931\nКамера: 43.251, 76.931 (масштаб 15)",
                ((TextView) point.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString());
    }

    @Test
    public void withNoProviderItSaysSoAndCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        WikitudeActivity ar = Robolectric.buildActivity(WikitudeActivity.class).setup().get();
        // The toast is read right after setup, so it is shown while the activity is being created.
        assertEquals(ar.getString(R.string.no_location_provider), ShadowToast.getTextOfLatestToast());
        assertTrue(ar.isFinishing());
    }

    @Test
    public void aFailedRequestShowsThePointsOfTheLastAnswer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Here the location comes from the network provider's last known fix instead of a
        // simulated GPS update.
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(43.2383, 76.9456));
        WikitudeActivity first = Robolectric.buildActivity(WikitudeActivity.class).setup().get();
        final ArchitectView answered = (ArchitectView) first.findViewById(R.id.architectView);
        // A first successful load is needed so that a last answer exists to fall back on.
        TestSupport.waitUntil(() -> answered.getChildCount() == 8);

        // The points request now fails as with no network (nothing listens on port 1), then
        // answers with an error status (no such path).
        for (String api : new String[]{"http://localhost:1/api/", "http://localhost:8090/none/"}) {
            // Retrofit callbacks are posted to the main looper, the thread the activity's views
            // live on.
            final Handler main = new Handler(Looper.getMainLooper());
            // The cached service is replaced with one built on the failing base URL, so the second
            // activity's request fails.
            ReflectionHelpers.setStaticField(RetrofitBuilder.class, "service", new Retrofit.Builder()
                    .baseUrl(api).addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(main::post).build().create(RetrofitBuilder.ApiService.class));
            WikitudeActivity second = Robolectric.buildActivity(WikitudeActivity.class).setup().get();
            final ArchitectView cached = (ArchitectView) second.findViewById(R.id.architectView);
            TestSupport.waitUntil(() -> cached.getChildCount() == 8);
            // Child 7 is the last point. The address in its details intent comes from the answer
            // the first activity received.
            cached.getChildAt(7).performClick();
            Intent details = shadowOf(second).getNextStartedActivity();
            assertEquals("г. Алматы, ул. Розыбакиева, 247", details.getStringExtra("address"));
        }
    }

    @Test
    public void pointsReachTheArViewInAnswerOrderAndOnlyAKnownIdOpensOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(43.2383, 76.9456));
        WikitudeActivity ar = Robolectric.buildActivity(WikitudeActivity.class).setup().get();
        final ArchitectView view = (ArchitectView) ar.findViewById(R.id.architectView);
        TestSupport.waitUntil(() -> view.getChildCount() == 8);
        // Each row is the point's title and its distance from the fix in whole metres; a tap sends
        // the row's position as its id.
        final List<String> sent = new ArrayList<>();
        // Records the id of each message the point views send when they are clicked.
        view.addArchitectJavaScriptInterfaceListener(message -> sent.add(message.optString("id")));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(((TextView) view.getChildAt(i)).getText().toString());
            view.getChildAt(i).performClick();
        }
        // Rows come in answer order, which here runs from nearest to farthest: 235 m first, 5860 m
        // last.
        assertEquals(Arrays.asList("Банкомат\n235 м", "Банкомат\n1324 м", "Отделение\n1804 м",
                "Отделение\n1843 м", "Терминал\n2307 м", "Банкомат\n2714 м", "Терминал\n2979 м",
                "Банкомат\n5860 м"), rows);
        // The ids are the row positions as strings, in the order the rows were clicked.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7"), sent);

        // Clearing the queue means the final null check covers only the three messages below.
        shadowOf(ar).clearNextStartedActivities();
        // Id 8 is past the last of the eight points (0 to 7), the second message's action is
        // close, and the third has no id, so none of them may start an activity.
        ar.onJSONObjectReceived(new JSONObject("{\"action\":\"present_poi_details\",\"id\":\"8\",\"distance\":\"1 м\"}"));
        ar.onJSONObjectReceived(new JSONObject("{\"action\":\"close\",\"id\":\"0\"}"));
        ar.onJSONObjectReceived(new JSONObject("{\"action\":\"present_poi_details\"}"));
        assertNull(shadowOf(ar).getNextStartedActivity());
    }
}
