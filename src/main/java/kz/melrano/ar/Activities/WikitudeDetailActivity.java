/*
 * Shows one point's details, received as string intent extras, and marks its position on a Google
 * map. onCreate fills the text views, with the title shown both in the header and in the type
 * field, then requests the map asynchronously. onMapReady parses the latitude and longitude
 * extras, adds a marker there and moves the camera to it at zoom 15. The extra keys are the same
 * strings WikitudeActivity puts into its intent.
 */
package kz.melrano.ar.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import kz.melrano.ar.R;

public class WikitudeDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Each key's value must equal the extra name the sender uses; ATTR_DESCRIPTION reads the
     * "distance" extra.
     */
    public static final String ATTR_TITLE       = "name";
    public static final String ATTR_ADDRESS     = "address";
    public static final String ATTR_LATITUDE    = "latitude";
    public static final String ATTR_LONGITUDE   = "longitude";
    public static final String ATTR_DESCRIPTION = "distance";
    public static final String ATTR_MODE        = "mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wikitude_detail);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.distance)).setText(getIntent().getStringExtra(ATTR_DESCRIPTION));
        ((TextView) findViewById(R.id.address)).setText(getIntent().getStringExtra(ATTR_ADDRESS));
        ((TextView) findViewById(R.id.type)).setText(getIntent().getStringExtra(ATTR_TITLE));
        ((TextView) findViewById(R.id.time)).setText(getIntent().getStringExtra(ATTR_MODE));
        ((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra(ATTR_TITLE));

        // The layout must contain a SupportMapFragment with id map; onMapReady runs once the map
        // is ready.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Both extras must hold decimal numbers.
        LatLng pointPosition = new LatLng(Double.valueOf(getIntent().getStringExtra(ATTR_LATITUDE)), Double.valueOf(getIntent().getStringExtra(ATTR_LONGITUDE)));
        googleMap.addMarker(new MarkerOptions().position(pointPosition));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pointPosition, 15));
    }

}
