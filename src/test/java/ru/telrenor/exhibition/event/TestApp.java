package ru.telrenor.exhibition.event;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.StubServer;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.Notifications.MessageHolder;
import ru.telrenor.exhibition.event.service.Notifications.NotificationsService;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.ui.LoginActivity;
import ru.telrenor.mea.gpr2017.ui.SplashActivity;

/**
 * Drives the real app under Robolectric as a device would: it launches the app's activities, follows
 * the intents the app fires, runs the services it starts, and waits for its background work.
 */
public final class TestApp {

    private static StubServer sServer;

    /** The application the state below belongs to; a new test brings a new application. */
    private static Application sApp;
    private static ActivityController<? extends Activity> sTop;
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static int sServicesSeen;

    private TestApp() {
    }

    /** A fresh stand-in server with the seed data; the app talks to it from now on. */
    public static void startServer() {
        prepare();
        stopServer();
        sServer = StubServer.start();
        System.setProperty("api.host", sServer.baseUrl());
    }

    public static void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** The running stand-in server, for a test that needs its seed-side answers. */
    public static StubServer server() {
        return sServer;
    }

    /**
     * Starts the app from its launcher activity, types the login and password into the login
     * screen, presses its button, and follows the app through the data load and the landing screen
     * (choosing the programme there, the sliding menu's default section, or else the first entry)
     * to the sliding menu.
     */
    public static SlidingMenuActivity login(String login, String password) {
        Activity activity = launchApp();
        if (!(activity instanceof LoginActivity)) {
            throw new AssertionError("Expected the login screen, got " + activity);
        }
        ((EditText) activity.findViewById(R.id.email)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return toSlidingMenu();
    }

    /** Opens the sliding menu, clicks the row of the item and returns the screen on top. */
    public static Fragment openMenuItem(SlidingMenuActivity activity, Items item) {
        prepare();
        if (!activity.getSlidingMenu().isMenuShowing()) {
            activity.toggle();
        }
        idle();
        ListView menu = (ListView) activity.findViewById(R.id.listViewMenu);
        clickRow(menu, item);
        idle();
        return activity.getCurrentFragment();
    }

    /**
     * Runs the main looper and waits for the app's background work (AsyncTasks, the executors of
     * running services) until all is quiet; runs the services that the app starts.
     */
    public static void idle() {
        prepare();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 1000; round++) {
            waitForBackground();
            if (!startServices() && mainLooper.isIdle() && backgroundIdle()) {
                return;
            }
            mainLooper.idle();
        }
        throw new AssertionError("The app did not become idle");
    }

    /** The texts of the visible views under root as drawn, one a line (an empty field shows its hint). */
    public static String visibleText(View root) {
        layout(root);
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        return text.toString();
    }

    /** The user presses the home button: the activity on top pauses and stops; the app runs on behind. */
    public static void pressHome() {
        sTop.pause();
        sTop.stop();
        idle();
    }

    /**
     * Saves a PNG of the activity's window as NAME.png in screenshots/ of the build folder
     * (target/screenshots/, or that of -DbuildDir).
     */
    public static void screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        layout(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(buildFolder(), "screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError("Screenshot " + name, e);
        }
    }

    // ---- the app's own start, step by step (for the start-up tests and a two-step login) ----

    /** Launches the launcher activity as the launcher does and follows it to the next screen. */
    public static Activity launchApp() {
        prepare();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(sApp, SplashActivity.class);
        launch(intent);
        return follow();
    }

    /** From the screen after the login: the data load, the landing screen, the sliding menu. */
    public static SlidingMenuActivity toSlidingMenu() {
        Activity activity = follow();
        while (!(activity instanceof SlidingMenuActivity)) {
            if (activity instanceof LandingActivity) {
                ListView list = (ListView) activity.findViewById(R.id.listViewLanding);
                clickRow(list, hasRow(list, Items.item_program) ? Items.item_program : (Items) list.getItemAtPosition(0));
            }
            activity = follow();
        }
        return (SlidingMenuActivity) activity;
    }

    /**
     * The process dies and starts again: activities and services are gone, the app's static state
     * is fresh and the application's onCreate runs anew; preferences and files stay.
     */
    public static void restartProcess() {
        prepare();
        sTop = null;
        sServices.clear();
        sServicesSeen = shadowOf(sApp).getAllStartedServices().size();
        shadowOf(sApp).clearNextStartedActivities();
        resetStatics();
        sApp.onCreate();
    }

    /** Waits, then starts the activity that the app started last, as the system would. */
    public static Activity follow() {
        idle();
        Intent intent = shadowOf(sApp).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("The app started no activity; on screen: " + current());
        }
        return launch(intent);
    }

    /** The activity on top. */
    static Activity current() {
        return sTop == null ? null : sTop.get();
    }

    /** Starts the activity of the intent above the current one, which pauses, stops and, if finishing, ends. */
    public static Activity launch(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            throw new AssertionError("Not an activity of the app: " + intent, e);
        }
        ActivityController<? extends Activity> previous = sTop;
        if (previous != null) {
            previous.pause();
        }
        sTop = Robolectric.buildActivity(activityClass, intent).setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        idle();
        return sTop.get();
    }

    /** Clicks the list row that shows the item. */
    static void clickRow(ListView list, Items item) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    private static boolean hasRow(ListView list, Items item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == item) {
                return true;
            }
        }
        return false;
    }

    // ---- internals ----

    /**
     * AsyncTasks go through TASKS (Robolectric drops that after each test). Once a test: the app's
     * process state starts fresh, and the restart that ExitFragment.doRestart makes through the
     * launcher entry can't end the test JVM: the launcher entry is taken off this device, so
     * doRestart finds no launch intent and returns before System.exit.
     */
    private static void prepare() {
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        Application app = RuntimeEnvironment.getApplication();
        if (app == sApp) {
            return;
        }
        sApp = app;
        sTop = null;
        sServices.clear();
        sServicesSeen = 0;
        resetStatics();
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName(app, SplashActivity.class));
    }

    /** The data that EventApplication keeps in static fields, as a new process has it. */
    private static void resetStatics() {
        for (String name : new String[] {"eventInfo", "userInfo", "mCurrentActivity", "notificationsData"}) {
            try {
                Field field = EventApplication.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // and the process's pushes: their local broadcasts, queue, and the pushes and popups seen
        Object[][] pushState = {{LocalBroadcastManager.class, "mInstance", null}, {MessageHolder.class, "sInstance", null},
                {NotificationsService.class, "processedPushes", new HashSet<Long>()},
                {SlidingMenuActivity.class, "mAlreadySeenPopups", new HashSet<String>()}};
        for (Object[] state : pushState) {
            try {
                Field field = ((Class<?>) state[0]).getDeclaredField((String) state[1]);
                field.setAccessible(true);
                field.set(null, state[2]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates each service that the app started, once, and hands it each start; true if there was one. */
    private static boolean startServices() {
        List<Intent> started = shadowOf(sApp).getAllStartedServices();
        boolean any = sServicesSeen < started.size();
        while (sServicesSeen < started.size()) {
            Intent intent = started.get(sServicesSeen++);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = sServices.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                sServices.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, sServicesSeen);
        }
        return any;
    }

    /**
     * The app's AsyncTasks, counted while queued or running. They run on AsyncTask's own serial
     * executor, the one AsyncTask.execute() uses (a task that asks for the thread pool queues there
     * too).
     */
    private static final class CountingExecutor implements Executor {
        final AtomicInteger mPending = new AtomicInteger();

        @Override
        public void execute(final Runnable task) {
            mPending.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        mPending.decrementAndGet();
                    }
                }
            });
        }
    }

    private static final CountingExecutor TASKS = new CountingExecutor();

    private static boolean backgroundIdle() {
        return TASKS.mPending.get() == 0;
    }

    /** Waits for the AsyncTasks and for the work queued on the executors of running services. */
    private static void waitForBackground() {
        long deadline = System.currentTimeMillis() + 60000;
        while (!backgroundIdle()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Background tasks still running after 60 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        for (ServiceController<? extends Service> controller : sServices.values()) {
            for (Class<?> c = controller.get().getClass(); c != Service.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (ExecutorService.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            ExecutorService executor = (ExecutorService) field.get(controller.get());
                            if (executor != null && !executor.isShutdown()) {
                                executor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }).get(60, TimeUnit.SECONDS);
                            }
                        } catch (Exception e) {
                            throw new AssertionError("Waiting for " + field, e);
                        }
                    }
                }
            }
        }
    }

    /** The build folder: the one whose test-classes hold Robolectric's test_config.properties. */
    private static File buildFolder() {
        try {
            File config = new File(TestApp.class.getClassLoader()
                    .getResource("com/android/tools/test_config.properties").toURI());
            return config.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void layout(View root) {
        if (root.getWidth() == 0 || root.isLayoutRequested()) {
            int width = root.getWidth() > 0 ? root.getWidth() : root.getResources().getDisplayMetrics().widthPixels;
            int height = root.getHeight() > 0 ? root.getHeight() : root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText();
            if (shown.length() == 0 && textView instanceof EditText && textView.getHint() != null) {
                shown = textView.getHint();
            } else if (textView.getTransformationMethod() != null) {
                // as drawn: a password shows as dots
                shown = textView.getTransformationMethod().getTransformation(shown, textView);
            }
            if (shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
