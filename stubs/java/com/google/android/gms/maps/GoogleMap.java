// Stand-in for com.google.android.gms.maps.GoogleMap (the served maps library is built on AndroidX):
// no tiles; it keeps the markers and the camera it is given and shows them as text in the
// fragment's view, e.g. "Метка: 43.2383, 76.9456" and "Камера: 43.2383, 76.9456 (масштаб 15)".
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final TextView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        this.markers.add(options);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        this.camera = update;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : this.markers) {
            text.append("Метка: ").append(format(marker.getPosition())).append('\n');
        }
        if (this.camera != null) {
            String zoom = this.camera.zoom == (int) this.camera.zoom
                    ? String.valueOf((int) this.camera.zoom) : String.valueOf(this.camera.zoom);
            text.append("Камера: ").append(format(this.camera.target)).append(" (масштаб ").append(zoom).append(')');
        }
        this.view.setText(text.toString().trim());
    }

    private static String format(LatLng latLng) {
        return latLng == null ? "-" : latLng.latitude + ", " + latLng.longitude;
    }
}
