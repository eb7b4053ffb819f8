/*
 * Robolectric tests for the news feed on the main screen: newest-first paging with a loading
 * footer, pull-to-refresh, behaviour with no user, failed loads and retry, like answers, and the
 * bottom toolbar. It also holds helpers that DetailsTest uses. start records each
 * ActivityController, so destroyStarted tears the screens down after every test. openFeed waits
 * until the first page of ten items is bound. failFirstAnswerOf swaps the app's bus to turn one
 * response into a failure. Requests are told apart by the integer request type on OnResponseEvent.
 */
package kz.melrano.ar;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.realm.Realm;
import io.realm.RealmResults;
import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Adapters.NewsAdapter;
import kz.melrano.ar.Fragments.NewsFragment;
import kz.melrano.ar.Fragments.ProfileShowFragment;
import kz.melrano.ar.Helpers.OnResponseEvent;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Model.NewsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

    @Before
    public void setUp() throws Exception {
        // Static: a news view destroyed by an earlier test would skip the first automatic load.
        ReflectionHelpers.setStaticField(NewsFragment.class, "replaced", false);
        TestSupport.signUp(TestSupport.unique("feed"), "secret1");
    }

    @After
    public void tearDown() {
        destroyStarted();
        ParseTestReset.reset();
    }

    /**
     * The list is static because the static helpers and DetailsTest share it; destroyStarted
     * empties it after every test.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts an activity that the test's end destroys, so no screen outlives its test's data. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume and a first layout.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    static void destroyStarted() {
        // Screens are torn down newest first, each going through pause, stop and destroy in
        // lifecycle order.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        started.clear();
    }

    static RecyclerView openFeed(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.newsRecycler);
        // Ten is the first page's size; the second page brings the total to 14 in these tests.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        return list;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsNewestFirstPagesWithLoaderAndRefreshes() {
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list = openFeed(main);
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        RealmResults<NewsItem> shown = adapter.getBodyData();
        // Each adjacent pair is checked, so the whole list is in non-increasing date order.
        for (int i = 1; i < shown.size(); i++) assertTrue(shown.get(i - 1).getNews_date() >= shown.get(i).getNews_date());
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        NewsItem newest = shown.get(0);
        assertEquals(14, newest.getNewsID());
        assertEquals(newest.getTitle(), text(card, R.id.newsTitle));
        assertTrue(text(card, R.id.newsDate).contains("июня"));
        assertNotNull(((ImageView) card.findViewById(R.id.newsImage)).getDrawable());
        assertEquals(String.valueOf(newest.getLikes()), text(card, R.id.newsLikesCount));
        assertEquals(String.valueOf(newest.getComments_count()), text(card, R.id.newsCommentsCount));

        // Scrolling past the end asks for the next page. The footer loader shows at once and is
        // gone when four more items raise the count to 14.
        list.scrollBy(0, 5000);
        assertTrue(adapter.hasFooter());
        TestSupport.waitUntil(() -> adapter.getItemCount() == 14 && !adapter.hasFooter());

        SwipeRefreshLayout swipe = main.findViewById(R.id.refreshNewsLayout);
        // No swipe gesture is simulated, so the listener is taken from SwipeRefreshLayout's
        // private field and called directly. A refresh brings the feed back to ten items and
        // clears the spinner.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        TestSupport.waitUntil(() -> adapter.getItemCount() == 10);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void withNoUserRefreshAndPagingStopAndWorkAgainOnceLoggedIn() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list = openFeed(main);
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        SwipeRefreshLayout swipe = main.findViewById(R.id.refreshNewsLayout);
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        // With no user, a refresh turns the spinner off at once and scrolling shows no footer.
        ParseUser.logOut();
        swipe.setRefreshing(true);
        pull.onRefresh();
        assertFalse(swipe.isRefreshing());
        list.scrollBy(0, 5000);
        assertFalse(adapter.hasFooter());

        TestSupport.signUp(TestSupport.unique("feed"), "secret1");
        // Scrolling up and then down again fires paging anew once a user is signed in.
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        TestSupport.waitUntil(() -> adapter.getItemCount() == 14);
        pull.onRefresh();
        TestSupport.waitUntil(() -> adapter.getItemCount() == 10);
    }

    /** The first answer of this request type reaches the app as a network failure, as ApiRequestManager posts it. */
    static void failFirstAnswerOf(int requestType) {
        // The AppConfigurator singleton's bus is replaced with one that accepts posts from any
        // thread. The failed flag limits the change to a single answer.
        ReflectionHelpers.setField(AppConfigurator.getInstance(), "bus", new Bus(ThreadEnforcer.ANY) {
            boolean failed;

            @Override
            public void post(Object event) {
                if (!failed && event instanceof OnResponseEvent && ((OnResponseEvent) event).getRequestType() == requestType) {
                    failed = true;
                    OnResponseEvent e = (OnResponseEvent) event;
                    // The event is rebuilt as failed with a null body, keeping the params, type
                    // and receiver tags, so the right receiver handles it.
                    event = new OnResponseEvent(false, null, e.getRequestParams(), requestType, e.getReceiverTAG());
                }
                super.post(event);
            }
        });
    }

    @Test
    public void failedFirstLoadShowsRetryAndRetryLoads() {
        // Type 0 is failed here, which the test expects to hit the first feed load.
        failFirstAnswerOf(0);
        MainActivity main = start(MainActivity.class, null);
        ViewFlipper flipper = main.findViewById(R.id.newsContentFlipper);
        // Child 1 of the flipper is the retry view and child 0 the list.
        TestSupport.waitUntil(() -> flipper.getDisplayedChild() == 1);
        assertEquals(main.getString(R.string.retry_status), text(main.findViewById(android.R.id.content), R.id.newsRetryButton));

        main.findViewById(R.id.newsRetryButton).performClick();
        openFeed(main);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void failedNextPageKeepsThePageNumberForTheNextScroll() {
        failFirstAnswerOf(1);
        RecyclerView list = openFeed(start(MainActivity.class, null));
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        list.scrollBy(0, 5000);
        // After the failed page the footer goes away and the count stays 10. Scrolling again still
        // loads the second page, reaching 14.
        TestSupport.waitUntil(() -> !adapter.hasFooter());
        assertEquals(10, adapter.getItemCount());
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        TestSupport.waitUntil(() -> adapter.getItemCount() == 14);
    }

    @Test
    public void likeAnswersCountOnceAndNeverBelowZero() throws Exception {
        openFeed(start(MainActivity.class, null));
        Realm realm = Realm.getDefaultInstance();
        NewsItem item = realm.where(NewsItem.class).equalTo("newsID", 14).findFirst();
        realm.beginTransaction();
        item.setLiked(true);
        // Item 14 is preset as liked with zero likes, so an unlike answer would push the count
        // below zero if it were not clamped.
        item.setLikes(0);
        realm.commitTransaction();
        // A null like means unliked: the flag clears and the count stays 0.
        answerLike("null");
        assertEquals(0, item.getLikes());
        assertFalse(item.isLiked());
        answerLike("{\"news_id\":14}");
        // The same like answer posted twice counts once: 0 becomes 1, not 2.
        answerLike("{\"news_id\":14}");
        assertEquals(1, item.getLikes());
        assertTrue(item.isLiked());
    }

    private static void answerLike(String like) throws Exception {
        // Builds the success JSON the app parses, for request type 4 with news_id 14, addressed to
        // NewsFragment's tag.
        AppConfigurator.getInstance().getBus().post(new OnResponseEvent(true,
                "{\"meta\":{\"error\":false},\"results\":{\"like\":" + like + "}}", new JSONObject("{\"news_id\":14}"), 4,
                Collections.singleton(NewsFragment.getTAG())));
    }

    @Test
    public void likeOnCardFollowsServerAndSecondTapUnlikes() {
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list = openFeed(main);
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        int before = Integer.parseInt(text(card, R.id.newsLikesCount));

        card.findViewById(R.id.newsLikesBlock).performClick();
        // A fresh view holder is looked up on every poll, because rebinding may replace the card's
        // view.
        TestSupport.waitUntil(() -> text(list.findViewHolderForAdapterPosition(0).itemView, R.id.newsLikesCount).equals(String.valueOf(before + 1)));
        View liked = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(R.drawable.ic_favorite_black_24dp, shadowOf(((ImageView) liked.findViewById(R.id.newsLikedIcon)).getDrawable()).getCreatedFromResId());
        // The stored Realm item records the like as well.
        assertTrue(Realm.getDefaultInstance().where(NewsItem.class).equalTo("newsID", 14).findFirst().isLiked());

        liked.findViewById(R.id.newsLikesBlock).performClick();
        TestSupport.waitUntil(() -> text(list.findViewHolderForAdapterPosition(0).itemView, R.id.newsLikesCount).equals(String.valueOf(before)));
        View unliked = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(R.drawable.ic_favorite_border_black_24dp, shadowOf(((ImageView) unliked.findViewById(R.id.newsLikedIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bottomToolbarSwitchesContentAndIcons() {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.profileButton).performClick();
        TestSupport.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof ProfileShowFragment);
        assertEquals(R.drawable.profile_active, icon(main, R.id.profile_img));
        assertEquals(R.drawable.news_default, icon(main, R.id.news_img));

        main.findViewById(R.id.newsButton).performClick();
        TestSupport.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof NewsFragment);
        assertEquals(R.drawable.news_active, icon(main, R.id.news_img));
        assertEquals(R.drawable.profile, icon(main, R.id.profile_img));
    }

    private static int icon(MainActivity main, int id) {
        // Toolbar icons are view backgrounds, so the background drawable's resource id identifies
        // them.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
