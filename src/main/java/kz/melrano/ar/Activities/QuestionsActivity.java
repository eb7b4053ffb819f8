/*
 * Shows the questions screen by placing a new QuestionFragment, with no arguments, in the content
 * layout the first time the activity is created.
 */
package kz.melrano.ar.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import kz.melrano.ar.Fragments.QuestionFragment;
import kz.melrano.ar.R;

/**
 * Hosts the list of questions.
 */
public class QuestionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);

        // After recreation the fragment manager brings the fragment back itself; skipping this
        // check would add a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.questionsContentLayout, new QuestionFragment())
                    .commit();
        }
    }
}
