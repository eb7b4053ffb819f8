// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (the served maps library is built on
// AndroidX and cannot host the app's support-library fragment).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
