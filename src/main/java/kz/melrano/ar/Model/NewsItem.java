/*
 * Realm model for one news item, keyed by newsID, holding its text, images, category details, like
 * state, comment settings and dates, plus its list of comments. Each public getter and setter
 * hands off to a realmGet$ or realmSet$ method of NewsItemRealmProxyInterface, and only those
 * touch the fields. On an object Realm manages, Realm's proxy subclass overrides those methods to
 * read and write the database, so going through them keeps reads correct. On an unmanaged object
 * they simply read and write the fields.
 */
package kz.melrano.ar.Model;

import io.realm.NewsItemRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A news item as stored in Realm. Field names are the ones the queries use (newsID, featured,
 * news_date, updated_at).
 */
public class NewsItem extends RealmObject implements NewsItemRealmProxyInterface {
    /**
     * Saving through copyToRealmOrUpdate overwrites the stored item with the same newsID as a
     * whole, comments list included.
     */
    @PrimaryKey
    private int newsID;
    private String subtitle;
    private String title;
    /**
     * categoryID and the three category fields after it are copies held on the item; nothing here
     * links them to a NewsCategoryItem, so they change only when set.
     */
    private int categoryID;
    private String categoryTitle;
    private String categoryDescription;
    private String categoryColor;
    /**
     * The public accessors use camel-case names, while the fields, which queries refer to, keep
     * their underscores.
     */
    private String banner_image_phone_url;
    private String banner_image_tablet_url;
    private String thumb_url;
    /**
     * likes is a count and liked is a separate flag; setting one does not change the other.
     */
    private int likes;
    private boolean liked;
    private String content;
    private String tags;
    private long news_date;
    private String website;
    private boolean allow_comments;
    private boolean featured;
    private String copyright;
    private long updated_at;
    /**
     * comments and comments_count are independent: the count is stored exactly as given and is not
     * derived from the list's size.
     */
    private RealmList<CommentItem> comments;
    private int comments_count;

    public int getNewsID() {
        return realmGet$newsID();
    }

    public void setNewsID(int value) {
        realmSet$newsID(value);
    }

    public String getSubtitle() {
        return realmGet$subtitle();
    }

    public void setSubtitle(String value) {
        realmSet$subtitle(value);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String value) {
        realmSet$title(value);
    }

    public void setCategoryID(int value) {
        realmSet$categoryID(value);
    }

    public void setCategoryTitle(String value) {
        realmSet$categoryTitle(value);
    }

    public void setCategoryDescription(String value) {
        realmSet$categoryDescription(value);
    }

    public void setCategoryColor(String value) {
        realmSet$categoryColor(value);
    }

    public String getBannerImagePhoneUrl() {
        return realmGet$banner_image_phone_url();
    }

    public void setBannerImagePhoneUrl(String value) {
        realmSet$banner_image_phone_url(value);
    }

    public String getBannerImageTabletUrl() {
        return realmGet$banner_image_tablet_url();
    }

    public void setBannerImageTabletUrl(String value) {
        realmSet$banner_image_tablet_url(value);
    }

    public String getThumb_url() {
        return realmGet$thumb_url();
    }

    public void setThumb_url(String value) {
        realmSet$thumb_url(value);
    }

    public int getLikes() {
        return realmGet$likes();
    }

    public void setLikes(int value) {
        realmSet$likes(value);
    }

    public boolean isLiked() {
        return realmGet$liked();
    }

    public void setLiked(boolean value) {
        realmSet$liked(value);
    }

    public String getContent() {
        return realmGet$content();
    }

    public void setContent(String value) {
        realmSet$content(value);
    }

    public void setTags(String value) {
        realmSet$tags(value);
    }

    public long getNews_date() {
        return realmGet$news_date();
    }

    public void setNews_date(long value) {
        realmSet$news_date(value);
    }

    public void setWebsite(String value) {
        realmSet$website(value);
    }

    public boolean isAllowComments() {
        return realmGet$allow_comments();
    }

    public void setAllowComments(boolean value) {
        realmSet$allow_comments(value);
    }

    public boolean isFeatured() {
        return realmGet$featured();
    }

    public void setFeatured(boolean value) {
        realmSet$featured(value);
    }

    public void setCopyright(String value) {
        realmSet$copyright(value);
    }

    public void setUpdated_at(long value) {
        realmSet$updated_at(value);
    }

    /**
     * On an unmanaged item this is the field itself, which stays null until setComments is called.
     */
    public RealmList<CommentItem> getComments() {
        return realmGet$comments();
    }

    /**
     * Replaces the whole list; new items are not merged with the existing ones.
     */
    public void setComments(RealmList<CommentItem> value) {
        realmSet$comments(value);
    }

    public int getComments_count() {
        return realmGet$comments_count();
    }

    /**
     * Changing the list does not update this value; set both when comments are added or removed.
     */
    public void setComments_count(int value) {
        realmSet$comments_count(value);
    }

    /**
     * Each interface accessor from here on reads or writes exactly one field with no checks, and
     * every public accessor above goes through one of them.
     */
    @Override
    public int realmGet$newsID() {
        return newsID;
    }

    @Override
    public void realmSet$newsID(int value) {
        this.newsID = value;
    }

    @Override
    public String realmGet$subtitle() {
        return subtitle;
    }

    @Override
    public void realmSet$subtitle(String value) {
        this.subtitle = value;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String value) {
        this.title = value;
    }

    @Override
    public int realmGet$categoryID() {
        return categoryID;
    }

    @Override
    public void realmSet$categoryID(int value) {
        this.categoryID = value;
    }

    @Override
    public String realmGet$categoryTitle() {
        return categoryTitle;
    }

    @Override
    public void realmSet$categoryTitle(String value) {
        this.categoryTitle = value;
    }

    @Override
    public String realmGet$categoryDescription() {
        return categoryDescription;
    }

    @Override
    public void realmSet$categoryDescription(String value) {
        this.categoryDescription = value;
    }

    @Override
    public String realmGet$categoryColor() {
        return categoryColor;
    }

    @Override
    public void realmSet$categoryColor(String value) {
        this.categoryColor = value;
    }

    @Override
    public String realmGet$banner_image_phone_url() {
        return banner_image_phone_url;
    }

    @Override
    public void realmSet$banner_image_phone_url(String value) {
        this.banner_image_phone_url = value;
    }

    @Override
    public String realmGet$banner_image_tablet_url() {
        return banner_image_tablet_url;
    }

    @Override
    public void realmSet$banner_image_tablet_url(String value) {
        this.banner_image_tablet_url = value;
    }

    @Override
    public String realmGet$thumb_url() {
        return thumb_url;
    }

    @Override
    public void realmSet$thumb_url(String value) {
        this.thumb_url = value;
    }

    @Override
    public int realmGet$likes() {
        return likes;
    }

    @Override
    public void realmSet$likes(int value) {
        this.likes = value;
    }

    @Override
    public boolean realmGet$liked() {
        return liked;
    }

    @Override
    public void realmSet$liked(boolean value) {
        this.liked = value;
    }

    @Override
    public String realmGet$content() {
        return content;
    }

    @Override
    public void realmSet$content(String value) {
        this.content = value;
    }

    @Override
    public String realmGet$tags() {
        return tags;
    }

    @Override
    public void realmSet$tags(String value) {
        this.tags = value;
    }

    /**
     * No unit conversion happens here; news_date is returned exactly as stored.
     */
    @Override
    public long realmGet$news_date() {
        return news_date;
    }

    @Override
    public void realmSet$news_date(long value) {
        this.news_date = value;
    }

    @Override
    public String realmGet$website() {
        return website;
    }

    @Override
    public void realmSet$website(String value) {
        this.website = value;
    }

    @Override
    public boolean realmGet$allow_comments() {
        return allow_comments;
    }

    @Override
    public void realmSet$allow_comments(boolean value) {
        this.allow_comments = value;
    }

    @Override
    public boolean realmGet$featured() {
        return featured;
    }

    @Override
    public void realmSet$featured(boolean value) {
        this.featured = value;
    }

    @Override
    public String realmGet$copyright() {
        return copyright;
    }

    @Override
    public void realmSet$copyright(String value) {
        this.copyright = value;
    }

    @Override
    public long realmGet$updated_at() {
        return updated_at;
    }

    @Override
    public void realmSet$updated_at(long value) {
        this.updated_at = value;
    }

    /**
     * Returns the list reference itself, not a copy, so changes made through it show up on the
     * item.
     */
    @Override
    public RealmList<CommentItem> realmGet$comments() {
        return comments;
    }

    /**
     * Storing the reference means the item shares the caller's list rather than holding a copy.
     */
    @Override
    public void realmSet$comments(RealmList<CommentItem> value) {
        this.comments = value;
    }

    @Override
    public int realmGet$comments_count() {
        return comments_count;
    }

    /**
     * Any value is accepted, including a negative one; nothing compares it with the comments list.
     */
    @Override
    public void realmSet$comments_count(int value) {
        this.comments_count = value;
    }
}
