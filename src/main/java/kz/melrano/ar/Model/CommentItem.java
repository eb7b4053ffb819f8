/*
 * Realm model for one comment, keyed by commentID and tied to its news item only through the
 * newsID number.
 */
package kz.melrano.ar.Model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A comment on a news item, as stored in Realm. created_at is in seconds.
 */
public class CommentItem extends RealmObject {
    /**
     * Saving through copyToRealmOrUpdate replaces a stored comment with the same commentID; this
     * class has a setter for the id but no getter.
     */
    @PrimaryKey
    private int commentID;
    private int newsID;
    private String author;
    private String content;
    private String userID;
    private long created_at;

    public int getNewsID() {
        return newsID;
    }

    public void setNewsID(int newsID) {
        this.newsID = newsID;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Multiply by 1000 before passing this to getCommentDateString, which expects milliseconds.
     */
    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}
