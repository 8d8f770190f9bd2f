// Stand-in for the Android launcher and device that host the app (not to be had here); see the class comment.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import backend.StubServer;
import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.login.LoginActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

/**
 * Stand-in for the Android launcher and device that host the app, which can't be had here:
 * Robolectric runs the app, and this class does the host's part and no more. It starts the
 * stand-in server, launches the app's launcher activity as a launcher would, starts each activity
 * that the app itself starts, types a seed account's login and password into the login screen and
 * presses its button, taps the first entry of the landing screen, and stops at the sliding menu's
 * first screen. It prints each screen's visible text and saves a PNG of each in the build
 * folder's screenshots/ (target/screenshots/). Not a test (surefire's patterns don't match it);
 * run it with mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final String LOGIN = "ivan@example.ru";
    private static final String PASSWORD = "ivan2017";

    private int mScreen = 0;

    @Test
    public void run() {
        StubServer server = StubServer.start();
        System.setProperty("api.host", server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<? extends Activity> top = null;
            while (true) {
                ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass(intent), intent);
                if (top != null) {
                    top.pause();
                }
                next.setup();
                if (top != null) {
                    top.stop();
                    if (top.get().isFinishing()) {
                        top.destroy();
                    }
                }
                top = next;
                TestApp.idle();
                Activity activity = top.get();
                show(activity);

                if (activity instanceof SlidingMenuActivity) {
                    break;
                } else if (activity instanceof LoginActivity) {
                    ((EditText) activity.findViewById(R.id.email)).setText(LOGIN);
                    ((EditText) activity.findViewById(R.id.password)).setText(PASSWORD);
                    show(activity);
                    activity.findViewById(R.id.sign_in_button).performClick();
                } else if (activity instanceof LandingActivity) {
                    ListView list = (ListView) activity.findViewById(R.id.listViewLanding);
                    list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
                }
                TestApp.idle();
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null) {
                    throw new AssertionError("The app started no further screen");
                }
            }
        } finally {
            server.stop();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void show(Activity activity) {
        String name = String.format("%02d-%s", ++mScreen, activity.getClass().getSimpleName());
        System.out.println("===== " + name + " =====");
        System.out.println(TestApp.visibleText(activity.getWindow().getDecorView()));
        TestApp.screenshot(activity, name);
    }
}
