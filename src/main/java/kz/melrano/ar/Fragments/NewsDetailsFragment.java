/*
 * Shows a swipeable pager of news items read from a Realm store, filtered by the featured flag and
 * ordered newest first, and opens it at the item whose ID came in the arguments. The fragment
 * registers on the app's event bus when its view is created and unregisters when the view is
 * destroyed. In between it listens for fragment messages that open the comments screen and for
 * server responses to like and comment requests. Response handlers parse the reply, then post work
 * to the UI thread through the host activity to update the matching item in Realm and refresh the
 * adapter. The Realm, pager and adapter live only as long as the view.
 */
package kz.melrano.ar.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kz.melrano.ar.Activities.CommentsActivity;
import kz.melrano.ar.Activities.DetailsActivity;
import kz.melrano.ar.Adapters.NewsDetailsAdapter;
import kz.melrano.ar.Helpers.OnFragmentInteractionEvent;
import kz.melrano.ar.Helpers.OnResponseEvent;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ContentManager;
import kz.melrano.ar.Managers.RealmManager;
import kz.melrano.ar.Model.ErrorItem;
import kz.melrano.ar.Model.Meta;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailsFragment extends Fragment {
    /**
     * Used only for the debug log that reports the index found for the requested news ID.
     */
    private static String MyTag = "MyTag";
    /**
     * Incoming events are accepted when their receiver tag is null or contains this string as a
     * substring.
     */
    private static String TAG = NewsDetailsFragment.class.getSimpleName();
    private NewsDetailsAdapter detailsAdapter;
    /**
     * Owned by this fragment: opened lazily by getDetailsRealm and closed in onDestroyView. The
     * adapter's results come from this instance.
     */
    private Realm detailsRealm;
    private ViewPager detailsPager;
    /**
     * Held weakly so the fragment does not keep the activity alive; every use checks both the
     * reference and its referent for null.
     */
    private WeakReference<DetailsActivity> detailsActivityRef;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // DetailsActivity.
        detailsActivityRef = new WeakReference<>((DetailsActivity) activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (detailsActivityRef != null) {
            detailsActivityRef.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so a recreated view does not leave a
        // second subscription behind.
        AppConfigurator.getInstance().getBus().unregister(this);
        if (detailsPager != null) {
            // The pager is detached from the adapter before the Realm closes, so it no longer
            // reads results that belong to a closed Realm.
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

    /**
     * Scans the results linearly for the item whose ID matches the "newsID" argument. For example,
     * results with IDs [42, 17, 9] and newsID 17 give 1. The method returns 0 when there are no
     * arguments, the key is absent or no item matches.
     */
    private int getAbsoluteIndex(RealmResults<NewsItem> results) {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("newsID")) {
            int news_ID = bundle.getInt("newsID");
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).getNewsID() == news_ID) {
                    Log.d(MyTag, "news_id=" + Integer.toString(i));
                    return i;
                }
            }
        }
        return 0;
    }

    private boolean isTopNews() {
        Bundle bundle = getArguments();
        // A missing "isTop" key reads as false, so the pager then shows non-featured items.
        return bundle != null && bundle.getBoolean("isTop");
    }

    private Realm getDetailsRealm() {
        // A new instance is obtained when none exists or the previous one was closed, so callbacks
        // that run after onDestroyView still get an open Realm.
        if (detailsRealm == null || detailsRealm.isClosed()) {
            detailsRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
        }
        return detailsRealm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfigurator.getInstance().getBus().register(this);
        LinearLayoutCompat layout = (LinearLayoutCompat) inflater.inflate(R.layout.fragment_news_details, container, false);
        detailsPager = (ViewPager) layout.findViewById(R.id.detailsPager);
        if (detailsActivityRef != null) {
            DetailsActivity detailsActivity = detailsActivityRef.get();
            if (detailsActivity != null) {
                Realm realm = getDetailsRealm();
                // The same ordering is used by getAbsoluteIndex, so the index it returns is also
                // the pager position of the requested item.
                RealmResults<NewsItem> results = realm.where(NewsItem.class).equalTo("featured", isTopNews()).findAllSorted("news_date", Sort.DESCENDING);
                // With no matching items, no adapter, toolbar or options menu is set up, and the
                // layout is returned with an empty pager.
                if (!results.isEmpty()) {
                    detailsAdapter = new NewsDetailsAdapter(results, detailsActivity, Glide.with(this));
                    detailsPager.setAdapter(detailsAdapter);
                    Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolBar);
                    toolbar.setTitle("");
                    detailsActivity.setSupportActionBar(toolbar);
                    ActionBar actionBar = detailsActivity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                    // Required for onOptionsItemSelected to receive the up button press.
                    setHasOptionsMenu(true);
                    Locale locale = new Locale("ru");
                    int position = getAbsoluteIndex(results);
                    // Position 0 is the pager's default, so a call is made only for later items.
                    if (position > 0) {
                        detailsPager.setCurrentItem(position);
                    }
                }
            }
        }
        return layout;


    }

    @Subscribe
    public void onFragmentMessage(OnFragmentInteractionEvent event) {
        // The isAdded check keeps startActivity from running on a fragment that is no longer
        // attached, where it would throw.
        if (isAdded() && (event.getReceiverTAG() == null || event.getReceiverTAG().contains(TAG))) {
            if (event.getFragmentData() != null) {
                Bundle bundle = event.getFragmentData();
                // Both keys must be present; a message carrying only one of them is ignored.
                if (bundle.containsKey("newsID") && bundle.containsKey("addComment")) {
                    onCommentsClicked(bundle.getInt("newsID"), bundle.getBoolean("addComment"));
                }
            }
        }
    }

    /**
     * Forwards the ID and the addComment flag to CommentsActivity under the same keys they arrived
     * with.
     */
    private void onCommentsClicked(int id, boolean addComment) {
        if (detailsActivityRef != null) {
            DetailsActivity detailsActivity = detailsActivityRef.get();
            if (detailsActivity != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("newsID", id);
                bundle.putBoolean("addComment", addComment);
                Intent intent = new Intent(detailsActivity, CommentsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    @Subscribe
    public void onResponse(OnResponseEvent event) {
        if (event.getReceiverTAG() == null || event.getReceiverTAG().contains(TAG)) {
            // Type 4 goes to the like handlers on both success and failure. Type 5 is handled only
            // on success, and all other types are ignored.
            switch (event.getRequestType()) {
                case 4: {
                    if (event.getStatus()) {
                        handleLikeResponse(event);
                    } else {
                        handleFailedLikeResponse(event);
                    }
                    break;
                }
                case 5: {
                    if (event.getStatus()) {
                        handleCommentResponse(event);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Any exception, from parsing or from the toast, is swallowed, so a malformed reply changes
     * nothing. A reply whose meta reports an error is also left without effect.
     */
    private void handleLikeResponse(OnResponseEvent event) {
        if (isAdded()) {
            try {
                Meta meta = ContentManager.parseResponseMeta(event.getRequestResponse());
                if (meta != null) {
                    ErrorItem itemError = meta.getError();
                    if (itemError != null && itemError.hasError()) {
                    } else {
                        // Parsed here and held in a final local so the Runnable below can capture
                        // it.
                        final JSONObject jsonResponse = new JSONObject(event.getRequestResponse());
                        JSONObject requestParams = event.getRequestParams();
                        if (requestParams != null) {
                            // optInt yields 0 when "news_id" is missing, so the lookup below then
                            // finds nothing unless an item has ID 0.
                            final int news_id = requestParams.optInt("news_id");
                            if (detailsActivityRef != null) {
                                DetailsActivity activity = detailsActivityRef.get();
                                if (activity != null) {
                                    // The Realm and the adapter are used on the UI thread, where
                                    // the Realm was opened in onCreateView, because Realm
                                    // instances are confined to their thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again because the fragment may have been
                                            // detached between posting the Runnable and running
                                            // it.
                                            if (isAdded()) {
                                                final NewsItem foundNewsItem = getDetailsRealm().where(NewsItem.class).equalTo("newsID", news_id).findFirst();
                                                if (foundNewsItem != null) {
                                                    // A missing or null "results" object leaves the item
                                                    // as it is.
                                                    if (!jsonResponse.isNull("results")) {
                                                        try {
                                                            final JSONObject likeResults = jsonResponse.getJSONObject("results");
                                                            // Sync the local like state and counter with the server result
                                                            getDetailsRealm().executeTransaction(new Realm.Transaction() {
                                                                @Override
                                                                public void execute(Realm realm) {
                                                                    // The counter moves only when the liked flag
                                                                    // actually changes. For example, 5 likes with liked
                                                                    // false and a non-null "like" becomes liked true
                                                                    // with 6 likes, while a repeat of the same reply
                                                                    // leaves 6.
                                                                    int likesCount = foundNewsItem.getLikes();
                                                                    if (!likeResults.isNull("like")) {
                                                                        if (!foundNewsItem.isLiked()) {
                                                                            foundNewsItem.setLiked(true);
                                                                            likesCount++;
                                                                        }
                                                                    } else {
                                                                        if (foundNewsItem.isLiked()) {
                                                                            foundNewsItem.setLiked(false);
                                                                            // Clamps at zero, so an item already at 0 likes that
                                                                            // gets unliked stays at 0 rather than going to -1.
                                                                            if (likesCount > 0) {
                                                                                likesCount--;
                                                                            } else {
                                                                                likesCount = 0;
                                                                            }
                                                                        }
                                                                    }
                                                                    foundNewsItem.setLikes(likesCount);
                                                                    if (detailsAdapter != null) {
                                                                        // Runs inside the transaction, so the adapter
                                                                        // redraws from the values just written.
                                                                        detailsAdapter.updateLikes(foundNewsItem);
                                                                    }

                                                                }
                                                            });
                                                        } catch (JSONException ignored) {
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // Shown when the meta could not be parsed from the response at all.
                    Toast.makeText(getContext(), getString(R.string.error_no_data), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes nothing to Realm. It only redraws the item's likes from the stored state, which this
     * path leaves unchanged.
     */
    private void handleFailedLikeResponse(OnResponseEvent event) {
        try {
            if (detailsActivityRef != null) {
                DetailsActivity activity = detailsActivityRef.get();
                if (activity != null) {
                    JSONObject requestParams = event.getRequestParams();
                    if (requestParams != null) {
                        // optInt yields 0 when "news_id" is missing, so the lookup then finds
                        // nothing unless an item has ID 0.
                        final int news_id = requestParams.optInt("news_id");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    final NewsItem foundNewsItem = getDetailsRealm().where(NewsItem.class).equalTo("newsID", news_id).findFirst();
                                    if (foundNewsItem != null && detailsAdapter != null) {
                                        detailsAdapter.updateLikes(foundNewsItem);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Refreshes the item's comment display from Realm when the server reports no error. Like the
     * other handlers, it swallows any exception.
     */
    private void handleCommentResponse(OnResponseEvent event) {
        try {
            if (detailsActivityRef != null) {
                DetailsActivity activity = detailsActivityRef.get();
                if (activity != null) {
                    Meta meta = ContentManager.parseResponseMeta(event.getRequestResponse());
                    if (meta != null) {
                        ErrorItem itemError = meta.getError();
                        if (itemError != null && itemError.hasError()) {
                        } else {
                            JSONObject requestParams = event.getRequestParams();
                            if (requestParams != null) {
                                final int news_id = requestParams.optInt("news_id");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            NewsItem foundNewsItem = getDetailsRealm().where(NewsItem.class).equalTo("newsID", news_id).findFirst();
                                            // Both the item and the adapter must exist, because
                                            // the adapter is nulled in onDestroyView and the item
                                            // may have been removed.
                                            if (foundNewsItem != null && detailsAdapter != null) detailsAdapter.updateComments(foundNewsItem);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The up arrow behaves like the back button instead of navigating to a parent
                // activity.
                getActivity().onBackPressed();
                break;
            }
            default:
                // Unhandled items go to the default handling, and its result is returned
                // unchanged.
                bResult = super.onOptionsItemSelected(item);
                break;
        }
        return bResult;
    }

    /**
     * Exposes the tag that events must carry in their receiver tag to reach this fragment.
     */
    public static String getTAG() {
        return TAG;
    }
}
