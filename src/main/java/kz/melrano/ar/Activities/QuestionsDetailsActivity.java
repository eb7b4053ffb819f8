/*
 * Shows a single fragment whose class name arrives in the launching intent's "fragment" extra. The
 * fragment fills questionDetailsContentLayout, and the whole extras bundle is handed to it as its
 * arguments.
 */
package kz.melrano.ar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import kz.melrano.ar.R;

public class QuestionsDetailsActivity extends AppCompatActivity {
    private final static String TAG = QuestionsDetailsActivity.class.getSimpleName();

    private WeakReference<FragmentManager> fragmentsManagerRef;

    public QuestionsDetailsActivity() {}

    /**
     * Returns the class's simple name, "QuestionsDetailsActivity".
     */
    public static String getTAG() {
        return QuestionsDetailsActivity.TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_details);

        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if(savedInstanceState == null) {
            Intent currentIntent = getIntent();

            if(currentIntent != null) {
                Bundle fragmentData = currentIntent.getExtras();

                // Without a "fragment" extra the layout stays empty.
                if (fragmentData != null && fragmentData.containsKey("fragment")) {
                    String fragmentFullName = fragmentData.getString("fragment");
                    FragmentManager fragmentsManager = getSupportFragmentManager();
                    if (fragmentsManager != null) {
                        fragmentsManagerRef = new WeakReference<FragmentManager>(fragmentsManager);

                        // The same bundle, still holding the "fragment" key, becomes the new
                        // fragment's arguments.
                        fragmentsManager
                                .beginTransaction()
                                .replace(R.id.questionDetailsContentLayout, Fragment.instantiate(this, fragmentFullName, fragmentData))
                                .commit();
                    }
                }
            }
        }
    }
}
