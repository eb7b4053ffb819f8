/*
 * Covers the questions list and its detail pager. One test walks from the profile to the list,
 * into an answer page, out through a link to WebActivity and back, then checks that the list
 * fragment has left the event bus once it is destroyed. The other test feeds raw JSON answers to
 * ContentManager.updateQuestions and checks which stored questions the detail pager shows, and in
 * what order. The helpers titles, answer and pages turn views and JSON into plain string lists for
 * the assertions.
 */
package kz.melrano.ar;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.parse.ParseTestReset;

import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.QuestionsActivity;
import kz.melrano.ar.Activities.QuestionsDetailsActivity;
import kz.melrano.ar.Activities.WebActivity;
import kz.melrano.ar.Adapters.QuestionsDetailsAdapter;
import kz.melrano.ar.Fragments.QuestionsDetailsFragment;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ContentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, so the result reflects bound
     * rows, not the whole adapter.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.questionItemTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void profileOpensQuestionsAndATapShowsTheAnswer() throws Exception {
        TestSupport.signUp(TestSupport.unique("questions"), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profileButton).performClick();
        // Idling the main looper runs the work queued by the profile click, so questionBtn exists
        // before it is clicked.
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.questionBtn).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionsActivity.class.getName(), opened.getComponent().getClassName());

        // The controller is kept so the screen can be paused, stopped and destroyed at the end of
        // the test.
        ActivityController<QuestionsActivity> questionsScreen = Robolectric.buildActivity(QuestionsActivity.class, opened).setup();
        QuestionsActivity questions = questionsScreen.get();
        final RecyclerView list = (RecyclerView) questions.findViewById(R.id.questionsRecycler);
        // Six children means all six stored questions are bound, and the titles are asserted in
        // list order.
        TestSupport.waitUntil(() -> list.getChildCount() == 6);
        assertEquals(Arrays.asList("Как зарегистрироваться в приложении?", "Я забыл пароль. Что делать?",
                "Как найти ближайший банкомат?", "Как оставить комментарий к новости?",
                "Как работает сканирование в дополненной реальности?",
                "Зачем приложению доступ к камере и геолокации?"), titles(list));

        list.getChildAt(2).performClick();
        Intent details = shadowOf(questions).getNextStartedActivity();
        assertEquals(QuestionsDetailsActivity.class.getName(), details.getComponent().getClassName());
        QuestionsDetailsActivity answer = Robolectric.buildActivity(QuestionsDetailsActivity.class, details).setup().get();
        ViewPager pager = (ViewPager) answer.findViewById(R.id.questionDetailsPager);
        // The pager runs the other way round (order 6..1): question 1 (order 3) is page 3.
        assertEquals(3, pager.getCurrentItem());
        TextView title = null;
        WebView content = null;
        // The pager's children are only the pages it has created, in no fixed index order, so the
        // wanted page is found by its title.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView t = (TextView) pager.getChildAt(i).findViewById(R.id.questionsDetailsTitle);
            if (t.getText().toString().equals("Как найти ближайший банкомат?")) {
                title = t;
                content = (WebView) pager.getChildAt(i).findViewById(R.id.questionDetailsContent);
            }
        }
        assertTrue(title != null);
        // The answer body reaches the WebView through loadDataWithBaseURL, so the shadow's record
        // of the last such call holds its HTML.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.startsWith("<p>Откройте вкладку с картой"));

        // Calling the installed WebViewClient by hand stands for tapping a link inside the answer.
        // The link is expected to start WebActivity with the URL in the urlPath extra instead of
        // loading in place.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "https://example.org/help");
        Intent web = shadowOf(answer).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/help", web.getStringExtra("urlPath"));

        // The home item finishes each screen instead of starting another one.
        shadowOf(answer).clickMenuItem(android.R.id.home);
        assertTrue(answer.isFinishing());
        shadowOf(questions).clickMenuItem(android.R.id.home);
        assertTrue(questions.isFinishing());

        // The closed list is off the bus: unregistering it once more is refused.
        Fragment fragment = questions.getSupportFragmentManager().findFragmentById(R.id.questionsContentLayout);
        // Destroying the screen unregisters the fragment. The bus then refuses a second unregister
        // with IllegalArgumentException, which is what the assertion relies on.
        questionsScreen.pause().stop().destroy();
        assertThrows(IllegalArgumentException.class, () -> AppConfigurator.getInstance().getBus().unregister(fragment));
    }

    /**
     * Wraps the given question objects in a success envelope, with meta.error false and the list
     * under results.questions.
     */
    private static String answer(String questions) {
        return "{\"meta\":{\"error\":false},\"results\":{\"questions\":[" + questions + "]}}";
    }

    /**
     * Opens the detail screen directly for one question id. It returns each adapter page's title
     * in page order, followed by "at N" for the page the pager starts on.
     */
    private static List<String> pages(String questionId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionsDetailsActivity.class)
                .putExtra("fragment", QuestionsDetailsFragment.class.getName())
                .putExtra("questionID", Integer.parseInt(questionId));
        QuestionsDetailsActivity details = Robolectric.buildActivity(QuestionsDetailsActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) details.findViewById(R.id.questionDetailsPager);
        QuestionsDetailsAdapter adapter = (QuestionsDetailsAdapter) pager.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getItem(i).getTitle());
        titles.add("at " + pager.getCurrentItem());
        return titles;
    }

    @Test
    public void storedAnswerIsReplacedAndOnlyStatusOneIsPagedByOrder() {
        // A later REWRITE_MODE update with a good answer replaces this first set, so the question
        // with id 1 must not show up afterwards.
        ContentManager.updateQuestions(ContentManager.REWRITE_MODE,
                answer("{\"id\":1,\"status\":1,\"order\":1,\"title\":\"старый\"}"), null);
        // Only ids 10 and 12 have status 1. Sorted by order from high to low, C (order 40) comes
        // before A (order 20), which gives the pages [C, A].
        ContentManager.updateQuestions(ContentManager.REWRITE_MODE, answer(
                "{\"id\":10,\"status\":1,\"order\":20,\"title\":\"A\"},"
                        + "{\"id\":11,\"status\":0,\"order\":30,\"title\":\"B\"},"
                        + "{\"id\":12,\"status\":1,\"order\":40,\"title\":\"C\"},"
                        + "{\"id\":13,\"status\":2,\"order\":50,\"title\":\"D\"}"), null);
        // An error answer keeps what is stored.
        ContentManager.updateQuestions(ContentManager.REWRITE_MODE,
                "{\"meta\":{\"error\":true,\"code\":500},\"results\":{}}", null);

        // Question 10 is page 1 of [C, A]. Question 11 has status 0 and is not paged, so the pager
        // stays on page 0.
        assertEquals(Arrays.asList("C", "A", "at 1"), pages("10"));
        assertEquals(Arrays.asList("C", "A", "at 0"), pages("11"));
    }
}
