package kz.melrano.ar.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import kz.melrano.ar.R;

/**
 * Shows one fragment whose class name arrives in the intent extras under "fragment"; the extras
 * become its arguments.
 */
public class DetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        // After recreation the fragment manager restores the fragment itself.
        Bundle fragmentData = getIntent().getExtras();
        if (savedInstanceState == null && fragmentData != null && fragmentData.containsKey("fragment")) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detailsContentLayout, Fragment.instantiate(this, fragmentData.getString("fragment"), fragmentData))
                    .commit();
        }
    }
}
