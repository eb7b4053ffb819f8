/*
 * Shows comments from a Realm result set as RecyclerView rows with no header or footer view, and
 * stores newly arrived comments into Realm. Each bound row gets an avatar loaded through
 * AppConfigurator.setCommentAvatar, an author name with a default fallback, the content, and a
 * relative time measured against the moment the adapter was built. updateComments builds a
 * CommentItem from two JSON objects, stores it, then in one transaction attaches the stored
 * comment to its news item and refreshes that item's comment count. The avatar map and the
 * reference time are shared by every bind of the same adapter.
 */
package kz.melrano.ar.Adapters;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.RequestManager;
import com.github.siyamed.shapeimageview.CircularImageView;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.WeakHashMap;

import kz.melrano.ar.Helpers.HFRealmRecyclerViewAdapter;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.RealmManager;
import kz.melrano.ar.Model.CommentItem;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.R;

import org.json.JSONObject;

public class CommentsAdapter extends HFRealmRecyclerViewAdapter<CommentItem> {

    /**
     * Captured once in the constructor, so every relative time label is measured from adapter
     * creation, not from the moment a row is bound.
     */
    private long currentTimeInMillis = 0;
    private RequestManager glide;
    /**
     * Handed to setCommentAvatar on every bind, so whatever it keeps is shared across rows; keys
     * are held weakly and entries may disappear once a key is no longer referenced.
     */
    private WeakHashMap<String, String> userAvatarsMap;

    public CommentsAdapter(RealmResults<CommentItem> realmResults, RequestManager glide) {
        super(realmResults, false, false);
        currentTimeInMillis = System.currentTimeMillis();
        userAvatarsMap = new WeakHashMap<>();
        this.glide = glide;
    }

    public CommentsAdapter(RequestManager glide) {
        // A null result set is allowed; onBindViewHolder reads rows only after isBodyDataValid
        // passes.
        this(null, glide);
    }

    @Override
    protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        // The supplied inflater is ignored; inflation uses the application object from
        // AppConfigurator as its context.
        View v = LayoutInflater
                .from(AppConfigurator.getInstance())
                .inflate(R.layout.comment_item, parent, false);
        return new CommentsViewHolder(v);
    }

    @Override
    protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentsViewHolder && isBodyDataValid()) {
            // Converts the adapter position into a body index. With a header present, adapter
            // position 3 becomes comment index 2.
            if (hasHeader()) {
                position--;
            }
            CommentItem commentItem = getBodyData().get(position);
            if (commentItem != null && commentItem.isValid()) {
                CommentsViewHolder commentsViewHolder = (CommentsViewHolder) holder;
                // The placeholder is set before the avatar load, so a recycled row never shows the
                // previous user's avatar while the new one loads.
                commentsViewHolder.commentItemAva.setImageResource(R.drawable.ic_avatar_white);
                AppConfigurator.setCommentAvatar(glide, commentsViewHolder.commentItemAvaProgress, commentsViewHolder.commentItemAva, commentItem.getUserID(), R.drawable.ic_avatar_white, userAvatarsMap);
                String author = commentItem.getAuthor();
                if (!TextUtils.isEmpty(author)) {
                    commentsViewHolder.commentItemAuthor.setText(author);
                } else {
                    commentsViewHolder.commentItemAuthor.setText(R.string.comments_default_author);
                }
                commentsViewHolder.commentItemContent.setText(commentItem.getContent());
                // created_at is in seconds. Multiplying by the long 1000L keeps the product from
                // overflowing int, so 1,500,000,000 s becomes 1,500,000,000,000 ms.
                commentsViewHolder.commentItemTime.setText(AppConfigurator.getCommentDateString(commentItem.getCreated_at() * 1000L, currentTimeInMillis));
                // Compares the body index with the total item count, and hides the divider under
                // the row that matches the last position.
                if (position == getItemCount() - 1) {
                    commentsViewHolder.commentsDivider.setVisibility(View.GONE);
                } else {
                    commentsViewHolder.commentsDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * row supplies the comment id and created_at, and data supplies the user, content, news and
     * author fields. A null row or a row without an id stores nothing. Any exception, including a
     * null data, is swallowed, so the comment is silently dropped.
     */
    public void updateComments(JSONObject row, JSONObject data) {
        Realm currentRealmAccess = null;
        if (row != null) {
            try {
                if (!row.isNull("id")) {
                    final CommentItem newCommentItem = new CommentItem();
                    final int commentId = row.getInt("id");
                    newCommentItem.setCommentID(commentId);
                    if (!row.isNull("created_at")) {
                        newCommentItem.setCreated_at(row.getLong("created_at"));
                    }
                    if (!data.isNull("user_id")) {
                        newCommentItem.setUserID(data.getString("user_id"));
                    }
                    if (!data.isNull("content")) {
                        newCommentItem.setContent(data.getString("content"));
                    }
                    if (!data.isNull("news_id")) {
                        newCommentItem.setNewsID(data.getInt("news_id"));
                    }
                    if (!data.isNull("author")) {
                        newCommentItem.setAuthor(data.getString("author"));
                    }
                    // The Realm is opened only after the item is built, and the finally block
                    // closes it on every path, including failures.
                    currentRealmAccess = RealmManager.getRealmAccess(AppConfigurator.getInstance());
                    RealmManager.storeObjectIntoRealm(newCommentItem, currentRealmAccess, true);
                    // The comment is queried again by ID inside the transaction, so the news
                    // item's list receives the Realm-held copy rather than the detached object
                    // built above.
                    currentRealmAccess.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            CommentItem commentItem = realm.where(CommentItem.class)
                                    .equalTo("commentID", commentId).findFirst();
                            // If the comment or its news item is not found, nothing is linked, but
                            // the comment stays stored.
                            if (commentItem != null) {
                                NewsItem foundNewsItem = realm
                                        .where(NewsItem.class)
                                        .equalTo("newsID", commentItem.getNewsID())
                                        .findFirst();
                                if (foundNewsItem != null) {
                                    RealmList<CommentItem> foundNewsComments = foundNewsItem.getComments();
                                    foundNewsComments.add(commentItem);
                                    // The count follows the list size. A news item with 4 linked
                                    // comments becomes 5 after this add.
                                    foundNewsItem.setComments_count(foundNewsComments.size());
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {

            } finally {
                if (currentRealmAccess != null) {
                    currentRealmAccess.close();
                }
            }
        }
    }

    /**
     * Caches the row's subviews once per inflated view so binding avoids repeated findViewById
     * calls.
     */
    protected class CommentsViewHolder extends RecyclerView.ViewHolder {

        private CircularImageView commentItemAva;
        private ProgressBar commentItemAvaProgress;
        private AppCompatTextView commentItemAuthor;
        private AppCompatTextView commentItemContent;
        private AppCompatTextView commentItemTime;
        private View commentsDivider;


        public CommentsViewHolder(View itemView) {
            super(itemView);
            commentItemAva = (CircularImageView) itemView
                    .findViewById(R.id.commentItemAva);
            commentItemAvaProgress = (ProgressBar) itemView
                    .findViewById(R.id.commentItemAvaProgress);
            commentItemAuthor = (AppCompatTextView) itemView
                    .findViewById(R.id.commentItemAuthor);
            commentItemContent = (AppCompatTextView) itemView
                    .findViewById(R.id.commentItemContent);
            commentItemTime = (AppCompatTextView) itemView
                    .findViewById(R.id.commentItemTime);
            commentsDivider = itemView.findViewById(R.id.commentsDivider);
        }
    }
}
