// Stand-in for com.google.android.gms.maps.SupportMapFragment (the served maps library is built on
// AndroidX, so the app's support-library cast cannot compile against it): a fragment whose view is
// a plain TextView showing what its GoogleMap was given.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        this.map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(this.pending);
        this.pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(this.map);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.map = null;
    }

    /** Hands over the map now if the view exists, or as soon as it is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (this.map != null && getView() != null) {
            callback.onMapReady(this.map);
        } else {
            this.pending.add(callback);
        }
    }
}
