/*
 * Runs Robolectric tests on ContentManager's parse and update methods, using both fetched and
 * hand-written JSON. setUp registers the test on the app bus, so every update posts an
 * OnContentUpdatedEvent into updated, and every ApiRequestManager fetch posts an OnResponseEvent
 * into response. fetch polls until response is set. assertUpdated checks the status, content type
 * and tags of the last event and then clears it, so a later check cannot pass on a stale event.
 */
package kz.melrano.ar;

import com.parse.ParseTestReset;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmList;
import kz.melrano.ar.Helpers.OnContentUpdatedEvent;
import kz.melrano.ar.Helpers.OnResponseEvent;
import kz.melrano.ar.Managers.ApiRequestManager;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Model.CommentItem;
import kz.melrano.ar.Model.Markers;
import kz.melrano.ar.Model.Meta;
import kz.melrano.ar.Model.NewsCategoryItem;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.Model.Questions;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static kz.melrano.ar.Managers.ContentManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {
    /**
     * The receiver tags passed to every call; each event must carry back the same set.
     */
    private static final Set<String> TAGS = Collections.singleton("test");
    /**
     * An answer whose meta has error true, code 400 and a message, with empty results.
     */
    private static final String ERROR = "{\"meta\":{\"error\":true,\"code\":400,\"message\":\"Ошибка\"},\"results\":{}}";
    private OnContentUpdatedEvent updated;
    private OnResponseEvent response;
    /**
     * Realm used for the assertions, opened when the test instance is created.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @Before
    public void setUp() {
        AppConfigurator.getInstance().getBus().register(this);
    }

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    @Subscribe
    public void onUpdated(OnContentUpdatedEvent event) {
        updated = event;
    }

    @Subscribe
    public void onResponse(OnResponseEvent event) {
        response = event;
    }

    /** An answer of the API server, fetched as the screens fetch it. */
    private String fetch(int urlId, String params) throws Exception {
        // Cleared first so that waitUntil sees only this request's answer.
        response = null;
        ApiRequestManager.syncData(AppConfigurator.getInstance().getString(urlId), TAGS, new JSONObject(params), 0);
        TestSupport.waitUntil(() -> response != null);
        // Only a successful fetch returns, handing back the raw JSON body that the update methods
        // take.
        assertTrue(response.getStatus());
        return response.getRequestResponse();
    }

    private void assertUpdated(boolean success, int type) {
        assertEquals(success, updated.getStatus());
        assertEquals(type, updated.getContentType());
        assertEquals(TAGS, updated.getReceiverTAG());
        updated = null;
    }

    private static String news(String items) {
        return "{\"meta\":{\"error\":false},\"results\":{\"news\":[" + items + "]}}";
    }

    @Test
    public void newsPagesAreRewrittenOrAppendedAndTopNewsIsFeatured() throws Exception {
        String page1 = fetch(R.string.news_url, "{\"page\":1,\"per_page\":10}");
        String page2 = fetch(R.string.news_url, "{\"page\":2,\"per_page\":10}");
        // Rewriting with page 2 leaves 4 rows; appending page 1 then adds 10, for 14.
        updateNews(REWRITE_MODE, page2, TAGS);
        assertUpdated(true, NEWS_UPDATE);
        assertEquals(4, realm.where(NewsItem.class).findAll().size());
        updateNews(APPEND_MODE, page1, TAGS);
        assertUpdated(true, NEWS_UPDATE);
        assertEquals(14, realm.where(NewsItem.class).findAll().size());
        // Top news adds item 100 and marks it featured.
        updateTopNews(APPEND_MODE, news("{\"id\":100,\"title\":\"Главное\",\"news_date\":1}"), TAGS);
        assertUpdated(true, TOP_NEWS_UPDATE);
        assertTrue(realm.where(NewsItem.class).equalTo("newsID", 100).findFirst().isFeatured());

        // Item 10 comes from page 1 and is not featured. Its comment count matches its comment
        // list, and its comments carry newsID 10.
        NewsItem item = realm.where(NewsItem.class).equalTo("newsID", 10).findFirst();
        assertEquals("Акции", item.realmGet$categoryTitle());
        assertEquals(item.getComments().size(), item.getComments_count());
        assertEquals(10, item.getComments().get(0).getNewsID());
        assertFalse(item.isFeatured());

        // Rewrite empties news, comments and categories first.
        realm.beginTransaction();
        // A blank category is stored so the rewrite below can be seen clearing categories.
        realm.copyToRealmOrUpdate(new NewsCategoryItem());
        realm.commitTransaction();
        updateNews(REWRITE_MODE, page2, TAGS);
        assertEquals(4, realm.where(NewsItem.class).findAll().size());
        assertEquals(0, realm.where(NewsCategoryItem.class).findAll().size());
        assertTrue(realm.where(CommentItem.class).equalTo("newsID", 10).findAll().isEmpty());

        // parse* only parse: one fetch time for the batch, nothing stored.
        RealmList<NewsItem> parsed = parseNews(page1);
        assertEquals(10, parsed.size());
        assertTrue(parsed.get(0).realmGet$updated_at() > 0 && parsed.get(0).realmGet$updated_at() == parsed.get(9).realmGet$updated_at());
        assertTrue(parseTopNews(page1).get(0).isFeatured());
        // The count is still 4, so parsing stored nothing.
        assertEquals(4, realm.where(NewsItem.class).findAll().size());
    }

    @Test
    public void questionsMarkersAndCategoriesAreStoredWithLastUpdate() throws Exception {
        // The fetched questions replace any stored ones, leaving 8 rows.
        updateQuestions(REWRITE_MODE, fetch(R.string.questions_url, "{}"), TAGS);
        assertUpdated(true, QUESTIONS_UPDATE);
        assertEquals(8, realm.where(Questions.class).findAll().size());
        // Given the class or given the results, getContentLastUpdate returns the same value.
        assertEquals(1714723200L, getContentLastUpdate(Questions.class, realm));
        assertEquals(1714723200L, getContentLastUpdate(realm.where(Questions.class).findAll()));

        updateMarkers(REWRITE_MODE, fetchPoi(), TAGS);
        assertUpdated(true, MARKERS_UPDATE);
        assertEquals(8, realm.where(Markers.class).findAll().size());
        // Latitude is stored as a string, exactly as received.
        assertEquals("43.2404", realm.where(Markers.class).equalTo("markerId", 1).findFirst().getLatitude());

        // No rows, or no updated_at field: 0.
        assertEquals(0, getContentLastUpdate(NewsItem.class, realm));
        assertEquals(0, getContentLastUpdate(CommentItem.class, realm));

        // The duplicate id 3 and the item without an id end as two rows: id 0 titled with the
        // all-categories resource string, and id 3 keeping its first title.
        updateNewsCategories(REWRITE_MODE, new JSONObject("{\"results\":{\"news_categories\":["
                + "{\"id\":3,\"title\":\"Технологии\"},{\"id\":3,\"title\":\"Повтор\"},{\"title\":\"без id\"}]}}"), TAGS);
        assertUpdated(true, NEWS_CATEGORIES_UPDATE);
        assertEquals(AppConfigurator.getInstance().getString(R.string.news_filter_category_all),
                ReflectionHelpers.getField(realm.where(NewsCategoryItem.class).equalTo("categoryID", 0).findFirst(), "title"));
        assertEquals("Технологии", ReflectionHelpers.getField(realm.where(NewsCategoryItem.class).equalTo("categoryID", 3).findFirst(), "title"));
        assertEquals(2, realm.where(NewsCategoryItem.class).findAll().size());
        // A response without categories fails and leaves the stored ones.
        updateNewsCategories(REWRITE_MODE, new JSONObject("{\"results\":{}}"), TAGS);
        assertUpdated(false, NEWS_CATEGORIES_UPDATE);
        assertEquals(2, realm.where(NewsCategoryItem.class).findAll().size());
    }

    /**
     * Works like fetch, but posts to the base URL plus "poi" and does not assert the status.
     */
    private String fetchPoi() throws Exception {
        response = null;
        ApiRequestManager.syncData(AppConfigurator.getInstance().getString(R.string.api_base_url) + "poi", TAGS,
                new JSONObject("{\"latitude\":43.24,\"longitude\":76.94}"), 0);
        TestSupport.waitUntil(() -> response != null);
        return response.getRequestResponse();
    }

    @Test
    public void parsingRulesAndErrorMetasGiveFailureEvents() {
        // user_liked and allow_comments mean yes only as 1; comments take the item's id.
        RealmList<NewsItem> parsed = parseNews(news("{\"id\":7,\"user_liked\":2,\"allow_comments\":1,\"category\":{},"
                + "\"comments\":[{\"id\":5,\"content\":\"да\"}]},null"));
        // The null entry is skipped, leaving one item.
        assertEquals(1, parsed.size());
        // user_liked is 2, not 1, so the item counts as not liked.
        assertFalse(parsed.get(0).isLiked());
        assertTrue(parsed.get(0).isAllowComments());
        // An empty category object gives categoryID 0.
        assertEquals(0, parsed.get(0).realmGet$categoryID());
        // The comment had no newsID of its own and takes 7 from its item.
        assertEquals(7, parsed.get(0).getComments().get(0).getNewsID());
        // Both an empty news array and an error meta give null rather than an empty list.
        assertNull(parseNews(news("")));
        assertNull(parseNews(ERROR));

        // Each failing update posts a failure event carrying its own content type.
        updateNews(APPEND_MODE, ERROR, TAGS);
        assertUpdated(false, NEWS_UPDATE);
        // One bad item (a plain-text category) fails the whole answer.
        updateTopNews(APPEND_MODE, news("{\"id\":1,\"category\":\"Новости\"}"), TAGS);
        assertUpdated(false, TOP_NEWS_UPDATE);
        updateQuestions(APPEND_MODE, ERROR, TAGS);
        assertUpdated(false, QUESTIONS_UPDATE);
        updateMarkers(APPEND_MODE, "not json", TAGS);
        assertUpdated(false, MARKERS_UPDATE);
        // None of the failed updates stored any news.
        assertEquals(0, realm.where(NewsItem.class).findAll().size());

        Meta meta = parseResponseMeta(ERROR);
        assertTrue(meta.getError().hasError());
        assertEquals("Ошибка", meta.getError().getError_detail());
        // A meta without error fields gives a null error. A missing meta, or null input, gives a
        // null meta.
        assertNull(parseResponseMeta("{\"meta\":{}}").getError());
        assertNull(parseResponseMeta("{\"results\":{}}"));
        assertNull(parseResponseMeta(null));
    }
}
