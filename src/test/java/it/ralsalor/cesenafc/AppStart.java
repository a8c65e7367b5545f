package it.ralsalor.cesenafc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the manifest's launcher activity against the stand-in backend, follows each screen
 * the app opens by itself (SplashActivity, SquadsActivity, MainActivity) and saves a PNG of each under
 * target/screens/, the home screen once its news have loaded.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void launch() throws Exception {
        AppRun.start();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("screen: " + AppRun.screenshot(screen, "01-splash"));
        for (int n = 2; !(screen instanceof MainActivity); n++) {
            Activity from = screen;
            assertTrue(from.getClass().getSimpleName() + " opened no other screen",
                    AppRun.until(() -> shadowOf(from).peekNextStartedActivity() != null, 30));
            Intent next = shadowOf(from).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            if (screen instanceof MainActivity) {
                Activity main = screen;
                assertTrue("the home screen shows no news", AppRun.until(() -> {
                    RecyclerView news = main.findViewById(R.id.rvNews);
                    return news != null && news.getChildCount() > 0 && news.getChildAt(0).getHeight() > 0;
                }, 30));
            }
            System.out.println("screen: " + AppRun.screenshot(screen, String.format("%02d-%s", n, screen.getClass().getSimpleName())));
        }
    }
}
