/*
 * Runs Robolectric tests on the news feed adapters: the banner header built from top news, the
 * position arithmetic of HFRecyclerViewAdapter, the Realm-backed rows of NewsAdapter and the live
 * count of BannerAdapter. Each test starts with NewsFragment's static replaced flag reset and a
 * newly signed-up user. tearDown destroys the started activities and resets Parse, so no screen or
 * session carries into the next test. storeTopNews writes three featured items and returns them
 * newest first, and both tests use it as header data.
 */
package kz.melrano.ar;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.parse.ParseTestReset;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import kz.melrano.ar.Activities.DetailsActivity;
import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Adapters.BannerAdapter;
import kz.melrano.ar.Adapters.NewsAdapter;
import kz.melrano.ar.Adapters.NewsDetailsAdapter;
import kz.melrano.ar.Fragments.NewsFragment;
import kz.melrano.ar.Helpers.HFRecyclerViewAdapter;
import kz.melrano.ar.Managers.ContentManager;
import kz.melrano.ar.Model.NewsItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static kz.melrano.ar.NewsFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    @Before
    public void setUp() throws Exception {
        // The flag is static, so its value can outlive a test unless it is reset here through
        // reflection.
        ReflectionHelpers.setStaticField(NewsFragment.class, "replaced", false);
        TestSupport.signUp(TestSupport.unique("banner"), "secret1");
    }

    @After
    public void tearDown() {
        NewsFeedTest.destroyStarted();
        ParseTestReset.reset();
    }

    private static RealmResults<NewsItem> storeTopNews() {
        // APPEND_MODE adds these rows without clearing stored news. news_date 3, 2, 1 puts ids
        // 101, 102, 103 in that order once sorted descending, and the third item has no image_url.
        ContentManager.updateTopNews(ContentManager.APPEND_MODE, "{\"meta\":{\"error\":false},\"results\":{\"news\":["
                + "{\"id\":101,\"title\":\"Первая\",\"news_date\":3,\"image_url\":\"http://localhost:8090/images/t1.png\"},"
                + "{\"id\":102,\"title\":\"Вторая\",\"news_date\":2,\"image_url\":\"http://localhost:8090/images/t2.png\"},"
                + "{\"id\":103,\"title\":\"Третья\",\"news_date\":1}]}}", Collections.singleton("test"));
        // Only rows marked featured are returned, and updateTopNews is what sets that mark.
        return Realm.getDefaultInstance().where(NewsItem.class).equalTo("featured", true).findAllSorted("news_date", Sort.DESCENDING);
    }

    @Test
    public void bannerOfTopNewsPagesOnItsOwnAndTapOpensDetails() {
        MainActivity main = NewsFeedTest.start(MainActivity.class, null);
        RecyclerView list = NewsFeedTest.openFeed(main);
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        // The header data goes in after the feed has already loaded its body rows.
        adapter.setHeaderData(storeTopNews());
        adapter.notifyDataSetChanged();
        // Position 1 appears only after a later layout pass, so the test polls for it.
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        // The count is 11: the banner at position 0 and the body rows from position 1 on, which is
        // why the first body item is expected at position 1.
        assertEquals(11, adapter.getItemCount());
        assertEquals(adapter.getBodyData().get(0).getTitle(), text(list.findViewHolderForAdapterPosition(1).itemView, R.id.newsTitle));

        View banner = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, banner.getVisibility());
        // One dot per top news item, so three.
        assertEquals(3, ((LinearLayout) banner.findViewById(R.id.dots)).getChildCount());
        ViewPager pager = banner.findViewById(R.id.bannerPager);
        assertEquals(0, pager.getCurrentItem());
        // Each 5-second idle moves the pager on by one page: 0 to 1, then 2, then it wraps back to
        // 0.
        for (int page : new int[]{1, 2, 0}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(page, pager.getCurrentItem());
        }
        // One more idle moves the pager to page 1, which is news 102, second by date.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View current = null;
        // Pager children are not kept in page order, so the child showing page 1 is found through
        // the position field of its layout params.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ((int) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == 1) current = pager.getChildAt(i);
        }
        current.findViewById(R.id.bannerPagerItemImage).performClick();
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // 101 (date 3) is page 0, so page 1 carries id 102.
        assertEquals(102, intent.getIntExtra("newsID", 0));
        ViewPager details = NewsFeedTest.start(DetailsActivity.class, intent).findViewById(R.id.detailsPager);
        // Details pages through the same three top news items and opens on the one that was
        // tapped.
        assertEquals(3, details.getAdapter().getCount());
        assertEquals(102, ((NewsDetailsAdapter) details.getAdapter()).getItem(details.getCurrentItem()).getNewsID());
    }

    @Test
    public void headerAndFooterPositions() {
        // The view factories return null because only the position arithmetic is tested here.
        HFRecyclerViewAdapter<String> plain = new HFRecyclerViewAdapter<String>(new ArrayList<>(Arrays.asList("a", "b", "c", "d")), true, true) {
            protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) { return null; }
            protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) { return null; }
            protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) { return null; }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        };
        // 4 items plus a header plus a footer give 6 rows.
        assertEquals(6, plain.getItemCount());
        assertEquals(HFRecyclerViewAdapter.VIEW_TYPE_HEADER, plain.getItemViewType(0));
        // The items fill positions 1 to 4, so position 4 is "d".
        assertEquals(HFRecyclerViewAdapter.VIEW_TYPE_ITEM, plain.getItemViewType(4));
        assertEquals(HFRecyclerViewAdapter.VIEW_TYPE_FOOTER, plain.getItemViewType(5));
        assertEquals("a", plain.getItem(1));
        // The footer position has no item behind it, so getItem returns null.
        assertNull(plain.getItem(5));
        plain.setHasHeader(false);
        // Without the header, every item moves down one position.
        assertEquals("a", plain.getItem(0));
        // With null data the count is 0, and the footer is not counted either.
        plain.setData(null);
        assertEquals(0, plain.getItemCount());

        // The feed's Realm adapter: banner row, news rows, loader row.
        ContentManager.updateNews(ContentManager.REWRITE_MODE, "{\"meta\":{\"error\":false},\"results\":{\"news\":["
                + "{\"id\":1,\"news_date\":1},{\"id\":2,\"news_date\":2}]}}", Collections.singleton("test"));
        // An adapter created with null data reports no rows.
        NewsAdapter news = new NewsAdapter(null);
        assertEquals(0, news.getItemCount());
        // The body rows are ids 2 then 1, sorted by date descending.
        news.setNewsData(Realm.getDefaultInstance().where(NewsItem.class).equalTo("featured", false).findAllSorted("news_date", Sort.DESCENDING));
        news.setHeaderData(storeTopNews());
        news.showLoader();
        // 1 banner + 2 news + 1 loader = 4.
        assertEquals(4, news.getItemCount());
        assertEquals(NewsAdapter.VIEW_TYPE_HEADER, news.getItemViewType(0));
        // getBodyItem takes an adapter position, so with the banner present position 1 is the
        // first body row.
        assertEquals(2, news.getBodyItem(1).getNewsID());
        assertEquals(1, news.getBodyItem(2).getNewsID());
        assertEquals(NewsAdapter.VIEW_TYPE_FOOTER, news.getItemViewType(3));
        news.hideLoader();
        assertEquals(NewsAdapter.VIEW_TYPE_ITEM, news.getItemViewType(2));
        // Dropping the header data removes the banner row, so news 1 moves from position 2 to
        // position 1.
        news.setHeaderData(null);
        assertEquals(1, news.getBodyItem(1).getNewsID());

        // RealmPagerAdapter follows its live results.
        BannerAdapter pages = new BannerAdapter(storeTopNews(), null);
        assertEquals(3, pages.getCount());
        // Rewriting with an empty list also clears the featured rows. The pager's live results
        // shrink to 0 without any notify call.
        ContentManager.updateNews(ContentManager.REWRITE_MODE, "{\"meta\":{\"error\":false},\"results\":{\"news\":[]}}", Collections.singleton("test"));
        assertEquals(0, pages.getCount());
    }
}
