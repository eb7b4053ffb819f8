package kz.melrano.ar.Helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Passes location fixes from the enabled providers (GPS and network) to the listener while
 * resumed, starting with the last known fix. With no provider enabled it calls the error callback.
 */
public class LocationProvider {
    private static final long MIN_TIME_MILLIS = 1000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public interface ErrorCallback {
        void noProvidersEnabled();
    }

    private final LocationManager locationManager;
    private final LocationListener locationListener;
    private final ErrorCallback errorCallback;

    public LocationProvider(Context context, LocationListener locationListener, ErrorCallback errorCallback) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = locationListener;
        this.errorCallback = errorCallback;
    }

    // The caller starts this screen only once the location permissions are granted.
    @SuppressLint("MissingPermission")
    public void onResume() {
        boolean anyEnabled = false;
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                anyEnabled = true;
                locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, 0, locationListener);
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                if (lastKnown != null) locationListener.onLocationChanged(lastKnown);
            }
        }
        if (!anyEnabled) errorCallback.noProvidersEnabled();
    }

    public void onPause() {
        locationManager.removeUpdates(locationListener);
    }
}
