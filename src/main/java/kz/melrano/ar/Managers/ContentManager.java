/*
 * Turns server JSON responses into Realm model objects for news, top news, news categories,
 * questions and map markers, stores them, and reports each outcome on the application bus as an
 * OnContentUpdatedEvent. Each update method parses the response with a matching private parser. It
 * then opens a Realm from RealmManager, clears old rows when asked to, saves the new rows and
 * closes the Realm in a finally block. Callers pass an operation mode and a receiver tag set, and
 * every posted event carries that tag set. parseNews, parseTopNews and parseResponseMeta only
 * parse and return objects without touching the database, while getContentLastUpdate reads the
 * newest updated_at value back out.
 */
package kz.melrano.ar.Managers;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kz.melrano.ar.Helpers.OnContentUpdatedEvent;
import kz.melrano.ar.Model.CommentItem;
import kz.melrano.ar.Model.ErrorItem;
import kz.melrano.ar.Model.Markers;
import kz.melrano.ar.Model.Meta;
import kz.melrano.ar.Model.NewsCategoryItem;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.Model.Questions;
import kz.melrano.ar.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no instance state; the synchronized static methods
 * share the class lock, so no two of them run at the same time.
 */
public class ContentManager {

    /**
     * Event codes placed in OnContentUpdatedEvent so subscribers know which content kind a success
     * or failure refers to; for news the featured flag picks 112 for top news and 111 otherwise.
     */
    public static final int NEWS_UPDATE = 111;
    public static final int TOP_NEWS_UPDATE = 112;
    public static final int NEWS_CATEGORIES_UPDATE = 114;
    public static final int BEACONS_UPDATE = 119;
    public static final int RULES_UPDATE = 120;
    public static final int CITIES_UPDATE = 121;
    public static final int QUESTIONS_UPDATE = 122;
    public static final int MARKERS_UPDATE = 123;

    /*
     * Operations mode
     * DB get cleaned for REWRITE_MODE operation
     */
    public static final int REWRITE_MODE = 0;
    /**
     * No code compares against this value: any mode other than REWRITE_MODE skips the deletion
     * step and only adds the parsed rows.
     */
    public static final int APPEND_MODE = 1;

    /**
     * Tag for the single debug log, written when the markers response reports an error.
     */
    private static String MyTag = "MyTag";

    private static String TAG = ContentManager.class.getSimpleName();

    /**
     * Returns the parsed items with the featured flag set, without storing them; null means the
     * response could not be used.
     */
    public static RealmList<NewsItem> parseTopNews(String response) {
        return parseNews(response, true);
    }

    public static RealmList<NewsItem> parseNews(String response) {
        return parseNews(response, false);
    }

    /**
     * Returns null for unparsable JSON, a missing or null meta, an error flag of true, a missing
     * results or news key, an empty news array, or any exception while parsing an item, because
     * the catch below swallows it.
     */
    private static RealmList<NewsItem> parseNews(String response, boolean featuredOnly) {
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response);

            // The check lets the response through when error is absent, null or false; a value
            // that is neither a boolean nor a true/false string makes getBoolean throw, which ends
            // in the null return.
            if (!jsonResponse.isNull("meta")) {
                JSONObject meta = jsonResponse.getJSONObject("meta");
                // check error
                if (meta.isNull("error") || !meta.getBoolean("error")) {
                    // get basic data
                    JSONObject entities = jsonResponse.getJSONObject("results");
                    JSONArray newsJsonArray = entities.getJSONArray("news");
                    if (newsJsonArray.length() > 0) {
                        RealmList<NewsItem> newsItems = new RealmList<>();
                        // One timestamp is taken before the loop, so every item parsed from this
                        // response gets the same update time.
                        long updateTimestamp = System.currentTimeMillis();
                        for (int i = 0; i < newsJsonArray.length(); i++) {
                            // Null array entries are skipped instead of failing the whole
                            // response.
                            if (!newsJsonArray.isNull(i)) {
                                NewsItem newsObject = parseNewsItem(newsJsonArray.getJSONObject(i), featuredOnly);
                                if (newsObject != null) {
                                    newsObject.setUpdated_at(updateTimestamp);
                                    newsItems.add(newsObject);
                                }
                            }
                        }
                        return newsItems;
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Parses, stores and reports featured news; the caller learns the outcome only from a
     * TOP_NEWS_UPDATE event, since nothing is returned.
     */
    public static synchronized void updateTopNews(int operationMode, String response, Set<String> receiverTAG) {
        updateNews(operationMode, response, true, receiverTAG);
    }

    public static synchronized void updateNews(int operationMode, String response, Set<String> receiverTAG) {
        updateNews(operationMode, response, false, receiverTAG);
    }


    /**
     * Методы для Вопросов и Ответов и Точек обслуживания
     */
    public static synchronized void updateQuestions(int operationMode, String response, Set<String> receiverTAG) {
        // Unlike parseNews, an empty questions array is not a failure: the empty list still
        // reaches the store step, which posts success and, in REWRITE_MODE, clears the stored
        // questions first.
        JSONObject jsonResponse;

        try {
            jsonResponse = new JSONObject(response);

            // When meta is missing or null, neither branch runs and no QUESTIONS_UPDATE event is
            // posted for this response.
            if (!jsonResponse.isNull("meta")) {

                JSONObject meta = jsonResponse.getJSONObject("meta");
                // check error
                if (meta.isNull("error") || !meta.getBoolean("error")) {
                    // get basic data
                    JSONObject entities = jsonResponse.getJSONObject("results");
                    JSONArray questionsJsonArray = entities.getJSONArray("questions");
                    RealmList<Questions> parsedQuestionsItems = new RealmList<>();
                    for (int i = 0; i < questionsJsonArray.length(); i++) {
                        if (!questionsJsonArray.isNull(i)) {
                            Questions qa = parseQuestions(questionsJsonArray.getJSONObject(i));
                            if (qa != null) {
                                parsedQuestionsItems.add(qa);
                            }
                        }
                    }
                    updateQuestions(operationMode, parsedQuestionsItems, receiverTAG);
                } else {
                    // An error flag in meta and a thrown exception both end in the same failure
                    // event, so listeners cannot tell the two apart.
                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, QUESTIONS_UPDATE, receiverTAG));
                }
            }
        } catch (Exception e) {
            AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, QUESTIONS_UPDATE, receiverTAG));
        }
    }

    /**
     * Follows the same flow as updateQuestions, but reads the poi array into Markers and reports
     * MARKERS_UPDATE; a response without meta again posts nothing.
     */
    public static synchronized void updateMarkers(int operationMode, String response, Set<String> receiverTAG) {
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response);

            if (!jsonResponse.isNull("meta")) {

                JSONObject meta = jsonResponse.getJSONObject("meta");
                // check error
                if (meta.isNull("error") || !meta.getBoolean("error")) {
                    // get basic data
                    JSONObject entities = jsonResponse.getJSONObject("results");

                    // Markers come from the results key poi; if that key is missing, getJSONArray
                    // throws and the catch reports failure.
                    JSONArray markersJsonArray = entities.getJSONArray("poi");
                    RealmList<Markers> parsedMarkersItems = new RealmList<>();

                    for (int i = 0; i < markersJsonArray.length(); i++) {
                        if (!markersJsonArray.isNull(i)) {
                            Markers ma= parseMarkers(markersJsonArray.getJSONObject(i));
                            if (ma != null) {
                                parsedMarkersItems.add(ma);
                            }
                        }
                    }

                    updateMarkers(operationMode, parsedMarkersItems, receiverTAG);
                } else {
                    Log.d(MyTag, "poi failes");
                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, MARKERS_UPDATE, receiverTAG));
                }
            }
        } catch (Exception e) {
            AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, MARKERS_UPDATE, receiverTAG));
        }
    }


    /**
     * Unlike parseNews, an empty news array here still counts as success and reaches the store
     * step. Only a parse exception or an error flag posts failure.
     */
    private static void updateNews(int operationMode, String response, boolean featuredOnly, Set<String> receiverTAG) {
        JSONObject jsonResponse;

        try {
            jsonResponse = new JSONObject(response);

            if (!jsonResponse.isNull("meta")) {

                JSONObject meta = jsonResponse.getJSONObject("meta");
                // check error
                if (meta.isNull("error") || !meta.getBoolean("error")) {
                    // get basic data
                    JSONObject entities = jsonResponse.getJSONObject("results");
                    JSONArray newsJsonArray = entities.getJSONArray("news");
                    RealmList<NewsItem> parsedNewsItems = new RealmList<>();
                    for (int i = 0; i < newsJsonArray.length(); i++) {
                        if (!newsJsonArray.isNull(i)) {
                            NewsItem newsObject = parseNewsItem(newsJsonArray.getJSONObject(i), featuredOnly);
                            if (newsObject != null) {
                                parsedNewsItems.add(newsObject);
                            }
                        }
                    }
                    updateNews(operationMode, parsedNewsItems, featuredOnly, receiverTAG);
                } else {
                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, featuredOnly ? TOP_NEWS_UPDATE : NEWS_UPDATE, receiverTAG));
                }
            }
        } catch (Exception e) {
            AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, featuredOnly ? TOP_NEWS_UPDATE : NEWS_UPDATE, receiverTAG));

        }
    }

    /**
     * Store step for news. Success is posted only when a Realm was obtained, the list is non-null
     * and nothing threw; each of the other paths posts a failure event instead.
     */
    private static void updateNews(int operationMode, RealmList<NewsItem> newsItems, boolean featuredOnly, Set<String> receiverTAG) {
        Realm newsManagerRealm = null;

        try {
            newsManagerRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
            if (newsManagerRealm != null) {
                if (newsItems != null) {

                    // A rewrite clears comments, news categories and news together, so it also
                    // wipes categories saved by updateNewsCategories. This deletion commits in its
                    // own transaction before the store runs.
                    if (operationMode == REWRITE_MODE) {
                        newsManagerRealm.beginTransaction();
                        newsManagerRealm.where(CommentItem.class).findAll().deleteAllFromRealm();
                        newsManagerRealm.where(NewsCategoryItem.class).findAll().deleteAllFromRealm();
                        newsManagerRealm.where(NewsItem.class).findAll().deleteAllFromRealm();
                        newsManagerRealm.commitTransaction();
                    }

                    // With an empty list in REWRITE_MODE the tables stay empty and success is
                    // still posted; for example, a response with news: [] clears all stored news.
                    if (!newsItems.isEmpty()) {
                        RealmManager.storeObjectsIntoRealm(newsItems, newsManagerRealm);
                    }

                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(true, featuredOnly ? TOP_NEWS_UPDATE : NEWS_UPDATE, receiverTAG));

                } else {
                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, featuredOnly ? TOP_NEWS_UPDATE : NEWS_UPDATE, receiverTAG));
                }
            } else {
                AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, featuredOnly ? TOP_NEWS_UPDATE : NEWS_UPDATE, receiverTAG));
            }

        } catch (Exception e) {
            AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, featuredOnly ? TOP_NEWS_UPDATE : NEWS_UPDATE, receiverTAG));
        } finally {
            // Closing in finally releases this Realm instance on every path, including after an
            // exception.
            if (newsManagerRealm != null)
                newsManagerRealm.close();
        }
    }

    private static void updateQuestions(int operationMode, RealmList<Questions> questions, Set<String> receiverTAG) {
        Realm questionsManagerRealm = null;

        try {
            questionsManagerRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
            if (questionsManagerRealm != null) {
                if (questions != null) {

                    // Only Questions rows are cleared here; other tables keep their data.
                    if (operationMode == REWRITE_MODE) {
                        questionsManagerRealm.beginTransaction();
                        questionsManagerRealm.where(Questions.class).findAll().deleteAllFromRealm();
                        questionsManagerRealm.commitTransaction();
                    }

                    if (!questions.isEmpty()) {
                        RealmManager.storeObjectsIntoRealm(questions, questionsManagerRealm);
                    }

                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(true, QUESTIONS_UPDATE, receiverTAG));

                } else {
                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, QUESTIONS_UPDATE, receiverTAG));
                }
            } else {
                AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, QUESTIONS_UPDATE, receiverTAG));
            }

        } catch (Exception e) {
            AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, QUESTIONS_UPDATE, receiverTAG));
        } finally {
            if (questionsManagerRealm != null)
                questionsManagerRealm.close();
        }
    }

    private static void updateMarkers(int operationMode, RealmList<Markers> markers, Set<String> receiverTAG) {
        Realm poiManagerRealm = null;

        try {
            poiManagerRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
            if (poiManagerRealm != null) {
                if (markers != null) {

                    // Only Markers rows are cleared; the store step below then adds the parsed
                    // markers, if any.
                    if (operationMode == REWRITE_MODE) {
                        poiManagerRealm.beginTransaction();
                        poiManagerRealm.where(Markers.class).findAll().deleteAllFromRealm();
                        poiManagerRealm.commitTransaction();
                    }

                    if (!markers.isEmpty()) {
                        RealmManager.storeObjectsIntoRealm(markers, poiManagerRealm);
                    }

                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(true, MARKERS_UPDATE, receiverTAG));

                } else {
                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, MARKERS_UPDATE, receiverTAG));
                }
            } else {
                AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, MARKERS_UPDATE, receiverTAG));
            }

        } catch (Exception e) {
            AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, MARKERS_UPDATE, receiverTAG));
        } finally {
            if (poiManagerRealm != null)
                poiManagerRealm.close();
        }
    }



    /**
     * Builds an unmanaged NewsItem field by field, copying a key only when it is present and
     * non-null, so absent keys leave the item's defaults. A JSONException from a value of the
     * wrong type propagates to the caller, whose catch turns it into failure for the whole
     * response.
     */
    private static NewsItem parseNewsItem(JSONObject newsElement, boolean featuredOnly) throws JSONException {
        NewsItem newsItem = new NewsItem();

        if (!newsElement.isNull("id"))
            newsItem.setNewsID(newsElement.getInt("id"));

        if (!newsElement.isNull("title"))
            newsItem.setTitle(newsElement.getString("title"));

        if (!newsElement.isNull("subtitle"))
            newsItem.setSubtitle(newsElement.getString("subtitle"));

        if (!newsElement.isNull("content"))
            newsItem.setContent(newsElement.getString("content"));

        // The single image_url value fills the thumbnail, the phone banner and the tablet banner
        // fields alike.
        if (!newsElement.isNull("image_url"))
            newsItem.setThumb_url(newsElement.getString("image_url"));

        if (!newsElement.isNull("image_url"))
            newsItem.setBannerImagePhoneUrl(newsElement.getString("image_url"));

        if (!newsElement.isNull("image_url"))
            newsItem.setBannerImageTabletUrl(newsElement.getString("image_url"));

        if (!newsElement.isNull("copyright"))
            newsItem.setCopyright(newsElement.getString("copyright"));

        if (!newsElement.isNull("website"))
            newsItem.setWebsite(newsElement.getString("website"));

        if (!newsElement.isNull("tags"))
            newsItem.setTags(newsElement.getString("tags"));

        if (!newsElement.isNull("news_date"))
            newsItem.setNews_date(newsElement.getLong("news_date"));

        if (!newsElement.isNull("likes_count"))
            newsItem.setLikes(newsElement.getInt("likes_count"));

        // user_liked is an integer flag: 1 means liked, and any other number means not liked.
        if (!newsElement.isNull("user_liked"))
            newsItem.setLiked(newsElement.getInt("user_liked") == 1);

        if (!newsElement.isNull("category")) {
            // Reading the category with getString and parsing it again accepts either a nested
            // object or the same object sent as a JSON-encoded string; an empty object {} sets no
            // category fields.
            JSONObject categoryJsonObject = new JSONObject(newsElement.getString("category"));
            if (categoryJsonObject.length() != 0) {
                if (!categoryJsonObject.isNull("id"))
                    newsItem.setCategoryID(categoryJsonObject.getInt("id"));

                if (!categoryJsonObject.isNull("name"))
                    newsItem.setCategoryTitle(categoryJsonObject.getString("name"));

                if (!categoryJsonObject.isNull("color"))
                    newsItem.setCategoryColor(categoryJsonObject.getString("color"));

                if (!categoryJsonObject.isNull("description"))
                    newsItem.setCategoryDescription(categoryJsonObject.getString("description"));
            }
        }

        // Same integer flag rule as user_liked: only 1 allows comments.
        if (!newsElement.isNull("allow_comments"))
            newsItem.setAllowComments(newsElement.getInt("allow_comments") == 1);

        if (!newsElement.isNull("comments_count"))
            newsItem.setComments_count(newsElement.getInt("comments_count"));


        if (!newsElement.isNull("comments")) {
            // Comments are parsed again from their string form in the same way. Entries here are
            // not null-checked, so a null comment makes getJSONObject throw and the whole response
            // fails.
            JSONArray commentsJsonArray = new JSONArray(newsElement.getString("comments"));
            RealmList<CommentItem> commentItemList = new RealmList<>();
            for (int i = 0; i < commentsJsonArray.length(); i++) {
                CommentItem commentItem = new CommentItem();
                JSONObject commentObject = commentsJsonArray.getJSONObject(i);

                if (!commentObject.isNull("id"))
                    commentItem.setCommentID(commentObject.getInt("id"));

                if (!commentObject.isNull("author"))
                    commentItem.setAuthor(commentObject.getString("author"));

                if (!commentObject.isNull("content"))
                    commentItem.setContent(commentObject.getString("content"));

                if (!commentObject.isNull("user_id"))
                    commentItem.setUserID(commentObject.getString("user_id"));

                if (!commentObject.isNull("created_at"))
                    commentItem.setCreated_at(commentObject.getLong("created_at"));

                // Each comment copies the news id read above, or the item's default when the news
                // had no id, which links it back to its news item.
                commentItem.setNewsID(newsItem.getNewsID());
                commentItemList.add(commentItem);
            }
            newsItem.setComments(commentItemList);
        }

        // The featured flag comes from which public method was called, not from the JSON.
        newsItem.setFeatured(featuredOnly);

        return newsItem;
    }

    /**
     * Same rule as parseNewsItem: only present, non-null keys are copied, and a wrong-typed value
     * throws to the caller.
     */
    private static Questions parseQuestions(JSONObject questionsJSONObject) throws JSONException {
        Questions questionsItem = new Questions();

        if (!questionsJSONObject.isNull("id"))
            questionsItem.setQuestionsId(questionsJSONObject.getInt("id"));

        if (!questionsJSONObject.isNull("title"))
            questionsItem.setTitle(questionsJSONObject.getString("title"));

        if (!questionsJSONObject.isNull("answer"))
            questionsItem.setAnswer(questionsJSONObject.getString("answer"));

        // Timestamps here are read with getInt, whereas comment timestamps use getLong.
        if (!questionsJSONObject.isNull("created_at"))
            questionsItem.setCreated_at(questionsJSONObject.getInt("created_at"));

        if (!questionsJSONObject.isNull("updated_at"))
            questionsItem.setUpdated_at(questionsJSONObject.getInt("updated_at"));

        if (!questionsJSONObject.isNull("order"))
            questionsItem.setOrder(questionsJSONObject.getInt("order"));

        if (!questionsJSONObject.isNull("status"))
            questionsItem.setStatus(questionsJSONObject.getInt("status"));

        return questionsItem;
    }

    /**
     * Coordinates are stored as strings, as getString returns them; no numeric parsing happens
     * here.
     */
    private static Markers parseMarkers(JSONObject markersJSONObject) throws JSONException {
        Markers markersItem = new Markers();

        if (!markersJSONObject.isNull("id"))
            markersItem.setMarkerId(markersJSONObject.getInt("id"));

        if (!markersJSONObject.isNull("title"))
            markersItem.setTitle(markersJSONObject.getString("title"));

        if (!markersJSONObject.isNull("longitude"))
            markersItem.setLongitude(markersJSONObject.getString("longitude"));

        if (!markersJSONObject.isNull("latitude"))
            markersItem.setLatitude(markersJSONObject.getString("latitude"));

        if (!markersJSONObject.isNull("address"))
            markersItem.setAddress(markersJSONObject.getString("address"));

        if (!markersJSONObject.isNull("mode"))
            markersItem.setMode(markersJSONObject.getString("mode"));

        // The type key is camel-case typeId, unlike the snake_case timestamp keys below.
        if (!markersJSONObject.isNull("typeId"))
            markersItem.setTypeId(markersJSONObject.getInt("typeId"));

        if (!markersJSONObject.isNull("created_at"))
            markersItem.setCreated_at(markersJSONObject.getInt("created_at"));

        if (!markersJSONObject.isNull("updated_at"))
            markersItem.setUpdated_at(markersJSONObject.getInt("updated_at"));
        return markersItem;
    }

    /**
     * Takes an already parsed JSONObject and ignores meta. It fails when no Realm is available,
     * when results or news_categories is missing or null, or on any exception.
     */
    public static void updateNewsCategories(int operationMode, JSONObject response, Set<String> receiverTAG) {
        Realm newsManagerRealm = null;

        try {
            newsManagerRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
            if (newsManagerRealm != null) {
                List<NewsCategoryItem> newsCategoryItems = parseNewsCategories(response);

                // parseNewsCategories adds the All entry before reading the array, so a non-null
                // list is never empty. An empty news_categories array therefore still stores just
                // that entry and posts success.
                if (newsCategoryItems != null && !newsCategoryItems.isEmpty()) {
                    if (operationMode == REWRITE_MODE) {
                        // In REWRITE_MODE the old category rows are removed through RealmManager,
                        // and only when some exist.
                        RealmResults<NewsCategoryItem> objectsFromDb = RealmManager.loadObjectsFromRealm(NewsCategoryItem.class, newsManagerRealm);
                        if (!objectsFromDb.isEmpty())
                            RealmManager.deleteMatchesFromRealm(objectsFromDb, newsManagerRealm);
                    }

                    RealmManager.storeObjectsIntoRealm(newsCategoryItems, newsManagerRealm);

                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(true, NEWS_CATEGORIES_UPDATE, receiverTAG));
                } else {
                    AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, NEWS_CATEGORIES_UPDATE, receiverTAG));
                }
            } else {
                AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, NEWS_CATEGORIES_UPDATE, receiverTAG));
            }
        } catch (Exception e) {
            AppConfigurator.getInstance().getBus().post(new OnContentUpdatedEvent(false, NEWS_CATEGORIES_UPDATE, receiverTAG));
        } finally {
            if (newsManagerRealm != null) {
                newsManagerRealm.close();
            }
        }
    }


    /**
     * Returns null when results or news_categories is missing or null. Otherwise the list starts
     * with an All entry with id 0 and a localized title, followed by the server categories in
     * array order; entries without an id are skipped. For example, categories with ids 3 and 5
     * give ids [0, 3, 5].
     */
    private static List<NewsCategoryItem> parseNewsCategories(JSONObject response) throws JSONException {
        if (!response.isNull("results")) {
            JSONObject results = response.getJSONObject("results");
            if (!results.isNull("news_categories")) {
                List<NewsCategoryItem> newsCategoryItems = new ArrayList<>();
                NewsCategoryItem defaultCategoryItem = new NewsCategoryItem();
                defaultCategoryItem.setCategoryID(0);
                defaultCategoryItem.setTitle(AppConfigurator.getInstance().getString(R.string.news_filter_category_all));
                newsCategoryItems.add(defaultCategoryItem);
                JSONArray jsonArray = results.getJSONArray("news_categories");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A null array entry makes getJSONObject throw, which aborts parsing and turns
                    // the whole update into a failure.
                    JSONObject categoryJsonObject = jsonArray.getJSONObject(i);
                    if (!categoryJsonObject.isNull("id")) {
                        NewsCategoryItem newsCategoryItem = new NewsCategoryItem();
                        newsCategoryItem.setCategoryID(categoryJsonObject.getInt("id"));

                        if (!categoryJsonObject.isNull("title"))
                            newsCategoryItem.setTitle(categoryJsonObject.getString("title"));

                        if (!categoryJsonObject.isNull("color"))
                            newsCategoryItem.setColor(categoryJsonObject.getString("color"));

                        if (!categoryJsonObject.isNull("description"))
                            newsCategoryItem.setDescription(categoryJsonObject.getString("description"));

                        if (!categoryJsonObject.isNull("display_order"))
                            newsCategoryItem.setDisplay_order(categoryJsonObject.getInt("display_order"));

                        // Duplicate detection relies on NewsCategoryItem's equals, so that method
                        // decides whether a repeated category is dropped.
                        if (!newsCategoryItems.contains(newsCategoryItem))
                            newsCategoryItems.add(newsCategoryItem);
                    }
                }
                return newsCategoryItems;
            }
        }
        return null;
    }

    /**
     * Returns the largest updated_at among all stored rows of the class. It returns 0 when there
     * are none or when reading fails in any way, because the exception is swallowed.
     */
    public static synchronized <T extends RealmObject> long getContentLastUpdate(Class<T> realmObjectClass, Realm realmAccess) {
        try {
            RealmResults<T> results = RealmManager.loadObjectsFromRealm(realmObjectClass, realmAccess);
            if (results != null && results.size() > 0) {
                return results.max("updated_at").longValue();
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Works like the overload above, but on results the caller already queried, so any filter the
     * caller applied limits the maximum.
     */
    public static synchronized <T extends RealmObject> long getContentLastUpdate(RealmResults<T> results) {
        try {
            if (results != null && results.size() > 0) {
                return results.max("updated_at").longValue();
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Parses only the meta block. It returns null for a null response, invalid JSON or a missing
     * meta; a meta without error yields a Meta whose error item is left unset. For example,
     * {"meta":{"error":true,"code":"E1"}} gives hasError true, code E1 and no detail.
     */
    public static synchronized Meta parseResponseMeta(String response) {
        JSONObject jsonResponse;
        if (response != null) {
            try {
                jsonResponse = new JSONObject(response);
                if (!jsonResponse.isNull("meta")) {
                    JSONObject metaObject = jsonResponse.getJSONObject("meta");
                    Meta meta = new Meta();
                    if (!metaObject.isNull("error")) {
                        ErrorItem errorItem = new ErrorItem();
                        // getBoolean throws when error is neither a boolean nor a true/false
                        // string, and the catch then returns null rather than a partly filled
                        // Meta.
                        errorItem.setHasError(metaObject.getBoolean("error"));
                        if (!metaObject.isNull("code"))
                            errorItem.setCode(metaObject.getString("code"));
                        if (!metaObject.isNull("message"))
                            errorItem.setError_detail(metaObject.getString("message"));
                        meta.setError(errorItem);
                    }

                    return meta;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }
}
