/*
 * Shows a Wikitude AR camera view, feeds it the device's location, and on the first location fix
 * asks the server for markers near that fix. Received markers replace the Realm cache and are sent
 * to the page's JavaScript as a JSON array of points; if the request fails, the cached markers are
 * sent instead. The markers list, the Realm instance and the injectedPois flag are shared between
 * the location callback, the Retrofit callbacks and the JavaScript listener. When the page posts a
 * "present_poi_details" action, the matching marker is found by id and opened in
 * WikitudeDetailActivity.
 */
package kz.melrano.ar.Activities;

import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.wikitude.architect.ArchitectJavaScriptInterfaceListener;
import com.wikitude.architect.ArchitectStartupConfiguration;
import com.wikitude.architect.ArchitectView;
import com.wikitude.common.camera.CameraSettings;

import io.realm.Realm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import kz.melrano.ar.Helpers.LocationProvider;
import kz.melrano.ar.Model.MarkerWrap;
import kz.melrano.ar.Model.Markers;
import kz.melrano.ar.R;
import kz.melrano.ar.data.RetrofitBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WikitudeActivity extends AppCompatActivity implements LocationListener, ArchitectJavaScriptInterfaceListener {

    private static final String MyTag = "MyTag";
    protected ArchitectView architectView;
    private LocationProvider locationProvider;
    private List<Markers> markers;
    private Realm realm;
    /**
     * Shows a long toast whenever the compass reports less than medium accuracy; it is registered
     * in onResume and unregistered in onPause, so it only fires while the screen is in the
     * foreground.
     */
    private final ArchitectView.SensorAccuracyChangeListener sensorAccuracyChangeListener = new ArchitectView.SensorAccuracyChangeListener() {
        @Override
        public void onCompassAccuracyChanged(int accuracy) {

            if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                Toast.makeText(WikitudeActivity.this, R.string.compass_accuracy_low, Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Stays false until a non-empty marker list has been pushed to the page, so every location fix
     * before that starts a new request.
     */
    private boolean injectedPois = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept open for the whole lifetime of the activity and closed in onDestroy; the Retrofit
        // callbacks check isClosed before touching it.
        this.realm = Realm.getDefaultInstance();

        // This activity is both the context and the LocationListener, so fixes arrive in
        // onLocationChanged; if no location provider is enabled, the user gets a toast and the
        // screen closes.
        this.locationProvider = new LocationProvider(this, this, new LocationProvider.ErrorCallback() {
            @Override
            public void noProvidersEnabled() {
                Toast.makeText(WikitudeActivity.this, R.string.no_location_provider, Toast.LENGTH_LONG).show();
                WikitudeActivity.this.finish();
            }
        });

        WebView.setWebContentsDebuggingEnabled(true);

        // Every camera and license setting must be placed on config before
        // architectView.onCreate(config) consumes it.
        final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
        config.setLicenseKey(getString(R.string.wikitude_license_key));
        // The layout must be set before findViewById can return the ArchitectView.
        setContentView(R.layout.activity_wikitude);
        this.architectView = (ArchitectView) this.findViewById(R.id.architectView);
        config.setCameraPosition(CameraSettings.CameraPosition.BACK);
        config.setCameraResolution(CameraSettings.CameraResolution.AUTO);
        config.setCameraFocusMode(CameraSettings.CameraFocusMode.CONTINUOUS);
        config.setCamera2Enabled(false);
        config.setFeatures(1);
        this.architectView.onCreate(config);
        // Routes JSON objects posted by the page's JavaScript to onJSONObjectReceived.
        this.architectView.addArchitectJavaScriptInterfaceListener(this);
        this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The page is loaded only after the view's onPostCreate; if loading fails, a short toast
        // is shown and the screen stays open.
        this.architectView.onPostCreate();
        try {
            this.architectView.load("samples/ArchitectWorld/index.html");
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error_loading_ar_experience), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.architectView.onResume();
        this.locationProvider.onResume();
        this.architectView.registerSensorAccuracyChangeListener(this.sensorAccuracyChangeListener);

    }

    @Override
    protected void onPause() {
        // Location updates stop before the activity and the AR view pause.
        this.locationProvider.onPause();
        super.onPause();

        this.architectView.onPause();
        this.architectView.unregisterSensorAccuracyChangeListener(this.sensorAccuracyChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.architectView.removeArchitectJavaScriptInterfaceListener(this);
        this.architectView.clearCache();
        this.architectView.onDestroy();
        this.realm.close();
    }


    @Override
    public void onLocationChanged(final Location location) {

        final float accuracy;
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        } else {
            // Fixes without an accuracy value are passed to the view with a fixed accuracy of
            // 1000.
            accuracy = 1000;
        }

        if (location.hasAltitude()) {
            this.architectView.setLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), accuracy);
        } else {
            this.architectView.setLocation(location.getLatitude(), location.getLongitude(), accuracy);
        }


        if (!this.injectedPois) {

            // Latitude and longitude are sent as strings built from the current fix, for example
            // "43.2389" and "76.8897".
            Call<MarkerWrap> call = RetrofitBuilder.getInstance().getMarkers(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            call.enqueue(new Callback<MarkerWrap>() {
                @Override
                public void onResponse(Call<MarkerWrap> call, @NonNull Response<MarkerWrap> response) {
                    // An answer that comes after the screen closed finds its Realm closed.
                    if (realm.isClosed()) return;
                    // An error answer has no body: it falls back as a failed request does.
                    if (!response.isSuccessful()) {
                        onFailure(call, null);
                        return;
                    }

                    // The cache is emptied even when the new list is empty, so the fallback in
                    // onFailure then finds nothing.
                    WikitudeActivity.this.markers = response.body().markers.markers;
                    realm.beginTransaction();
                    realm.where(Markers.class).findAll().deleteAllFromRealm();
                    realm.commitTransaction();

                    if (!markers.isEmpty()) {

                        realm.beginTransaction();

                        for (int i = 0; i < markers.size(); i++) {
                            Markers obj = markers.get(i);
                            // Each marker's id is its index in this list, so the id the page sends
                            // back in onJSONObjectReceived indexes the same markers field.
                            obj.setMarkerId(i);
                            realm.copyToRealmOrUpdate(obj);
                        }

                        realm.commitTransaction();

                        // Distances are measured from the fix that started this request, not from
                        // any later fix.
                        JSONArray jsonArray = generatePoiInformation(markers, location);
                        WikitudeActivity.this.architectView.callJavascript("World.loadPoisFromJsonData(" + jsonArray.toString() + ")");
                        // Only set when at least one marker was sent; an empty answer leaves the
                        // flag false, so the next fix asks again.
                        WikitudeActivity.this.injectedPois = true;
                    }
                }

                @Override
                public void onFailure(Call<MarkerWrap> call, Throwable t) {
                    if (realm.isClosed()) return;

                    // fall back to the markers cached from the last successful response
                    realm.beginTransaction();
                    // copyFromRealm returns detached copies, so the list can still be used after
                    // the Realm is closed; their ids are the indexes stored on the last successful
                    // load.
                    markers = realm.copyFromRealm(realm.where(Markers.class).findAll());
                    realm.commitTransaction();

                    if (!markers.isEmpty()) {
                        JSONArray jsonArray = generatePoiInformation(markers, location);
                        WikitudeActivity.this.architectView.callJavascript("World.loadPoisFromJsonData(" + jsonArray.toString() + ")");
                        WikitudeActivity.this.injectedPois = true;
                    }

                }

            });

        }
    }


    /**
     * Builds one JSON object per marker with every value as a string, for
     * World.loadPoisFromJsonData on the page. The marker's latitude and longitude strings must
     * parse as doubles. The description is the straight-line distance from location, truncated to
     * whole metres: 153.7 m becomes "153 м". The name and title keys both hold the marker title.
     */
    private JSONArray generatePoiInformation(List<Markers> results, Location location) {
        JSONArray poiInformation = new JSONArray();

        for (Markers temp : results) {

            Location loc = new Location("");
            loc.setLatitude(Double.parseDouble(temp.getLatitude()));
            loc.setLongitude(Double.parseDouble(temp.getLongitude()));

            final HashMap<String, String> poiInfo = new HashMap<>();
            poiInfo.put("name", temp.getTitle());
            poiInfo.put("title", temp.getTitle());
            poiInfo.put("id", String.valueOf(temp.getMarkerId()));
            poiInfo.put("description", String.valueOf((int) location.distanceTo(loc)) + " м");
            poiInfo.put("latitude", temp.getLatitude());
            poiInfo.put("longitude", temp.getLongitude());
            poiInfo.put("altitude", String.valueOf(-32768.0F));
            poiInfo.put("address", temp.getAddress());
            poiInfo.put("typeId", String.valueOf(temp.getTypeId()));
            poiInfo.put("mode", temp.getMode());

            JSONObject jsonObject = new JSONObject(poiInfo);
            poiInformation.put(jsonObject);

        }

        return poiInformation;
    }

    // ---------- calculate distance
    private double distance(Markers markers, Location location) {

        double lat1 = Double.parseDouble(markers.getLatitude());
        double lat2 = location.getLatitude();
        double lon1 = Double.parseDouble(markers.getLongitude());
        double lon2 = location.getLongitude();
        int R = 6371000;
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2 - lat1);
        double Δλ = Math.toRadians(lon2 - lon1);

        double a = Math.sin(Δφ / 2) * Math.sin(Δφ / 2) + Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;

        return d;
    }

    @Override
    public void onStatusChanged(final String s, final int i, final Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(final String s) {

    }

    @Override
    public void onProviderDisabled(final String s) {

    }

    /**
     * Looks up the marker by the id string the page sends and puts the fields
     * WikitudeDetailActivity reads into the intent; the distance text comes from the page's own
     * object rather than from the marker. Any action other than "present_poi_details" does
     * nothing.
     */
    @Override
    public void onJSONObjectReceived(final JSONObject jsonObject) {
        Intent poiDetailIntent = new Intent(this, WikitudeDetailActivity.class);

        try {
            switch (jsonObject.getString("action")) {
                case "present_poi_details": {
                    for (Markers markers : markers) {
                        if (markers.getMarkerId() == Integer.valueOf(jsonObject.getString("id"))) {
                            poiDetailIntent.putExtra("name", markers.getTitle());
                            poiDetailIntent.putExtra("address", markers.getAddress());
                            poiDetailIntent.putExtra("mode", markers.getMode());

                            poiDetailIntent.putExtra("distance", jsonObject.getString("distance"));
                            poiDetailIntent.putExtra("latitude", markers.getLatitude());
                            poiDetailIntent.putExtra("longitude", markers.getLongitude());
                            startActivity(poiDetailIntent);
                            // Leaves the loop, so only the first marker with a matching id opens a
                            // detail screen.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }

    }
}
