/*
 * Robolectric tests for the news details screen: opening it from a feed card, its pager pages,
 * likes, links inside the content, and the web screen's toolbar. Each test signs up a fresh user
 * in setUp. Activities are started through NewsFeedTest.start so that tearDown can destroy them
 * before the Parse state is reset. openDetails builds on NewsFeedTest.openFeed, which waits for
 * the first ten feed items, and then replays the intent the tapped card produced. currentPage
 * finds a page's view by its title text, because a ViewPager also keeps neighbouring pages as
 * children.
 */
package kz.melrano.ar;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.parse.ParseTestReset;

import io.realm.Realm;

import kz.melrano.ar.Activities.CommentsActivity;
import kz.melrano.ar.Activities.DetailsActivity;
import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.WebActivity;
import kz.melrano.ar.Adapters.NewsDetailsAdapter;
import kz.melrano.ar.Fragments.NewsFragment;
import kz.melrano.ar.Model.NewsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static kz.melrano.ar.NewsFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Set by openDetails; it is the feed activity whose started-activity queue supplies the
     * details intent.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The flag is static and survives between tests; if it stayed set, the news view would
        // skip its first automatic load and openFeed would wait forever.
        ReflectionHelpers.setStaticField(NewsFragment.class, "replaced", false);
        // A unique name keeps repeated runs from colliding with accounts that already exist on the
        // server.
        TestSupport.signUp(TestSupport.unique("details"), "secret1");
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the Parse reset, so no live activity reacts to the cleared
        // user or data.
        NewsFeedTest.destroyStarted();
        ParseTestReset.reset();
    }

    /** Taps the card at this feed position and opens the details screen it asks for. */
    private DetailsActivity openDetails(int position) {
        main = NewsFeedTest.start(MainActivity.class, null);
        RecyclerView list = NewsFeedTest.openFeed(main);
        // The click goes to the card's content area, not its likes block, because that area is
        // what launches details.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.newsContent).performClick();
        // The launch can happen after the click returns, so the loop polls with peek, which leaves
        // the intent queued; getNextStartedActivity then consumes it.
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        // Starting details with the feed's own intent delivers exactly the extras the card put in
        // it.
        return NewsFeedTest.start(DetailsActivity.class, intent);
    }

    /** The pager page showing the current item. */
    static View currentPage(ViewPager pager) {
        // The adapter item at the pager's current position gives the title to look for among the
        // attached children.
        NewsItem item = ((NewsDetailsAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (item.getTitle().equals(text(pager.getChildAt(i), R.id.newsDetailsTitle))) return pager.getChildAt(i);
        }
        // This fails when the current page has not been laid out yet, for example before the
        // looper has run after setCurrentItem.
        throw new AssertionError("no page for " + item.getTitle());
    }

    @Test
    public void cardOpensDetailsAtThatItemWithContentCommentsAndUp() {
        // Feed position 1 is the second-newest item, so the test expects the pager to open at
        // index 1 with news 13, since the newest is 14.
        DetailsActivity details = openDetails(1);
        ViewPager pager = details.findViewById(R.id.detailsPager);
        assertEquals(1, pager.getCurrentItem());
        NewsItem item = ((NewsDetailsAdapter) pager.getAdapter()).getItem(1);
        assertEquals(13, item.getNewsID());
        View page = currentPage(pager);
        assertEquals(item.getSubtitle(), text(page, R.id.newsDetailsSubTitle));
        // The header date is expected to contain a Russian month name, the genitive form of June.
        assertTrue(text(page, R.id.newsDetailsHeaderDate).contains("июня"));
        assertEquals(String.valueOf(item.getLikes()), text(page, R.id.newsDetailsHeaderLikesCount));
        assertEquals(String.valueOf(item.getComments_count()), text(page, R.id.newsDetailsHeaderCommentsCount));
        WebView content = page.findViewById(R.id.newsDetailsContent);
        // The body is loaded as HTML data with a base URL, not by URL, so the shadow's last
        // loadDataWithBaseURL call holds the item content.
        assertEquals(item.getContent(), shadowOf(content).getLastLoadDataWithBaseURL().data);

        // The comments block starts CommentsActivity, keyed by this item's newsID.
        page.findViewById(R.id.newsDetailsHeaderComments).performClick();
        Intent comments = shadowOf(details).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(13, comments.getIntExtra("newsID", 0));

        // The up button finishes details instead of starting another activity.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertTrue(details.isFinishing());
    }

    @Test
    public void likeOnDetailsFollowsServerAndSecondTapUnlikes() {
        ViewPager pager = openDetails(0).findViewById(R.id.detailsPager);
        View page = currentPage(pager);
        // The count is read before the first tap, so the two waits can expect before + 1 and then
        // before again.
        int before = Integer.parseInt(text(page, R.id.newsDetailsHeaderLikesCount));
        page.findViewById(R.id.newsDetailsHeaderLikes).performClick();
        // The count changes only when the server's like answer arrives, so the test waits for it.
        TestSupport.waitUntil(() -> text(page, R.id.newsDetailsHeaderLikesCount).equals(String.valueOf(before + 1)));
        ImageView icon = page.findViewById(R.id.newsDetailsHeaderLikedIcon);
        // getCreatedFromResId tells which drawable was set: the filled heart after liking, the
        // outlined heart after unliking.
        assertEquals(R.drawable.ic_favorite_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.newsDetailsHeaderLikes).performClick();
        TestSupport.waitUntil(() -> text(page, R.id.newsDetailsHeaderLikesCount).equals(String.valueOf(before)));
        assertEquals(R.drawable.ic_favorite_border_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPageLeftFarBehindGetsNoLaterLikeUpdate() {
        ViewPager pager = openDetails(0).findViewById(R.id.detailsPager);
        // The pager jumps without animation far from the first page; idling the main looper lets
        // it lay out page 5's view.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = currentPage(pager);
        String before = text(page, R.id.newsDetailsHeaderLikesCount);
        NewsItem item = ((NewsDetailsAdapter) pager.getAdapter()).getItem(5);
        page.findViewById(R.id.newsDetailsHeaderLikes).performClick();
        // Moving to item 9 leaves page 5 far outside the pager's kept pages. The wait on the
        // stored item proves the like answer arrived, yet the old view must still show the count
        // it had before.
        pager.setCurrentItem(9, false);
        TestSupport.waitUntil(item::isLiked);
        assertEquals(before, text(page, R.id.newsDetailsHeaderLikesCount));
    }

    @Test
    public void linksOpenWebScreenNewsItemOrOtherApps() {
        DetailsActivity details = openDetails(0);
        WebView content = currentPage((ViewPager) details.findViewById(R.id.detailsPager)).findViewById(R.id.newsDetailsContent);
        ShadowWebView shadow = shadowOf(content);

        // An http link is consumed (true) and opens WebActivity with the URL and controls turned
        // on.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(content, "http://localhost:8090/health"));
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8090/health", web.getStringExtra("urlPath"));
        assertTrue(web.getBooleanExtra("showControls", false));

        // The app's own link scheme is read from the client's field by reflection, so the test
        // uses exactly what the client matches.
        String scheme = ReflectionHelpers.getField(shadow.getWebViewClient(), "APP_SCHEME");
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(content, scheme + "news?id=5"));
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        // Starting MainActivity with that link makes it open details for news 5 once the feed is
        // ready.
        MainActivity linked = NewsFeedTest.start(MainActivity.class, link);
        TestSupport.waitUntil(() -> shadowOf(linked).peekNextStartedActivity() != null);
        Intent opened = shadowOf(linked).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5, opened.getIntExtra("newsID", 0));

        // An item not stored yet opens once the feed's refresh brings it.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Deleting item 14 from Realm means the link cannot resolve locally, so the main screen
        // must wait for the refreshed feed to store the item again.
        realm.where(NewsItem.class).equalTo("newsID", 14).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // The link intent is copied with only its data replaced, so it targets the same component.
        MainActivity fresh = NewsFeedTest.start(MainActivity.class, new Intent(link).setData(Uri.parse(scheme + "news?id=14")));
        TestSupport.waitUntil(() -> shadowOf(fresh).peekNextStartedActivity() != null);
        assertEquals(14, shadowOf(fresh).getNextStartedActivity().getIntExtra("newsID", 0));

        // Any other scheme, here tel:, is handed to other apps as an ACTION_VIEW of the same URI.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(content, "tel:+77001234567"));
        Intent other = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("tel:+77001234567", other.getDataString());
    }

    @Test
    public void webScreenControlsActOnThePage() {
        // The title is passed as a string resource id, and showControls makes the toolbar buttons,
        // including share, visible.
        Intent intent = new Intent().putExtra("urlPath", "http://localhost:8090/health")
                .putExtra("title", R.string.app_name).putExtra("showControls", true);
        WebActivity web = NewsFeedTest.start(WebActivity.class, intent);
        WebView page = web.findViewById(R.id.webContent);
        ShadowWebView shadow = shadowOf(page);
        assertEquals(web.getString(R.string.app_name), text(web.findViewById(android.R.id.content), R.id.webToolbarTitle));
        assertEquals("http://localhost:8090/health", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.findViewById(R.id.webToolbarShare).getVisibility());

        // A link inside the page loads in the same view.
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:8090/images/a.png");
        assertEquals("http://localhost:8090/images/a.png", shadow.getLastLoadedUrl());
        // The page history the browser engine keeps.
        shadow.pushEntryToHistory("http://localhost:8090/health");
        // With two entries in the history, back and forward have somewhere to go; each toolbar
        // button must call its WebView method exactly once.
        shadow.pushEntryToHistory("http://localhost:8090/images/a.png");
        web.findViewById(R.id.webToolbarBack).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        web.findViewById(R.id.webToolbarForward).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        web.findViewById(R.id.webToolbarReload).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        web.findViewById(R.id.webToolbarShare).performClick();
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the last URL loaded, which is the in-page link and not the starting
        // page; it arrives wrapped in a chooser's EXTRA_INTENT.
        assertEquals("http://localhost:8090/images/a.png", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
