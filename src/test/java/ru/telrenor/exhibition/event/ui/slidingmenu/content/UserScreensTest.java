/*
 * Each test starts a local server first and stops it afterwards. It signs a user in, opens a menu
 * item and works the form that `top` returns for the screen on top. It then checks the result in
 * four places: the dialog text, the contact the application singleton holds, the local database
 * and direct calls to the server. `field`, `menuRow` and `changePassword` find or fill views by
 * their shown text or ids, so the tests depend on the labels and layouts staying as they are.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.click;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.dialogText;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.ivan;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.string;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.top;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications.MessageDetailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications.NotificationsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.gpr2017.R;

/** The user's own screens: profile settings, password, notes, notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserScreensTest {

    @Before
    public void startServer() {
        // Paired with `stopServer` after each test, so every test method runs with the server up
        // from its first line.
        TestApp.startServer();
    }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    private static ContactInfo me() {
        // Reads the contact held by the application singleton, so assertions see what the app kept
        // after a save rather than what the form still shows.
        return EventApplication.getInstance().getUserInfo().me;
    }

    /** The input of the profile row with the title. */
    private static EditText field(View form, String title) {
        // Each child of `profile_fields` is taken to be a row holding a `field_title` text view
        // and a `field_value` edit text; a row of another shape would fail the cast.
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.profile_fields);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The title must match exactly, and the first matching row wins.
            if (title.equals(((TextView) row.findViewById(R.id.field_title)).getText().toString())) {
                return (EditText) row.findViewById(R.id.field_value);
            }
        }
        // Failing instead of returning null makes a renamed or missing row fail the test with the
        // title in the message.
        throw new AssertionError("No profile row " + title);
    }

    /** What the menu row of the item shows. */
    private static String menuRow(SlidingMenuActivity a, Items item) {
        ListView menu = (ListView) a.findViewById(R.id.listViewMenu);
        for (int i = 0; i < menu.getCount(); i++) {
            // Rows are matched by identity with the item object, not by their text.
            if (menu.getItemAtPosition(i) == item) {
                // The row is built fresh through the adapter with no view to reuse, so it shows
                // the counter as it stands now.
                return TestApp.visibleText(menu.getAdapter().getView(i, null, menu));
            }
        }
        throw new AssertionError("No menu row " + item);
    }

    private static void changePassword(View form, String oldPassword, String newPassword) {
        ((EditText) form.findViewById(R.id.password_old)).setText(oldPassword);
        ((EditText) form.findViewById(R.id.password_new)).setText(newPassword);
        // `click` idles the app after the press, so the request and its dialog are done before the
        // caller asserts.
        click(form, R.id.password_change);
    }

    @Test
    public void profileIsEditedWithANewPhoto() {
        SlidingMenuActivity a = ivan();
        // Kept before editing so the last checks can show that the upload replaced it.
        String oldPhoto = me().photo_url;
        TestApp.openMenuItem(a, Items.item_profile);
        View form = top(a);
        assertEquals("Главный инженер", field(form, "Должность").getText().toString());

        field(form, "Должность").setText("Технический директор");
        field(form, "E-mail организации").setText("ivan@energoseti.example.ru");
        // Opens the photo source dialog, which `pickImage` takes as the latest alert dialog.
        click(form, R.id.profile_photo);
        Screens.pickImage(a, Screens.sampleImage());
        TestApp.screenshot(a, "profile");
        click(form, R.id.profile_save);

        assertTrue(dialogText().contains(string(R.string.profile_saved)));
        assertEquals("Технический директор", me().job_title);
        assertTrue(me().emailIsValid());
        assertNotEquals(oldPhoto, me().photo_url);
        // After the save the photo URL points at the local server's loopback address, so the
        // picked file went through the upload.
        assertTrue(me().photo_url.startsWith("http://127.0.0.1"));
    }

    @Test
    public void passwordIsChangedByATwoStepUser() throws Exception {
        Activity login = TestApp.launchApp();
        ((EditText) login.findViewById(R.id.email)).setText("anna@example.ru");
        ((EditText) login.findViewById(R.id.password)).setText("anna2017");
        login.findViewById(R.id.sign_in_button).performClick();
        TestApp.idle();
        ((EditText) login.findViewById(R.id.email)).setText(TestApp.server().lastTwoStepCode());
        login.findViewById(R.id.sign_in_button).performClick();
        SlidingMenuActivity a = TestApp.toSlidingMenu();
        TestApp.openMenuItem(a, Items.item_profile);

        changePassword(top(a), "anna2017", "anna2018");

        assertTrue(dialogText().contains(string(R.string.password_changed)));
        // A successful change clears the old-password field.
        assertEquals("", ((EditText) top(a).findViewById(R.id.password_old)).getText().toString());
        // Both sign-ins go straight to the server, so they test the stored password and not
        // anything the app cached.
        assertTrue(signsIn("anna@example.ru", "anna2018"));
        assertFalse(signsIn("anna@example.ru", "anna2017"));
    }

    private static boolean signsIn(String login, String password) throws Exception {
        JSONObject session = new JSONObject().put("mode", "login").put("login", login).put("password", password);
        // No token is passed, since signing in needs no session.
        return new ApiHttpClient("").postRequest("session", session, false).isSuccess;
    }

    @Test
    public void wrongOldPasswordShowsTheServersText() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_profile);

        changePassword(top(a), "ivan2000", "ivan2018");

        // The dialog text is also the assertion message, so a failure shows what the server
        // actually said.
        assertTrue(dialogText(), dialogText().contains("Неверный текущий пароль"));
    }

    @Test
    public void chosenNotesAreSentByEmail() {
        SlidingMenuActivity a = ivan();
        // The notes are written to the database before the notes screen opens, so its list
        // includes them.
        DbHelper.createOwnNote(a, "Цифровая трансформация отрасли", "Спросить о сроках тиражирования", 101);
        DbHelper.createOwnNote(a, "Практика внедрения", "Начать с пилота", 103);
        TestApp.openMenuItem(a, Items.item_notes);
        View notes = top(a);
        assertTrue(TestApp.visibleText(notes).contains("Спросить о сроках тиражирования"));
        assertTrue(TestApp.visibleText(notes).contains("Начать с пилота"));
        ListView list = (ListView) notes.findViewById(R.id.notes_list);
        // Selects the first note so there is something to send.
        list.getChildAt(0).performClick();

        click(notes, R.id.send_notes);
        // With no valid company email in the profile, sending is refused.
        assertTrue(dialogText().contains("Укажите корректный email в профиле"));

        // Setting the email on the in-memory contact is enough for the second send to go through.
        me().company_email = "ivan@energoseti.example.ru";
        click(notes, R.id.send_notes);
        TestApp.screenshot(a, "notes");
        assertTrue(dialogText().contains(string(R.string.notes_sent_successfully)));
    }

    @Test
    public void messagesAreReadAndTheCounterFollows() {
        SlidingMenuActivity a = ivan();
        assertEquals(2, NotificationsFragment.getItemCounter(a));
        TestApp.openMenuItem(a, Items.item_notifications);
        assertTrue(TestApp.visibleText(top(a)).contains("Регистрация открыта"));
        TestApp.screenshot(a, "notifications");
        ListView list = (ListView) top(a).findViewById(R.id.notifications_list);
        // Opening a message marks it read, so the unread count drops from 2 to 1 and the menu row
        // reads title, newline, 1, newline.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestApp.idle();

        assertTrue(a.getCurrentFragment() instanceof MessageDetailFragment);
        assertTrue(TestApp.visibleText(top(a)).contains("Оргкомитет ответил на ваш отзыв о приложении."));
        assertEquals(1, NotificationsFragment.getItemCounter(a));
        assertEquals(string(R.string.item_notifications) + "\n1\n", menuRow(a, Items.item_notifications));

        // Opening message 1 through a notification URL marks it read too, which takes the count to
        // 0 and clears the flag in the database.
        a.handleNotificationUrl("notifications/1");
        TestApp.idle();
        assertTrue(TestApp.visibleText(top(a)).contains("Регистрация участников открыта с 8:30."));
        assertEquals(0, NotificationsFragment.getItemCounter(a));
        assertFalse(DbHelper.findMessage(a, 1).isUnread);
    }
}
