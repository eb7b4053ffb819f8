/*
 * Shows a grid of non-featured news items stored in Realm, refreshes them from the server and
 * loads further pages as the user scrolls. onCreateView registers the fragment on the event bus,
 * wires the swipe layout, retry button and grid, shows cached items, and then either starts a
 * refresh or acts on a pending "query" argument. Requests go out through
 * ApiRequestManager.syncData with type 0 for a refresh and type 1 for the next page. onResponse
 * hands successful payloads to ContentManager.updateNews, and onContentUpdated re-reads the
 * database on the UI thread. The flags isSyncing, isNewsSynced and isLoading track which request
 * is in flight and are cleared on success or failure. Type 4 responses update the like state of a
 * stored item.
 */
package kz.melrano.ar.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import kz.melrano.ar.Activities.CommentsActivity;
import kz.melrano.ar.Activities.DetailsActivity;
import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Adapters.NewsAdapter;
import kz.melrano.ar.Helpers.OnContentUpdatedEvent;
import kz.melrano.ar.Helpers.OnFragmentInteractionEvent;
import kz.melrano.ar.Helpers.OnResponseEvent;
import kz.melrano.ar.Managers.ApiRequestManager;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ContentManager;
import kz.melrano.ar.Managers.RealmManager;
import kz.melrano.ar.Model.CommentItem;
import kz.melrano.ar.Model.ErrorItem;
import kz.melrano.ar.Model.Meta;
import kz.melrano.ar.Model.NewsCategoryItem;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    /**
     * Sent as the receiver name with every request, and matched against incoming bus events so
     * this fragment reacts only to events addressed to it or to everyone.
     */
    private static String TAG = NewsFragment.class.getSimpleName();

    private NewsAdapter newsAdapter;
    private RecyclerView newsGridView;
    private SwipeRefreshLayout newsSwipe;
    private Realm newsRealm;
    private ViewFlipper newsContentFlipper;
    private AppCompatTextView newsRetryButton;
    private WeakReference<MainActivity> mainActivityRef;

    /**
     * Read from resources in onCreateView, so requestNews must not run before the view is created.
     */
    private String NEWS_URL;
    private int perPage;
    /**
     * True while a next-page request is in flight; loadMoreNews uses it to avoid sending a second
     * one.
     */
    private boolean isLoading;
    private int whichPage;
    /**
     * isSyncing is true from refreshContent until the refresh ends; isNewsSynced is false between
     * requestNews and the handling of its response or failure.
     */
    private boolean isSyncing = false, isNewsSynced = true;
    /**
     * Static, so it is shared by every instance and stays true once any instance's view has been
     * destroyed; after that, new views skip the automatic refresh and populateNews no longer
     * handles the query.
     */
    private static boolean replaced = false;

    /**
     * Reopens the Realm lazily, because onDestroyView closes it and nulls the field.
     */
    private Realm getNewsRealm() {
        if (newsRealm == null || newsRealm.isClosed()) {
            newsRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
        }
        return newsRealm;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or this cast throws; the weak reference lets late bus
        // callbacks find the activity gone instead of holding it.
        mainActivityRef = new WeakReference<>((MainActivity) activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mainActivityRef != null) {
            mainActivityRef.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the register call in onCreateView, so bus events stop reaching a fragment whose
        // views are released below.
        AppConfigurator.getInstance().getBus().unregister(this);
        replaced = true;
        if (newsGridView != null) {
            // The adapter is detached before the Realm is closed, since the adapter holds live
            // RealmResults from that Realm.
            newsGridView.setAdapter(null);
            newsGridView.clearOnScrollListeners();
            newsGridView = null;
        }
        if (newsRealm != null) {
            newsRealm.close();
            newsRealm = null;
        }
        if (newsAdapter != null) {
            newsAdapter.clearListeners();
            newsAdapter = null;
        }
        newsRetryButton = null;
        if (newsSwipe != null) {
            newsSwipe.setOnRefreshListener(null);
            newsSwipe = null;
        }

        // Dismisses any progress dialog left open by a request that never returned.
        AppConfigurator.hideProgressDialog(getContext());
    }

    /**
     * Expects a "query" argument of the form key=value, e.g. "news=42": the split gives
     * ["news","42"], so 42 is looked up and its details opened. Non-numeric values throw and are
     * ignored, as are all other failures.
     */
    private void handleNewsQuery() {
        try {
            Bundle args = getArguments();
            if (args != null) {
                String query = args.getString("query");
                if (!TextUtils.isEmpty(query) && query.contains("=")) {
                    String[] temp = query.split("=");
                    if (temp.length > 1) {
                        int newsID = Integer.parseInt(temp[1]);
                        NewsItem newsItem = getNewsRealm().where(NewsItem.class)
                                .equalTo("newsID", newsID)
                                .findFirst();
                        if (newsItem != null) {
                            onNewsClicked(newsItem.getNewsID(), newsItem.isFeatured());
                            // Removed once handled so a later call does not reopen the same item;
                            // an item not stored yet is looked up again after the refresh.
                            args.remove("query");
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //registering this class to bus
        AppConfigurator.getInstance().getBus().register(this);
        LinearLayoutCompat newsView = (LinearLayoutCompat) inflater.inflate(R.layout.fragment_news, container, false);

        // Paging state is reset each time the view is built, so a recreated view starts again from
        // page 1.
        isLoading = false;
        whichPage = 1;
        perPage = getResources().getInteger(R.integer.news_per_page_number);

        newsContentFlipper = (ViewFlipper) newsView.findViewById(R.id.newsContentFlipper);
        newsSwipe = (SwipeRefreshLayout) newsView.findViewById(R.id.refreshNewsLayout);
        newsSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        newsSwipe.setColorSchemeResources(
                R.color.grey,
                R.color.jasil,
                R.color.black_overlay);


        newsRetryButton = (AppCompatTextView) newsView.findViewById(R.id.newsRetryButton);
        newsRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posted to the swipe layout so the spinner and refresh start from its message
                // queue rather than inside the click handler.
                newsSwipe.post(new Runnable() {
                    @Override
                    public void run() {
                        newsSwipe.setRefreshing(true);
                        refreshContent();
                    }
                });
            }
        });


        final int newsColsNumber = getResources().getInteger(R.integer.news_cols_number);
        newsGridView = (RecyclerView) newsView.findViewById(R.id.newsRecycler);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), newsColsNumber);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header and footer take the whole row, a news item takes one column.
                int viewType = (newsAdapter != null) ? newsAdapter.getItemViewType(position) : -1;
                switch (viewType) {
                    case NewsAdapter.VIEW_TYPE_HEADER:
                    case NewsAdapter.VIEW_TYPE_FOOTER:
                        return newsColsNumber;
                    case NewsAdapter.VIEW_TYPE_ITEM:
                        return 1;
                    // -1 is returned when the adapter is not yet set or reports an unknown view
                    // type.
                    default:
                        return -1;
                }
            }
        });
        newsGridView.setLayoutManager(layoutManager);
        newsGridView.setItemAnimator(new DefaultItemAnimator());
        newsGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Counted in rows: it is multiplied by the span count below.
            int visibleThreshold = 5;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger a load.
                if (dy > 0 && layoutManager != null) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                    // With 2 columns the margin is 5*2 = 10 positions, so with 40 positions and
                    // the last visible at 30, 40 <= 40 and the next page is requested; repeated
                    // triggers are absorbed by isLoading.
                    if (totalItemCount <= (lastVisibleItemPosition + (visibleThreshold * layoutManager.getSpanCount()))) {
                        loadMoreNews();
                    }
                }
            }
        });
        // Glide is bound to this fragment, so image loads follow its lifecycle.
        newsAdapter = new NewsAdapter(Glide.with(this));
        newsGridView.setAdapter(newsAdapter);


        NEWS_URL = getString(R.string.news_url);

        // Cached items appear at once; with nothing stored, populateNews shows the retry view
        // instead.
        populateNews(getNewsFromDB());

        // After a state restore or once any view has been destroyed, no automatic refresh is
        // posted and only the query is handled.
        if (savedInstanceState != null || replaced) {
            handleNewsQuery();
        } else {
            newsSwipe.post(new Runnable() {
                @Override
                public void run() {
                    // The view may be destroyed before this posted task runs, which nulls
                    // newsSwipe.
                    if (newsSwipe != null) {
                        newsSwipe.setRefreshing(true);
                        refreshContent();
                    }
                }
            });
        }
        return newsView;
    }

    private boolean isFirst = false;

    /**
     * Ignored while a refresh is already running; otherwise shows the content view, resets to page
     * 1 and sends a type 0 request.
     */
    private void refreshContent() {
        try {
            if (!isSyncing) {
                isSyncing = true;
                // Child 0 holds the content and showNext moves to the retry view, so this switches
                // back to the content before the request.
                if (newsContentFlipper.getDisplayedChild() != 0) newsContentFlipper.showNext();
                whichPage = 1;
                requestNews(getPaginationParams(whichPage, perPage), 0);
            }
        } catch (Exception ignored) {
            // No request went out, so none will end this refresh.
            isSyncing = false;
            if (newsSwipe != null) newsSwipe.setRefreshing(false);
        }
    }

    /**
     * A null receiver tag means the event is for every subscriber. Types 0 and 1 rewrite or append
     * the stored news, and the receivers set carries this fragment's TAG along with the data.
     */
    @Subscribe
    public void onResponse(final OnResponseEvent event) {
        if (event.getReceiverTAG() == null || event.getReceiverTAG().contains(TAG)) {
            Set<String> receivers = new HashSet<>();
            receivers.add(TAG);
            if (event.getStatus()) {
                switch (event.getRequestType()) {
                    case 0:
                        ContentManager.updateNews(ContentManager.REWRITE_MODE, event.getRequestResponse(), receivers);
                        break;
                    case 1:
                        ContentManager.updateNews(ContentManager.APPEND_MODE, event.getRequestResponse(), receivers);
                        break;
                    case 4:
                        handleLikeResponse(event);
                        break;
                }
            } else {
                // Failures are handled on the UI thread because the handler touches views; if the
                // activity is gone, nothing is done.
                MainActivity mainActivity = (mainActivityRef != null) ? mainActivityRef.get() : null;
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleFailedResponse(event);
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes news, comments and categories in a single transaction, so either all three are
     * cleared or none are.
     */
    private void clearNews() {
        /**
         * clearing active content from database
         */
        Realm realm = getNewsRealm();
        realm.beginTransaction();
        realm.where(NewsItem.class).findAll().deleteAllFromRealm();
        realm.where(CommentItem.class).findAll().deleteAllFromRealm();
        realm.where(NewsCategoryItem.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }


    /**
     * A failed refresh marks news as synced and, if the grid is empty, repopulates from the
     * database, which shows the retry view when nothing is stored. A pending page load is then
     * ended and its page step undone.
     */
    private void handleFailedResponse(OnResponseEvent event) {
        switch (event.getRequestType()) {
            case 0:
                isNewsSynced = true;
                if (newsAdapter != null && newsAdapter.isNewsEmpty()) {
                    populateNews(getNewsFromDB());
                }
                break;
        }

        if (isNewsSynced) {
            isSyncing = false;
            if (newsSwipe != null) newsSwipe.setRefreshing(false);
        }

        if (isLoading) {
            isLoading = false;

            // whichPage is never taken below 1.
            if (whichPage > 1) --whichPage;
            if (newsAdapter != null) newsAdapter.hideLoader();
            if (newsSwipe != null) newsSwipe.setRefreshing(false);
        }

        AppConfigurator.hideProgressDialog(getContext());
    }

    /**
     * Reads the response meta; when it reports no error, news_id comes from the request's own
     * parameters and the like state is applied on the UI thread. Parse failures are ignored.
     */
    private void handleLikeResponse(OnResponseEvent event) {
        Meta meta = ContentManager.parseResponseMeta(event.getRequestResponse());
        if (meta != null) {
            ErrorItem errorItem = meta.getError();
            if (errorItem == null || !errorItem.hasError()) {
                try {
                    final JSONObject jsonResponse = new JSONObject(event.getRequestResponse());
                    final int news_id = event.getRequestParams().getInt("news_id");

                    MainActivity mainActivity = (mainActivityRef != null) ? mainActivityRef.get() : null;
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateNewsLikeCount(jsonResponse, news_id);
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            // A missing meta block means the payload could not be read, which the user is told.
            Toast.makeText(getContext(), getString(R.string.error_no_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs after a thread hop, so it returns if the fragment is no longer added. The count changes
     * only when the liked flag flips: liked=false with 3 likes and a non-null "like" becomes liked
     * with 4, and the same response again leaves 4.
     */
    private void updateNewsLikeCount(JSONObject jsonResponse, final int news_id) {
        if (!isAdded()) return;
        final NewsItem foundNewsItem = getNewsRealm().where(NewsItem.class)
                .equalTo("newsID", news_id)
                .findFirst();
        if (foundNewsItem != null && !jsonResponse.isNull("results")) {
            try {
                final JSONObject likeResults = jsonResponse.getJSONObject("results");

                getNewsRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        int likesCount = foundNewsItem.getLikes();
                        if (!likeResults.isNull("like")) {
                            if (!foundNewsItem.isLiked()) {
                                foundNewsItem.setLiked(true);
                                ++likesCount;
                            }
                        } else {
                            if (foundNewsItem.isLiked()) {
                                foundNewsItem.setLiked(false);
                                // Unliking at zero keeps the count at 0.
                                if (likesCount > 0) --likesCount;
                                else likesCount = 0;
                            }
                        }
                        foundNewsItem.setLikes(likesCount);
                    }
                });
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * The page number comes from the adapter's item count by integer division: 20 items with 10
     * per page gives 20/10+1 = 3. The loader row is shown until the response or failure hides it.
     */
    private void loadMoreNews() {
        try {
            if (!isLoading) {
                isLoading = true;
                whichPage = newsAdapter.getItemCount() / perPage + 1;
                newsAdapter.showLoader();
                requestNews(getPaginationParams(whichPage, perPage), 1);
            }
        } catch (Exception ignored) {
            // No request went out, so none will end this load.
            isLoading = false;
            if (newsAdapter != null) newsAdapter.hideLoader();
        }
    }

    /**
     * Needs a logged-in Parse user. Page and per_page are left out when they are not positive.
     */
    private JSONObject getPaginationParams(int page, int limit) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("user_id", ParseUser.getCurrentUser().getObjectId());

        if (page > 0) object.put("page", page);
        if (limit > 0) object.put("per_page", limit);
        return object;
    }

    /**
     * Marks news as unsynced until its response or failure is handled.
     */
    private void requestNews(JSONObject params, int whichNewsRequestType) {
        isNewsSynced = false;
        Set<String> receivers = new HashSet<>();
        receivers.add(TAG);
        ApiRequestManager.syncData(NEWS_URL, receivers, params, whichNewsRequestType);
    }

    /**
     * Null means nothing is stored: the flipper moves to the retry view and the retry text is set.
     * Otherwise the content view shows the items, and a pending query is handled only while
     * replaced is false. Exceptions are ignored.
     */
    private void populateNews(final RealmResults<NewsItem> items) {
        try {
            if (items == null) {
                if (newsContentFlipper.getDisplayedChild() == 0) newsContentFlipper.showNext();
                if (newsRetryButton != null) newsRetryButton.setText(getString(R.string.retry_status));
            } else {
                if (newsContentFlipper.getDisplayedChild() != 0) newsContentFlipper.showNext();
                newsAdapter.setNewsData(items);
                if (!replaced) handleNewsQuery();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns non-featured items, newest first by news_date, or null when there are none or the
     * query fails, so callers treat an empty store and an error alike.
     */
    private RealmResults<NewsItem> getNewsFromDB() {
        try {
            RealmResults<NewsItem> result = getNewsRealm().where(NewsItem.class)
                    .equalTo("featured", false)
                    .findAllSorted("news_date", Sort.DESCENDING);
            if (!result.isEmpty()) return result;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Opens DetailsActivity, passing the item id, the featured flag as isTop, and the class name
     * of the fragment it should host. Does nothing if the activity is gone.
     */
    public void onNewsClicked(int ID, boolean isTop) {
        MainActivity mainActivity = (mainActivityRef != null) ? mainActivityRef.get() : null;
        if (mainActivity != null) {
            Bundle args = new Bundle();
            args.putInt("newsID", ID);
            args.putBoolean("isTop", isTop);

            args.putString("fragment", NewsDetailsFragment.class.getName());

            Intent intent = new Intent(mainActivity, DetailsActivity.class);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    @Subscribe
    public void onFragmentMessage(OnFragmentInteractionEvent event) {
        // When both keys are present, details_newsID wins over comments_newsID.
        if (isAdded() && (event.getReceiverTAG() == null || event.getReceiverTAG().contains(TAG))) {
            if (event.getFragmentData() != null) {
                Bundle data = event.getFragmentData();
                if (data.containsKey("details_newsID"))
                    onNewsClicked(data.getInt("details_newsID"), data.getBoolean("isTop"));
                else if (data.containsKey("comments_newsID"))
                    onNewsCommentsClicked(data.getInt("comments_newsID"));
            }
        }
    }

    /**
     * Opens CommentsActivity for the item with addComment set, so the screen opens ready for a new
     * comment.
     */
    public void onNewsCommentsClicked(int newsID) {
        MainActivity mainActivity = (mainActivityRef != null) ? mainActivityRef.get() : null;
        if (mainActivity != null) {
            Bundle args = new Bundle();
            args.putInt("newsID", newsID);
            args.putBoolean("addComment", true);

            Intent intent = new Intent(mainActivity, CommentsActivity.class);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    /**
     * Unlike the other handlers, there is no receiver filter here; the work is moved to the UI
     * thread because it touches views and Realm objects from this fragment.
     */
    @Subscribe
    public void onContentUpdated(final OnContentUpdatedEvent event) {
        MainActivity mainActivity = (mainActivityRef != null) ? mainActivityRef.get() : null;
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleContentUpdatedResult(event);
                }
            });
        }
    }

    /**
     * The refresh branch and the load-more branch are checked independently, so one event can end
     * both a pending refresh and a pending page load.
     */
    private void handleContentUpdatedResult(OnContentUpdatedEvent event) {
        if (!isAdded()) return;
        Log.d("MyTag", "handleContentUpdatedResult");
        AppConfigurator.hideProgressDialog(getContext());
        if (isSyncing) {
            switch (event.getContentType()) {
                case ContentManager.NEWS_UPDATE:
                    isNewsSynced = true;
                    if (event.getStatus()) {
                        if (newsAdapter != null) {
                            RealmResults<NewsItem> items = getNewsFromDB();
                            populateNews(items);
                        }
                    }

                    if (isNewsSynced) {
                        isSyncing = false;
                        if (newsSwipe != null) newsSwipe.setRefreshing(false);
                    }
                    break;
            }
        }
        /**
         * handling news loadmore behaviour
         */
        if (isLoading) {
            // Cleared first, so a later scroll can request another page whatever the outcome
            // below.
            isLoading = false;
            if (newsAdapter != null) {
                if (event.getStatus()) {
                    switch (event.getContentType()) {
                        case ContentManager.NEWS_UPDATE:
                            RealmResults<NewsItem> loadedResults = getNewsFromDB();
                            if (loadedResults != null && !loadedResults.isEmpty()) {
                                // Items sharing the largest updated_at are taken as the latest
                                // stored batch; the loader row is hidden only when at least one
                                // exists.
                                long maxTimestamp = loadedResults.max("updated_at").longValue();
                                RealmResults<NewsItem> newItems = loadedResults.where()
                                        .equalTo("updated_at", maxTimestamp)
                                        .findAll();

                                if (!newItems.isEmpty()) {
                                    newsAdapter.hideLoader();
                                }
                            }
                            break;
                    }
                } else {
                    // On failure the spinner and loader are cleared and the page step from
                    // loadMoreNews is undone, floored at page 1.
                    newsSwipe.setRefreshing(false);
                    newsAdapter.hideLoader();

                    if (whichPage > 1) --whichPage;
                }
            }
        }
    }

    /**
     * Exposes the receiver name so other code can address bus events to this fragment.
     */
    public static String getTAG() {
        return TAG;
    }


}
