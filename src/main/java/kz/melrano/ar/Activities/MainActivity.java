/*
 * Hosts the main screen, with a bottom bar whose buttons map tab keys to positions through
 * fragmentPositions. With no current Parse user it opens WelcomeActivity and finishes. Otherwise
 * onCreate builds the map, the layout and the toolbar, then shows the news tab, passing along the
 * query of an incoming link that has not been consumed yet. replaceContent is the single switch
 * point: the ar and atm positions start other activities, and the others swap a fragment into the
 * content area and highlight its icon. The activity registers on the app bus in onCreate and
 * unregisters in onDestroy.
 */
package kz.melrano.ar.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import kz.melrano.ar.Fragments.NewsFragment;
import kz.melrano.ar.Fragments.ProfileShowFragment;
import kz.melrano.ar.Helpers.OnFragmentInteractionEvent;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.R;
import kz.melrano.ar.UnityPlayerActivity;

public class MainActivity extends AppCompatActivity {
    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Static, so the value is shared by every instance and outlives a recreated activity within
     * the process; replaceContent writes it only for fragment tabs.
     */
    private static int selectedTab = 0;

    /**
     * Set once the launch intent's link has been handled, and saved in onSaveInstanceState, so a
     * recreated activity, which gets the same intent back, does not open the link again.
     */
    private boolean consumedIntent;

    private WeakReference<AppCompatActivity> activity;
    private FragmentManager fragmentsManager;
    /**
     * Indexed by the values in fragmentPositions. Slots 1 and 2 are empty strings because those
     * positions start activities and never build a fragment.
     */
    private String[] fragmentFullNames;
    private Map<String, Integer> fragmentPositions;
    private LinearLayout newsButton;
    private LinearLayout atmButton;
    private LinearLayout profileButton;

    public MainActivity() {
        consumedIntent = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view and map references; clearNavigationSelection checks the buttons for null,
        // so later calls skip icon resets instead of touching released views.
        try {
            newsButton = null;
            atmButton = null;
            profileButton = null;
            fragmentsManager = null;
            fragmentFullNames = null;
            fragmentPositions = null;
        } catch (Exception ex) {}

        // Unregister from receiving notifications from fragments
        AppConfigurator.getInstance().getBus().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Register for receiving notifications from fragments
        AppConfigurator.getInstance().getBus().register(this);

        // A logged-out user never reaches the setup below, so the map, toolbar and fragment
        // manager all stay null for this instance.
        if(ParseUser.getCurrentUser() == null) {
            Intent welcomeActivity = new Intent(this, WelcomeActivity.class);
            startActivity(welcomeActivity);
            finish();
        }
        else {
            // With readAgain false, the defaults from R.xml.preference are written only if they
            // have not been applied before, so user-changed values are kept.
            PreferenceManager.setDefaultValues(this, R.xml.preference, false);

            // Must run before initBottomToolbar and initContent, because both look up positions in
            // the map this builds.
            initFragmentsMap();
            setContentView(R.layout.activity_main);
            /**
             * Keep the screen in portrait orientation
             */
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

            initBottomToolbar();

            // Runs after initBottomToolbar so the buttons are set and setNavigationSelection can
            // reset and highlight the icons for the first tab.
            initContent(savedInstanceState);
        }
    }

    private void initFragmentsMap() {
        fragmentFullNames = new String[]{
                NewsFragment.class.getName(),
                "",
                "",
                ProfileShowFragment.class.getName()
        };

        fragmentPositions = new HashMap<String, Integer>();
        // news (0) and profile (3) index fragment class names; atm (1) and ar (2) are caught in
        // replaceContent before any array lookup.
        fragmentPositions.put("news", 0);
        fragmentPositions.put("atm", 1);
        fragmentPositions.put("ar", 2);
        fragmentPositions.put("profile", 3);
    }

    private void initBottomToolbar() {
        newsButton = (LinearLayout) findViewById(R.id.newsButton);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceContent(fragmentPositions.get("news"));
            }
        });

        atmButton = (LinearLayout) findViewById(R.id.atmButton);
        atmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceContent(fragmentPositions.get("atm"));
            }
        });

        LinearLayout scanButton = (LinearLayout) findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceContent(fragmentPositions.get("ar"));
            }
        });

        profileButton = (LinearLayout) findViewById(R.id.profileButton);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceContent(fragmentPositions.get("profile"));
            }
        });
    }

    private void initContent(Bundle savedInstanceState) {
        fragmentsManager = getSupportFragmentManager();
        Intent incomingIntent = getIntent();

        // Restoring the flag is what stops a rotation or process restore from treating the same
        // launch link as new.
        if(savedInstanceState != null) {
            consumedIntent = savedInstanceState.getBoolean("consumedIntent");
        }

        // Only a link-carrying intent that has not been handled goes through onNewIntent; every
        // other start opens the plain news tab.
        if(incomingIntent != null && incomingIntent.getData() != null && !consumedIntent) {
            onNewIntent(incomingIntent);
        }
        else {
            replaceContent(fragmentPositions.get("news"));
        }
    }

    /**
     * A link such as "scheme://news?id=7" opens the news tab with its query, which opens that
     * news item.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The map is null when onCreate took the logged-out path or after onDestroy, so the check
        // avoids an unboxing crash in that case.
        if (intent != null && intent.getData() != null && fragmentPositions != null) {
            consumedIntent = true;
            Bundle query = new Bundle();
            // getQuery gives the raw text after '?', or null when there is none; the fragment
            // receives it under the "query" argument key.
            query.putString("query", intent.getData().getQuery());
            replaceContent(fragmentPositions.get("news"), query);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the flag that initContent reads back.
        outState.putBoolean("consumedIntent", consumedIntent);
    }

    private void replaceContent(int position) {
        replaceContent(position, null);
    }

    /**
     * Clears the back stack first, then branches on position. The ar position starts
     * UnityPlayerActivity, and the atm position starts WikitudeActivity only when permissions
     * allow. Every other position becomes the selected tab and replaces the content fragment,
     * built from fragmentFullNames[position] with query as its arguments (null from the toolbar
     * buttons).
     */
    private void replaceContent(int position, Bundle query) {
        clearBackStack();

        // The Integer from the map is unboxed, so this compares plain int values.
        if(position == fragmentPositions.get("ar")) {
            Intent arIntent = new Intent(this, UnityPlayerActivity.class);
            startActivity(arIntent);
        }
        else if(position == fragmentPositions.get("atm")) {
            // All three of coarse location, fine location and camera must already be granted. If
            // any one is missing, all three are requested together under request code 123, and
            // nothing starts on this tap.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                Intent arIntent = new Intent(this, WikitudeActivity.class);
                startActivity(arIntent);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA
                    },
                    123);
        }
        else {
            // Set only for fragment tabs, so tapping ar or atm leaves the highlighted icon
            // unchanged.
            selectedTab = position;
            setNavigationSelection(selectedTab);
            // The replace is not added to the back stack, so the back key leaves the activity
            // instead of stepping between tabs.
            fragmentsManager
                    .beginTransaction()
                    .replace(R.id.contentLayout, Fragment.instantiate(this, fragmentFullNames[position], query))
                    .commit();
        }
    }

    /**
     * Pops everything up to and including the oldest entry, immediately rather than
     * asynchronously, so the replace that follows starts on an empty stack.
     */
    private void clearBackStack() {
        if(fragmentsManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentsManager.getBackStackEntryAt(0);
            fragmentsManager.popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Each icon is reset only if its button field was set by initBottomToolbar and not yet cleared
     * by onDestroy.
     */
    private void clearNavigationSelection() {
        if(newsButton != null)
            ((ImageView) findViewById(R.id.news_img)).setBackgroundResource(R.drawable.news_default);
        if(atmButton != null)
            ((ImageView) findViewById(R.id.map_img)).setBackgroundResource(R.drawable.geo_ar);
        if(profileButton != null)
            ((ImageView) findViewById(R.id.profile_img)).setBackgroundResource(R.drawable.profile);
    }

    /**
     * Resets all icons and then highlights one; position 0 shows news_active, 1 shows
     * geo_ar_active, 3 shows profile_active, and 2 has no icon here.
     */
    private void setNavigationSelection(int position) {
        clearNavigationSelection();

        if(position == 0)
            ((ImageView) findViewById(R.id.news_img)).setBackgroundResource(R.drawable.news_active);
        else if(position == 1)
            ((ImageView) findViewById(R.id.map_img)).setBackgroundResource(R.drawable.geo_ar_active);
        else if(position == 3)
            ((ImageView) findViewById(R.id.profile_img)).setBackgroundResource(R.drawable.profile_active);
    }

    /**
     * Called by the Otto bus for each posted OnFragmentInteractionEvent. An event is handled only
     * while the weak activity reference still points to an activity, and only when its receiver
     * tag is null or contains "MainActivity".
     */
    @Subscribe
    public void onFragmentMessage(OnFragmentInteractionEvent event) {
        if(activity != null && activity.get() != null) {
            if(event.getReceiverTAG() == null || event.getReceiverTAG().contains(TAG) == true) {
                Bundle data = event.getFragmentData();

                if (data != null) {
                    event.getFragmentData();
                }
            }
        }
    }
}
