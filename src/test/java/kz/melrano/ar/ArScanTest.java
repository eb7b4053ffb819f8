/*
 * Follows the route from the main screen's scan button to the AR screen under Robolectric. The
 * click must start UnityPlayerActivity, and that activity, built from the same intent, shows a
 * UnityPlayer as its content. The test checks the exact text of the player's first child view.
 */
package kz.melrano.ar;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseTestReset;
import com.unity3d.player.UnityPlayer;

import kz.melrano.ar.Activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArScanTest {

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    @Test
    public void arTabOpensTheScanScreen() throws Exception {
        // Signs up before the main screen is built, and tearDown resets Parse afterward.
        TestSupport.signUp(TestSupport.unique("scan"), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.scanButton).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());

        UnityPlayerActivity scan = Robolectric.buildActivity(UnityPlayerActivity.class, opened).setup().get();
        // setContentView placed the player directly under android.R.id.content, so it is child 0.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("AR-сканер: движок не входит в эту сборку", ((TextView) player.getChildAt(0)).getText().toString());
    }
}
