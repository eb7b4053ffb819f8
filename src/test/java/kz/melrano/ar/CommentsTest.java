/*
 * Runs Robolectric tests on the comments of news 14, the first card in the feed. The tests cover
 * the list kept oldest first, posting a comment and watching the counts update in the feed and in
 * details, a server error shown as a toast, the submit button restored when there is no user, and
 * likes toggled from the comments screen. openComments reaches CommentsActivity either from the
 * card's comments block or through the details header. It keeps the feed list and the details
 * activity in fields that later assertions read.
 */
package kz.melrano.ar;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import kz.melrano.ar.Activities.CommentsActivity;
import kz.melrano.ar.Activities.DetailsActivity;
import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Fragments.CommentsFragment;
import kz.melrano.ar.Fragments.NewsFragment;
import kz.melrano.ar.Model.CommentItem;
import kz.melrano.ar.Model.NewsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static kz.melrano.ar.NewsFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * Both fields are set by openComments; details is set only when the route goes through the
     * details screen.
     */
    private RecyclerView feed;
    private DetailsActivity details;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(NewsFragment.class, "replaced", false);
        TestSupport.signUp(TestSupport.unique("comments"), "secret1");
    }

    @After
    public void tearDown() {
        NewsFeedTest.destroyStarted();
        ParseTestReset.reset();
    }

    /** Opens the comments of the first card (news 14) from its comments block or its details page. */
    private CommentsActivity openComments(boolean viaDetails) {
        MainActivity main = NewsFeedTest.start(MainActivity.class, null);
        feed = NewsFeedTest.openFeed(main);
        View card = feed.findViewHolderForAdapterPosition(0).itemView;
        // newsContent opens details, while newsCommentsBlock opens comments directly.
        card.findViewById(viaDetails ? R.id.newsContent : R.id.newsCommentsBlock).performClick();
        // The next activity may be started only after a delay, so the test polls until an intent
        // is queued.
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (viaDetails) {
            details = NewsFeedTest.start(DetailsActivity.class, intent);
            DetailsTest.currentPage((ViewPager) details.findViewById(R.id.detailsPager)).findViewById(R.id.newsDetailsHeaderComments).performClick();
            // The intent is replaced with the one the details screen started, so the class check
            // below covers both routes.
            intent = shadowOf(details).getNextStartedActivity();
        }
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        return NewsFeedTest.start(CommentsActivity.class, intent);
    }

    private static NewsItem stored(int newsID) {
        // Reads the live stored row, so likes and comment counts show what the app last wrote.
        return Realm.getDefaultInstance().where(NewsItem.class).equalTo("newsID", newsID).findFirst();
    }

    @Test
    public void commentsListOldestFirstAndAddingOneShowsItAtTheEnd() {
        CommentsActivity comments = openComments(true);
        RecyclerView list = comments.findViewById(R.id.commentsRecycler);
        RealmResults<CommentItem> oldestFirst = Realm.getDefaultInstance().where(CommentItem.class)
                .equalTo("newsID", 14).findAllSorted("created_at", Sort.ASCENDING);
        int before = oldestFirst.size();
        assertTrue(before > 0);
        // The adapter shows every stored comment of news 14.
        assertEquals(before, list.getAdapter().getItemCount());
        // Opened at the newest, the last row.
        assertEquals(oldestFirst.get(before - 1).getContent(), text(list.findViewHolderForAdapterPosition(before - 1).itemView, R.id.commentItemContent));

        EditText field = comments.findViewById(R.id.addCommentEditText);
        ViewFlipper submit = comments.findViewById(R.id.addCommentSubmitFlipper);
        // With an empty field, submitting does nothing and the flipper stays on child 0.
        comments.findViewById(R.id.addCommentSubmit).performClick();
        assertEquals(0, submit.getDisplayedChild());

        String mine = TestSupport.unique("Отличная новость ");
        field.setText(mine);
        // The counter shows the characters left out of 256; for example, a 20-character text shows
        // 236.
        assertEquals(String.valueOf(256 - mine.length()), text(comments.findViewById(R.id.addCommentField), R.id.addCommentTextCounter));
        comments.findViewById(R.id.addCommentSubmit).performClick();
        // The flipper switches to child 1 while the request is under way.
        assertEquals(1, submit.getDisplayedChild());
        // The new comment arrives asynchronously and, since the list runs oldest first, it lands
        // at index before.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == before + 1);
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(before) != null);
        assertEquals(mine, text(list.findViewHolderForAdapterPosition(before).itemView, R.id.commentItemContent));
        // A user without a full name sends no author: the row shows the app's default one.
        assertEquals(comments.getString(R.string.comments_default_author), text(list.findViewHolderForAdapterPosition(before).itemView, R.id.commentItemAuthor));
        // After success the field is cleared and the flipper returns to child 0.
        assertEquals("", field.getText().toString());
        assertEquals(0, submit.getDisplayedChild());
        // The stored comment count grows by one, and both the feed card and the details header
        // must show the new value.
        assertEquals(before + 1, stored(14).getComments_count());
        // The feed card updates asynchronously, so the test polls it; the details header is
        // checked once afterward.
        TestSupport.waitUntil(() -> text(feed.findViewHolderForAdapterPosition(0).itemView, R.id.newsCommentsCount).equals(String.valueOf(before + 1)));
        assertEquals(String.valueOf(before + 1), text(DetailsTest.currentPage((ViewPager) details.findViewById(R.id.detailsPager)), R.id.newsDetailsHeaderCommentsCount));
    }

    @Test
    public void serverErrorMessageShowsAsToast() {
        CommentsActivity comments = openComments(false);
        ((EditText) comments.findViewById(R.id.addCommentEditText)).setText("   ");
        comments.findViewById(R.id.addCommentSubmit).performClick();
        TestSupport.waitUntil(() -> "Комментарий не может быть пустым".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the field keeps the typed text.
        assertEquals("   ", ((EditText) comments.findViewById(R.id.addCommentEditText)).getText().toString());
    }

    @Test
    public void withNoUserTheSubmitButtonComesBack() {
        CommentsActivity comments = openComments(false);
        // The user logs out after the screen is open, so submitting finds no user.
        ParseUser.logOut();
        ((EditText) comments.findViewById(R.id.addCommentEditText)).setText("Комментарий");
        comments.findViewById(R.id.addCommentSubmit).performClick();
        assertEquals(0, ((ViewFlipper) comments.findViewById(R.id.addCommentSubmitFlipper)).getDisplayedChild());
    }

    @Test
    public void likeSentFromCommentsScreenUpdatesStoredItemOnce() {
        CommentsActivity comments = openComments(false);
        CommentsFragment fragment = (CommentsFragment) comments.getSupportFragmentManager().findFragmentById(R.id.commentsContentLayout);
        // The like count is read from Realm before anything is sent.
        int before = stored(14).getLikes();
        // The comments screen's like request: its answer is broadcast (no receivers), so the feed
        // behind handles it too, and the count still moves by one.
        ReflectionHelpers.callInstanceMethod(fragment, "sendNewsLiked", ClassParameter.from(int.class, 14));
        // The first call likes the item. The count must rise by exactly one even though both
        // screens handle the answer.
        TestSupport.waitUntil(() -> stored(14).isLiked());
        TestSupport.waitUntil(() -> text(feed.findViewHolderForAdapterPosition(0).itemView, R.id.newsLikesCount).equals(String.valueOf(before + 1)));
        assertEquals(before + 1, stored(14).getLikes());

        // A second call toggles the like back off and restores the original count.
        ReflectionHelpers.callInstanceMethod(fragment, "sendNewsLiked", ClassParameter.from(int.class, 14));
        TestSupport.waitUntil(() -> !stored(14).isLiked());
        assertEquals(before, stored(14).getLikes());
    }
}
