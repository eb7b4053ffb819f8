/*
 * Shows the comments screen. On first creation it puts a CommentsFragment into the content layout
 * and passes it the launching intent's extras unchanged as its arguments.
 */
package kz.melrano.ar.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import kz.melrano.ar.Fragments.CommentsFragment;
import kz.melrano.ar.R;

/**
 * Hosts the comments of one news item; the intent extras ("newsID", "addComment") become the
 * fragment's arguments.
 */
public class CommentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // A saved state means the fragment manager has already restored the fragment, so adding
        // one here would stack a second copy over it.
        if (savedInstanceState == null) {
            CommentsFragment fragment = new CommentsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.commentsContentLayout, fragment)
                    .commit();
        }
    }
}
