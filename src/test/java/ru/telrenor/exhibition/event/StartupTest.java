/*
 * Robolectric tests that run the real app against a stub server, which is started fresh before
 * each test and stopped after it, and drive the start-up flows through the TestApp helpers. Those
 * helpers launch screens, follow the intents the app fires, and idle the looper and background
 * work after each step. The tests then check what the app kept: the login token in default shared
 * preferences, the user and event info on EventApplication, the current fragment and the latest
 * dialog's text. Some tests stop the server part way or call restartProcess to act out an offline
 * start or a new process, where preferences and files survive but EventApplication's static state
 * is cleared.
 */
package ru.telrenor.exhibition.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.signin.FacebookSignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.ui.dataload.DataLoadActivity;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.login.LoginActivity;
import ru.telrenor.exhibition.event.ui.login.RegistrationActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.ExitFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.RefreshFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsDatailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.service.NotificationsService;

/** The app's start: launcher, login, registration, data load, landing screen and sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * startServer also runs TestApp's once-per-application reset and points the api.host property
     * at the new server, so each test starts from a clean process state.
     */
    @Before
    public void startServer() {
        TestApp.startServer();
    }

    @After
    public void stopServer() {
        // TestApp.stopServer does nothing if the server is already stopped, so tests that stop it
        // themselves still pass through here.
        TestApp.stopServer();
    }

    private static String token() {
        // An empty string stands for "no login stored", which is why tests compare with "" or call
        // isEmpty.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("login_token", "");
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String latestDialogText() {
        // Asserts that some dialog was shown; visibleText then lays out its decor view and gathers
        // the visible texts, with hints for empty fields.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return TestApp.visibleText(dialog.getWindow().getDecorView());
    }

    @Test
    public void passwordLoginReachesTheMenu() {
        // login fails unless the launcher leads to the login screen, and it picks the programme on
        // the landing screen, which is why ProgramTabFragment is expected below.
        SlidingMenuActivity menu = TestApp.login("ivan@example.ru", "ivan2017");

        assertFalse(token().isEmpty());
        // The token saved in preferences must be the one the API service sends with its requests.
        assertEquals(token(), EventApplication.getInstance().getApiService().getToken());
        assertEquals(1, EventApplication.getInstance().getUserInfo().me.id);
        assertTrue(menu.getCurrentFragment() instanceof ProgramTabFragment);
        assertTrue(TestApp.visibleText(menu.findViewById(R.id.listViewMenu)).contains(string(R.string.item_news)));
    }

    @Test
    public void twoStepLoginSendsTheCodeAsTheLogin() {
        Activity login = TestApp.launchApp();
        EditText loginField = (EditText) login.findViewById(R.id.email);
        loginField.setText("anna@example.ru");
        ((EditText) login.findViewById(R.id.password)).setText("anna2017");
        // For this account, the first press only asks the server for a code; idle lets that
        // request and its callback finish.
        login.findViewById(R.id.sign_in_button).performClick();
        TestApp.idle();

        // the field is cleared for the code that the server sent
        assertEquals("", loginField.getText().toString());
        // No activity has been started: the app is still on the login screen, waiting for the
        // code.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The code the stub server issued goes into the same login field, and the second press
        // completes the login.
        loginField.setText(TestApp.server().lastTwoStepCode());
        login.findViewById(R.id.sign_in_button).performClick();
        TestApp.toSlidingMenu();
        assertEquals(5, EventApplication.getInstance().getUserInfo().me.id);
    }

    @Test
    public void guestLoginReachesTheMenu() {
        Activity login = TestApp.launchApp();
        login.findViewById(R.id.guest_button).performClick();
        TestApp.toSlidingMenu();

        assertFalse(token().isEmpty());
        assertTrue(EventApplication.getInstance().getUserInfo().me.isGuest());
        // the server leaves the per-report rights out of a guest's options
        assertFalse(EventApplication.getInstance().getEventInfo().options.isVoteAllowedForReport(101));
    }

    @Test
    public void facebookLoginReachesTheMenu() throws Exception {
        // setProfile is static state, so the finally block clears it even when the login fails,
        // keeping it out of later tests.
        FacebookSignIn.setProfile(new JSONObject().put("id", "100200300").put("access_token", "fb-token")
                .put("email", "sergey@example.ru").put("first_name", "Сергей").put("last_name", "Волков"));
        try {
            Activity login = TestApp.launchApp();
            login.findViewById(R.id.facebook_button).performClick();
            TestApp.toSlidingMenu();
        } finally {
            FacebookSignIn.setProfile(null);
        }
        assertFalse(token().isEmpty());
        assertEquals("Сергей", EventApplication.getInstance().getUserInfo().me.first_name);
    }

    @Test
    public void failedLoginsStayOnTheLoginScreen() {
        Activity login = TestApp.launchApp();
        ((EditText) login.findViewById(R.id.email)).setText("ivan@example.ru");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        TestApp.idle();
        assertTrue(latestDialogText().contains(string(R.string.invalid_login_or_password)));

        // With the server gone, the correct password now yields the connection error rather than
        // the invalid-login one, which separates the two failure paths.
        TestApp.stopServer();
        ((EditText) login.findViewById(R.id.password)).setText("ivan2017");
        login.findViewById(R.id.sign_in_button).performClick();
        TestApp.idle();
        assertTrue(latestDialogText().contains(string(R.string.server_connection_error)));

        // After both failures, no activity has started, the form is still shown and no token has
        // been stored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.login_form).isShown());
        assertEquals("", token());
    }

    @Test
    public void offlineStartUsesTheLastGoodBackup() {
        // The successful login leaves a backup of the loaded data; the title is recorded to
        // compare after the offline start.
        TestApp.login("ivan@example.ru", "ivan2017");
        String title = EventApplication.getInstance().getEventInfo().title;
        TestApp.stopServer();

        // Preferences survive the restart, so the stored token sends the launcher to the data load
        // rather than the login screen.
        TestApp.restartProcess();
        assertTrue(TestApp.launchApp() instanceof DataLoadActivity);
        SlidingMenuActivity menu = TestApp.toSlidingMenu();
        // Loaded from the backup, since the server is stopped.
        assertEquals(title, EventApplication.getInstance().getEventInfo().title);
        assertTrue(menu.getCurrentFragment() instanceof ProgramTabFragment);

        // a login with no backup of its own: the error, then the login screen
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("login_token", "token-without-backup").commit();
        // The restart clears the statics again; this token has no backup file, so the offline load
        // has nothing to fall back on.
        TestApp.restartProcess();
        TestApp.launchApp();
        assertTrue(latestDialogText().contains(string(R.string.error_loading_data)));
        // Dismissing the error dialog is what leads the app on to the login screen.
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(TestApp.follow() instanceof LoginActivity);
    }

    @Test
    public void registrationWithPhotoEndsLikeALogin() throws Exception {
        Activity login = TestApp.launchApp();
        login.findViewById(R.id.register_button).performClick();
        Activity registration = TestApp.follow();
        assertTrue(registration instanceof RegistrationActivity);

        registration.findViewById(R.id.registration_photo_button).performClick();
        // The photo button fires a content-picker intent, which the test reads instead of running
        // a picker.
        Intent pick = shadowOf(registration).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Writes a small file into the cache directory to serve as the picked picture.
        File picture = new File(registration.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        // Delivers RESULT_OK with the file's URI to the registration screen, as the picker would
        // on return.
        shadowOf(registration).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ((EditText) registration.findViewById(R.id.registration_first_name)).setText("Алексей");
        ((EditText) registration.findViewById(R.id.registration_last_name)).setText("Новиков");
        // a refusal shows the server's reason and keeps the form
        ((EditText) registration.findViewById(R.id.registration_email)).setText("ivan@example.ru");
        registration.findViewById(R.id.registration_button).performClick();
        TestApp.idle();
        // This email already belongs to an account; the dialog shows the server's refusal text.
        assertTrue(latestDialogText().contains("уже зарегистрирован"));
        assertTrue(registration.findViewById(R.id.registration_form).isShown());

        ((EditText) registration.findViewById(R.id.registration_email)).setText("alexey@example.ru");
        registration.findViewById(R.id.registration_button).performClick();
        TestApp.toSlidingMenu();

        assertFalse(token().isEmpty());
        assertEquals("Алексей", EventApplication.getInstance().getUserInfo().me.first_name);
        // A photo URL comes back only because the picked picture was sent with the registration.
        assertNotNull(EventApplication.getInstance().getUserInfo().me.photo_url);
    }

    @Test
    public void menuOpensSectionsAndBackStepsBack() {
        SlidingMenuActivity menu = TestApp.login("ivan@example.ru", "ivan2017");

        // Opening a section from the menu closes the menu and replaces the content rather than
        // stacking it, so the back stack stays empty.
        assertTrue(TestApp.openMenuItem(menu, Items.item_news) instanceof NewsListFragment);
        assertFalse(menu.getSlidingMenu().isMenuShowing());
        assertTrue(menu.isBackStackEmpty());
        // back on the only screen opens the menu; the top back button leaves for the landing screen
        menu.onBackPressed();
        assertTrue(menu.getSlidingMenu().isMenuShowing());
        // The top back button leaves the sliding menu for the landing screen.
        menu.findViewById(R.id.buttonContentTopMenuBack).performClick();
        LandingActivity landing = (LandingActivity) TestApp.follow();

        // a notification's URL opens over the start section, and back returns to that section
        landing.handleNotificationUrl("news/1");
        // The URL given on the landing screen starts the sliding menu with the news detail laid
        // over the start section.
        menu = (SlidingMenuActivity) TestApp.follow();
        assertTrue(menu.getCurrentFragment() instanceof NewsDatailFragment);
        // Back pops the detail and returns to the programme, leaving nothing on the back stack.
        menu.onBackPressed();
        TestApp.idle();
        assertTrue(menu.getCurrentFragment() instanceof ProgramTabFragment);
        assertTrue(menu.isBackStackEmpty());
    }

    @Test
    public void refreshReloadsTheData() {
        SlidingMenuActivity menu = TestApp.login("ivan@example.ru", "ivan2017");
        // Keeps the loaded instance so the refresh can be seen to replace it with a new object.
        ConferenceInfo loaded = EventApplication.getInstance().getEventInfo();

        assertTrue(TestApp.openMenuItem(menu, Items.item_refresh) instanceof RefreshFragment);
        ConferenceInfo reloaded = EventApplication.getInstance().getEventInfo();
        assertNotSame(loaded, reloaded);

        // the user loads but the conference does not: the data stays and the error is shown
        TestApp.server().fail("GET polls");
        // The polls request now fails, so this refresh loads the user but not the conference data.
        TestApp.openMenuItem(menu, Items.item_refresh);
        // The same instance as before: a failed refresh keeps the existing data instead of
        // clearing it.
        assertSame(reloaded, EventApplication.getInstance().getEventInfo());
        assertTrue(latestDialogText().contains(string(R.string.error_loading_data)));

        // and so without the server
        TestApp.stopServer();
        // With no server at all, the outcome is the same: the old data stays and the error is
        // shown.
        TestApp.openMenuItem(menu, Items.item_refresh);
        assertSame(reloaded, EventApplication.getInstance().getEventInfo());
        assertTrue(latestDialogText().contains(string(R.string.error_loading_data)));
    }

    @Test
    public void exitClearsTheLoginAndRestartsAtTheLoginScreen() {
        SlidingMenuActivity menu = TestApp.login("ivan@example.ru", "ivan2017");
        File backups = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The backup lives in external files under "last_good" followed by the token, so it is
        // tied to this login.
        assertTrue(new File(backups, "last_good" + token()).exists());

        menu.findViewById(R.id.buttonContentTopMenuBack).performClick();
        Activity landing = TestApp.follow();
        // The exit row is clicked on the landing list, which opens the sliding menu showing
        // ExitFragment.
        TestApp.clickRow((ListView) landing.findViewById(R.id.listViewLanding), Items.item_exit);
        menu = (SlidingMenuActivity) TestApp.follow();
        assertTrue(menu.getCurrentFragment() instanceof ExitFragment);

        // ExitFragment has run up to its restart, which this device can't make (see TestApp)
        assertEquals("", token());
        // No file called "backups" and no "last_good" backup may remain after the exit.
        for (String name : backups.list()) {
            assertFalse(name, name.equals("backups") || name.startsWith("last_good"));
        }
        // The exit stops NotificationsService; the shadow records it as the next stopped service.
        assertEquals(NotificationsService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // With the token cleared, a new process starts at the login screen.
        TestApp.restartProcess();
        assertTrue(TestApp.launchApp() instanceof LoginActivity);
    }
}
