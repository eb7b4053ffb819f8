// Stand-in for com.wikitude.architect.ArchitectView (the real AR library is not served): a plain
// view instead of the camera renderer. It reads the AR page from the assets, shows the points the
// app injects with World.loadPoisFromJsonData(...) as one row each, and a tap on a row reports
// "present_poi_details" to the listeners, as the page's own script does on a marker tap.
// The lifecycle calls, the location and the sensor listeners are only recorded.
package com.wikitude.architect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ArchitectView extends LinearLayout {

    /** Told how reliable the compass is, with a SensorManager.SENSOR_STATUS_* value. */
    public interface SensorAccuracyChangeListener {
        void onCompassAccuracyChanged(int accuracy);
    }

    private static final String LOAD_POIS = "World.loadPoisFromJsonData(";

    private final List<ArchitectJavaScriptInterfaceListener> jsListeners = new ArrayList<>();
    private final List<SensorAccuracyChangeListener> sensorListeners = new ArrayList<>();
    private ArchitectStartupConfiguration config;
    private String page;
    private String state = "new";
    private double latitude;
    private double longitude;
    private double altitude = Double.NaN;
    private float accuracy;
    private int cacheClears;

    public ArchitectView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void onCreate(ArchitectStartupConfiguration config) {
        this.config = config;
        this.state = "created";
    }

    public void onPostCreate() {
        this.state = "postCreated";
    }

    public void onResume() {
        this.state = "resumed";
    }

    public void onPause() {
        this.state = "paused";
    }

    public void onDestroy() {
        this.state = "destroyed";
    }

    public void clearCache() {
        this.cacheClears++;
    }

    /** Reads the page at this asset path; a missing page throws. */
    public void load(String path) throws IOException {
        InputStream in = getContext().getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            this.page = out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public void setLocation(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = Double.NaN;
        this.accuracy = accuracy;
    }

    public void setLocation(double latitude, double longitude, double altitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public void addArchitectJavaScriptInterfaceListener(ArchitectJavaScriptInterfaceListener listener) {
        this.jsListeners.add(listener);
    }

    public void removeArchitectJavaScriptInterfaceListener(ArchitectJavaScriptInterfaceListener listener) {
        this.jsListeners.remove(listener);
    }

    public void registerSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
        this.sensorListeners.add(listener);
    }

    public void unregisterSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
        this.sensorListeners.remove(listener);
    }

    /**
     * Runs a call into the loaded page. Only World.loadPoisFromJsonData([...]) has an effect; with no
     * page loaded nothing happens. Called on the main thread.
     */
    public void callJavascript(String js) {
        if (this.page == null || js == null) {
            return;
        }
        String call = js.trim();
        if (!call.startsWith(LOAD_POIS) || !call.endsWith(")")) {
            return;
        }
        final JSONArray pois;
        try {
            pois = new JSONArray(call.substring(LOAD_POIS.length(), call.length() - 1));
        } catch (JSONException e) {
            return;
        }
        removeAllViews();
        for (int i = 0; i < pois.length(); i++) {
            final JSONObject poi = pois.optJSONObject(i);
            if (poi == null) {
                continue;
            }
            String title = poi.optString("title", poi.optString("name"));
            TextView row = new TextView(getContext());
            row.setText(title + "\n" + poi.optString("description"));
            row.setPadding(24, 16, 24, 16);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPoiDetails(poi);
                }
            });
            addView(row);
        }
    }

    private void sendPoiDetails(JSONObject poi) {
        for (ArchitectJavaScriptInterfaceListener listener : new ArrayList<>(this.jsListeners)) {
            try {
                JSONObject message = new JSONObject();
                message.put("action", "present_poi_details");
                message.put("id", poi.opt("id"));
                message.put("distance", poi.opt("description"));
                listener.onJSONObjectReceived(message);
            } catch (JSONException e) {
                // put() only throws for non-finite numbers, which the page data never holds
            }
        }
    }
}
