/*
 * Shows stored questions one per page in a ViewPager and opens on the page of the requested
 * question. onCreateView queries Realm for questions with status 1, sorted by "order" descending,
 * which is the reverse of the list screen. Only when that result is non-empty does it build the
 * adapter, style the toolbar and jump to the index found by getAbsoluteIndex. onDestroyView
 * unregisters from the bus and releases the pager adapter, the Realm and the adapter's listeners.
 */
package kz.melrano.ar.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kz.melrano.ar.Activities.QuestionsDetailsActivity;
import kz.melrano.ar.Adapters.QuestionsDetailsAdapter;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.RealmManager;
import kz.melrano.ar.Model.Questions;
import kz.melrano.ar.R;

public class QuestionsDetailsFragment extends Fragment {
  private static String TAG = QuestionsDetailsFragment.class.getSimpleName();
  /**
   * Set in onAttach, where the cast requires a QuestionsDetailsActivity host.
   */
  private WeakReference<QuestionsDetailsActivity> detailsActivityRef;

  private ViewPager detailsPager;
  private QuestionsDetailsAdapter detailsAdapter;

  /**
   * Opened lazily by getDetailsRealm; the adapter's results come from it, and onDestroyView closes
   * it.
   */
  private Realm detailsRealm;

  private static String MyTag = "MyTag";

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    detailsActivityRef = new WeakReference<QuestionsDetailsActivity>((QuestionsDetailsActivity) activity);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (detailsActivityRef != null) {
      detailsActivityRef.clear();
    }

  }

  // Release the pager, adapter and realm
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    AppConfigurator.getInstance().getBus().unregister(this);
    // The pager drops its adapter before the Realm is closed, so it stops reading results from
    // that Realm before they become unusable.
    if (detailsPager != null) {
      detailsPager.setAdapter(null);
      detailsPager = null;
    }
    if (detailsRealm != null) {
      detailsRealm.close();
      detailsRealm = null;
    }
    if (detailsAdapter != null) {
      detailsAdapter.clearListeners();
      detailsAdapter = null;
    }
  }


  // Determine correct place in adapter
  private int getAbsoluteIndex(RealmResults<Questions> questionsRealmResults) {

    int retValue = 0;
    Bundle arguments = getArguments();

    if (arguments != null && arguments.containsKey("questionID")) {

      int question_ID = arguments.getInt("questionID");

      for (int i = 0; i < questionsRealmResults.size(); i++) {
        Questions questions = questionsRealmResults.get(i);
        if (questions.getQuestionsId() == question_ID) {
          retValue = i;
          break;
        }
      }
    }

    return retValue;
  }

  // Make sure detailsRealm is initialized
  private Realm getDetailsRealm() {
    if (detailsRealm == null || detailsRealm.isClosed()) {
      detailsRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
    }
    return detailsRealm;
  }

  // Retrieve details and configure the details pager
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Paired with the unregister at the start of onDestroyView.
    AppConfigurator.getInstance().getBus().register(this);

    LinearLayoutCompat view = (LinearLayoutCompat) inflater.inflate(
        R.layout.fragment_question_detail, container, false);

    detailsPager = (ViewPager) view.findViewById(R.id.questionDetailsPager);

    if (detailsActivityRef != null) {
      QuestionsDetailsActivity activity = detailsActivityRef.get();
      if (activity != null) {
        RealmResults<Questions> questions = getDetailsRealm().where(Questions.class)
            .equalTo("status", 1)
            .sort("order", Sort.DESCENDING)
            .findAll();
        // With no stored questions the pager stays empty, and neither the toolbar nor the options
        // menu is set up.
        if (!questions.isEmpty()) {
          detailsAdapter = new QuestionsDetailsAdapter(questions, activity);
          detailsPager.setAdapter(detailsAdapter);

          Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolBar);
          toolBar.setTitle("");
          toolBar.setTitleTextColor(getResources().getColor(R.color.white));
          activity.setSupportActionBar(toolBar);
          ActionBar actionBar = activity.getSupportActionBar();
          if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The stock back arrow is tinted white with SRC_ATOP so it matches the white title.
            Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
          }
          setHasOptionsMenu(true);
          Locale locale = new Locale("ru");
          int absIndex = getAbsoluteIndex(questions);

          // Page 0 is where the pager starts anyway, so it is moved only for a later index.
          if (absIndex > 0) {
            detailsPager.setCurrentItem(absIndex);
          }
        }
      }
    }

    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The up arrow behaves like the Back button.
        getActivity().onBackPressed();
        break;
      default:
        retValue = super.onOptionsItemSelected(item);
        break;
    }
    return retValue;
  }
  
  /**
   * Exposes this fragment's tag for use by other code.
   */
  public static String getTAG() {
    return TAG;
  }

}
