/*
 * Runs the sign-in flow. It starts with WelcomeFragment and swaps in fragments that ask for
 * another screen by simple class name through onFragmentMessage. MainActivity is launched once a
 * fragment reports a RESULT_OK result. The fragment on screen is saved under "content" and put
 * back when the activity is recreated.
 */
package kz.melrano.ar.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.melrano.ar.Fragments.RegisterEmailFragment;
import kz.melrano.ar.Fragments.WelcomeFragment;
import kz.melrano.ar.Helpers.OnFragmentInteractionListener;
import kz.melrano.ar.R;

public class WelcomeActivity extends AppCompatActivity implements OnFragmentInteractionListener {
    private FragmentManager fragmentsManager = null;
    /**
     * Maps a fragment's simple name to its full class name; a name not in the map yields null.
     */
    Map<String, String> fragmentFullNames = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentFullNames = new HashMap<String, String>();
        fragmentFullNames.put(WelcomeFragment.class.getSimpleName(), WelcomeFragment.class.getName());
        fragmentFullNames.put(RegisterEmailFragment.class.getSimpleName(), RegisterEmailFragment.class.getName());

        setContentView(R.layout.activity_welcome);
        fragmentsManager = getSupportFragmentManager();

        // On recreation the fragment saved under "content" in onSaveInstanceState is put back
        // instead of a fresh WelcomeFragment.
        if(savedInstanceState == null) {
            fragmentsManager.beginTransaction().replace(R.id.welcomeContent, new WelcomeFragment())
                                               .commit();
        }
        else {
            fragmentsManager.beginTransaction()
                            .replace(R.id.welcomeContent, fragmentsManager.getFragment(savedInstanceState, "content"))
                            .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to each fragment the manager holds, and super is not
        // called.
        List<Fragment> childFragments = getSupportFragmentManager().getFragments();

        for(Fragment item : childFragments)
            item.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragmentsManager.putFragment(outState, "content", fragmentsManager.findFragmentById(R.id.welcomeContent));
    }

    @Override
    public void onFragmentMessage(String TAG, Bundle data) {
        // A null bundle is a navigation request, so a TAG of "RegisterEmailFragment" opens that
        // fragment. A non-null bundle whose "result" is anything other than RESULT_OK is ignored.
        if(data == null) {
            replaceContent(fragmentFullNames.get(TAG));
        }
        else {
            if(data.getInt("result") == Activity.RESULT_OK) {
                launchMain();
            }
        }
    }

    private void clearBackStack() {
        if(fragmentsManager.getBackStackEntryCount() > 0) {
            fragmentsManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Each swap is added to the back stack, so the back key returns to the previous sign-in
     * screen.
     */
    private void replaceContent(String path) {
        fragmentsManager
            .beginTransaction()
            .replace(R.id.welcomeContent, Fragment.instantiate(this, path))
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack(null)
            .commit();
    }

    /**
     * finish removes the sign-in screens, so back from MainActivity does not return to them.
     */
    private void launchMain() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        startActivity(mainActivity);
        finish();
    }

    @Override
    protected void onDestroy() {
        // References are dropped before super.onDestroy runs.
        fragmentsManager = null;
        fragmentFullNames = null;

        super.onDestroy();
    }
}
