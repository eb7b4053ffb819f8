/*
 * Lists stored questions from Realm and asks the server for fresh ones. onCreateView sets up the
 * toolbar, sends a sync request of type 18 tagged with this class's TAG, and binds a RecyclerView
 * to a Realm query of questions with status 1, sorted by "order" ascending. When a successful
 * response addressed to this tag arrives on the bus, ContentManager rewrites the stored questions
 * using REWRITE_MODE. A bus message carrying a "questionID" opens the detail screen for that
 * question. The bus registration and the Realm opened in onCreateView are both released in
 * onDestroyView.
 */
package kz.melrano.ar.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import kz.melrano.ar.Activities.QuestionsActivity;
import kz.melrano.ar.Activities.QuestionsDetailsActivity;
import kz.melrano.ar.Adapters.QuestionsAdapter;
import kz.melrano.ar.Helpers.OnFragmentInteractionEvent;
import kz.melrano.ar.Helpers.OnResponseEvent;
import kz.melrano.ar.Managers.ApiRequestManager;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ContentManager;
import kz.melrano.ar.Managers.RealmManager;
import kz.melrano.ar.Model.Questions;
import kz.melrano.ar.R;

import org.json.JSONObject;

public class QuestionFragment extends Fragment {
    private static String TAG = QuestionFragment.class.getSimpleName();
    /**
     * Set in onAttach, which requires a QuestionsActivity host; onCreateView uses it without a
     * null check, so the fragment must be attached before its view is built.
     */
    private WeakReference<QuestionsActivity> questionActivityRef;

    private RecyclerView questionsRecycler;
    private QuestionsAdapter questionsAdapter;

    /**
     * The adapter's RealmResults come from this instance, so it must stay open while the list is
     * shown; onDestroyView closes it and sets it to null.
     */
    private Realm questionsRealm;

    // Tag used for debug logging
    private static String MyTag = "MyTag";

    // URL of the questions request
    private String QUESTION_URL;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // If questionsRealm is not instantiated yet, get it now
    private Realm getQuestionsRealm() {
        // This also reopens a closed instance, for example when the view is created again after
        // onDestroyView closed it.
        if (questionsRealm == null || questionsRealm.isClosed()) {
            questionsRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
        }
        return questionsRealm;
    }

    // All of the widgets are declared and instantiated here
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // Registration happens before refreshContent so that the reply can reach onResponse
        // through the bus.
        AppConfigurator.getInstance().getBus().register(this);

        // Inflate the questions layout and make it the root view
        LinearLayoutCompat view =
            (LinearLayoutCompat) inflater.inflate(R.layout.fragment_question, container, false);

        QuestionsActivity activity = questionActivityRef.get();

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolBar);
        toolBar.setTitle("");
        activity.setSupportActionBar(toolBar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);

        // This must be read before refreshContent, which sends the request to this URL.
        QUESTION_URL = getString(R.string.questions_url);

        // The query below reads whatever is already stored; the server reply is handled in
        // onResponse.
        refreshContent();

        RealmResults<Questions> questions = getQuestionsRealm().where(Questions.class)
            .equalTo("status", 1)
            .sort("order", Sort.ASCENDING)
            .findAll();
        questionsAdapter = new QuestionsAdapter(questions);
        questionsRecycler = (RecyclerView) view.findViewById(R.id.questionsRecycler);
        LinearLayoutManager mLayoutManager =
            new LinearLayoutManager(questionsRecycler.getContext());
        questionsRecycler.setLayoutManager(mLayoutManager);
        questionsRecycler.setItemAnimator(new DefaultItemAnimator());
        questionsRecycler.setAdapter(questionsAdapter);
        questionsRecycler.setVisibility(View.VISIBLE);
        // Scrolls to the last position in the adapter, so the list opens at its end.
        questionsRecycler.scrollToPosition(questionsAdapter.getItemCount() - 1);
        return view;
    }

    // Request the question list from the server
    private void refreshContent() {
        try {
            // The tag set names this fragment as the receiver; onResponse checks the event's
            // receiver tags against the same TAG.
            Set<String> tag = new HashSet<>();
            tag.add(TAG);

            // 18 is the request type that onResponse switches on, so the two values must stay
            // equal. The request is sent with an empty JSON body.
            ApiRequestManager.syncData(QUESTION_URL, tag, new JSONObject(), 18);
        } catch (Exception e) {
            //skip
        }

    }


    // Store the received questions
    @Subscribe
    public void onResponse(OnResponseEvent event) {
        boolean isForMe = false;
        // A null receiver set counts as addressed to every listener, this fragment included.
        if (event.getReceiverTAG() == null || event.getReceiverTAG().contains(TAG)) {
            isForMe = true;
        }
        if (isForMe) {
            Set<String> tag = new HashSet<>();
            tag.add(TAG);
            if (event.getStatus()) {
                switch (event.getRequestType()) {
                    case 18:
                        // The same tag set is passed on with the response body.
                        ContentManager.updateQuestions(ContentManager.REWRITE_MODE, event.getRequestResponse(), tag);
                        break;
                    default:
                        break;
                }
            } else {
                // A failure is only logged, and the list keeps its stored rows.
                Log.d(MyTag, "handleFailedResponse is false");
            }
        }
    }

    // Leave the bus and close the realm that onCreateView registered and opened
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppConfigurator.getInstance().getBus().unregister(this);
        if (questionsRealm != null) {
            questionsRealm.close();
            questionsRealm = null;
        }
    }

    // Hook activity to a fragment for future use
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        questionActivityRef = new WeakReference<QuestionsActivity>((QuestionsActivity) activity);
    }

    // Free the activity so fragment can be gc'd
    @Override
    public void onDetach() {
        super.onDetach();
        if (questionActivityRef != null) {
            questionActivityRef.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Subscribe
    public void onFragmentMessage(OnFragmentInteractionEvent event) {
        // Events that arrive while the fragment is not added are dropped.
        if (isAdded()) {
            boolean isForMe = false;
            if (event.getReceiverTAG() == null || event.getReceiverTAG().contains(TAG)) {
                isForMe = true;
            }
            if (isForMe) {
                if(event.getFragmentData() != null) {
                    Bundle arguments = event.getFragmentData();
                    // Events without a "questionID" key are ignored.
                    if (arguments.containsKey("questionID")) {
                        int objectID = arguments.getInt("questionID");
                        onQuestionsClicked(objectID);
                    }
                }
            }
        }
    }

    // Open the details screen for the question
    public void onQuestionsClicked(int objectID) {
        QuestionsActivity questionsActivity = null;
        if (questionActivityRef != null) {
            questionsActivity = questionActivityRef.get();
        }
        if (questionsActivity != null) {
            Bundle args = new Bundle();
            args.putInt("questionID", objectID);
            args.putString("fragment", QuestionsDetailsFragment.class.getName());
            Intent intent = new Intent(questionsActivity, QuestionsDetailsActivity.class);
            intent.putExtras(args);
            startActivity(intent);
        }
    }


    /**
     * Exposes the tag that both bus handlers match against, so other code can address events to
     * this fragment.
     */
    public static String getTAG() {
        return TAG;
    }

}
