/*
 * Declares paired realmGet$ and realmSet$ accessors for each stored field of a news item. The
 * fields cover ids, text, category details, image addresses, like state, two long timestamps,
 * display flags and a list of comments. Each getter returns the same type its matching setter
 * takes, so an implementing class exposes every field through exactly one get/set pair.
 */
package io.realm;

import kz.melrano.ar.Model.CommentItem;

public interface NewsItemRealmProxyInterface {
    public int realmGet$newsID();
    public void realmSet$newsID(int value);
    public String realmGet$subtitle();
    public void realmSet$subtitle(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public int realmGet$categoryID();
    public void realmSet$categoryID(int value);
    public String realmGet$categoryTitle();
    public void realmSet$categoryTitle(String value);
    public String realmGet$categoryDescription();
    public void realmSet$categoryDescription(String value);
    public String realmGet$categoryColor();
    public void realmSet$categoryColor(String value);
    public String realmGet$banner_image_phone_url();
    public void realmSet$banner_image_phone_url(String value);
    public String realmGet$banner_image_tablet_url();
    public void realmSet$banner_image_tablet_url(String value);
    public String realmGet$thumb_url();
    public void realmSet$thumb_url(String value);
    public int realmGet$likes();
    public void realmSet$likes(int value);
    /**
     * liked is a boolean kept apart from the int likes count, and nothing in this interface keeps
     * the two consistent.
     */
    public boolean realmGet$liked();
    public void realmSet$liked(boolean value);
    public String realmGet$content();
    public void realmSet$content(String value);
    public String realmGet$tags();
    public void realmSet$tags(String value);
    public long realmGet$news_date();
    public void realmSet$news_date(long value);
    public String realmGet$website();
    public void realmSet$website(String value);
    public boolean realmGet$allow_comments();
    public void realmSet$allow_comments(boolean value);
    public boolean realmGet$featured();
    public void realmSet$featured(boolean value);
    public String realmGet$copyright();
    public void realmSet$copyright(String value);
    public long realmGet$updated_at();
    public void realmSet$updated_at(long value);
    /**
     * Comments are held as a RealmList of CommentItem objects, so this field links to other stored
     * objects rather than holding copies. comments_count is a separate int, and nothing here ties
     * it to the list's size.
     */
    public RealmList<CommentItem> realmGet$comments();
    public void realmSet$comments(RealmList<CommentItem> value);
    public int realmGet$comments_count();
    public void realmSet$comments_count(int value);
}
