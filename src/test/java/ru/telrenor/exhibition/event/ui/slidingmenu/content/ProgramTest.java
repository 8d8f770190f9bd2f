/*
 * Tests the programme screen of the sliding-menu activity against the local test server: date
 * paging, session expansion, favourites, registration quotas, reminders, the category filter and
 * notification settings. ProgramListAdapter's date and categoriesFilter are static, so they are
 * set to null before each test, so that one test's chosen date or filter is not seen by the next.
 * The helpers find rows through the ViewableScheduleItem tagged on each page, drive the top
 * context menu and read items straight from the application's event info. Other helpers open extra
 * server sessions as other users, so tests can change shared state behind the app. ReportTest
 * reuses row, screen and client from here.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.click;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.dialogText;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.ivan;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.string;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.top;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

/** The programme: its dates, sessions, favourites, registration, reminders and filter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramTest {

    @Before
    public void startServer() {
        ProgramListAdapter.date = null;
        ProgramListAdapter.categoriesFilter = null;
        TestApp.startServer();
    }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /**
     * Text of the whole window decor, so it includes views outside the content fragment, such as
     * the date header and the screen title.
     */
    static String screen(SlidingMenuActivity a) {
        return TestApp.visibleText(a.getWindow().getDecorView());
    }

    /** The page of the programme row showing this title that holds the view id. */
    static View row(SlidingMenuActivity a, String title, int id) {
        // The programme list is looked up by listViewProgram inside the view that top(a) returns.
        ListView list = (ListView) top(a).findViewById(R.id.listViewProgram);
        // Reading the text lays the list out first, so getChildCount and getChildAt see the rows.
        TestApp.visibleText(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each list child is treated as a ViewGroup of pages, each page tagged with its
            // ViewableScheduleItem.
            ViewGroup pager = (ViewGroup) list.getChildAt(i);
            for (int p = 0; p < pager.getChildCount(); p++) {
                View page = pager.getChildAt(p);
                // Both the exact title and the presence of the requested view id must match. The
                // same title can therefore yield different pages for different ids, such as the
                // expand control on a session or the check view on a report.
                if (((ViewableScheduleItem) page.getTag()).title.equals(title) && page.findViewById(id) != null) {
                    return page;
                }
            }
        }
        // The failure message carries the list's visible text, so a failing run shows what was
        // actually listed.
        throw new AssertionError("No row " + title + " in\n" + TestApp.visibleText(list));
    }

    static void contextMenu(SlidingMenuActivity a, int titleId) {
        // Opens the context menu, then clicks every item whose trimmed text equals the string
        // resource, not just the first.
        a.findViewById(R.id.top_context_menu_button).performClick();
        ViewGroup items = (ViewGroup) a.findViewById(R.id.top_context_menu_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (TestApp.visibleText(items.getChildAt(i)).trim().equals(string(titleId))) {
                items.getChildAt(i).performClick();
            }
        }
        // A single idle after the loop lets the chosen item's work finish before the caller reads
        // the screen.
        TestApp.idle();
    }

    static ViewableScheduleItem item(int reportId) {
        // Reads the current programme's model directly, so assertions see the flags and dates the
        // app holds, whatever is shown.
        for (ViewableScheduleItem item : EventApplication.getInstance().getEventInfo().programsCurrent.mViewableSchedule) {
            // Session entries are skipped, so the result is the first non-session item with that
            // id; none found fails the test.
            if (item.id == reportId && !item.isSession) {
                return item;
            }
        }
        throw new AssertionError("No report " + reportId);
    }

    /** The stand-in as another user's device reaches it. */
    static ApiHttpClient client(String login, String password) throws Exception {
        // A first client without a session posts this login body to the session endpoint.
        JSONObject session = new JSONObject().put("mode", "login").put("login", login).put("password", password);
        // The token taken from the reply's data object builds the client that is returned, which
        // then acts as that user for later requests.
        return new ApiHttpClient(new ApiHttpClient("").postRequest("session", session, false)
                .data.optJSONObject("data").optString("token"));
    }

    @Test
    public void browseADateAndOpenAReport() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_program);
        // The date nearest today; the reports of other dates are not listed.
        assertTrue(screen(a).contains("11 октября 2017"));
        assertTrue(screen(a).contains("Мастер-класс по аналитике данных"));
        assertFalse(screen(a).contains("Цифровая трансформация отрасли"));

        // Paging left moves one date back. There the session's reports stay hidden until the
        // session is expanded, and the other date's master class is gone.
        click(top(a), R.id.imageButtonLeft);
        assertTrue(screen(a).contains("10 октября 2017"));
        assertFalse(screen(a).contains("Мастер-класс по аналитике данных"));
        assertFalse(screen(a).contains("Практика внедрения цифровых сервисов"));
        row(a, "Секция «Цифровые сервисы»", R.id.imageViewShowReports).performClick();
        TestApp.idle();
        TestApp.screenshot(a, "program-session-open");
        assertTrue(screen(a).contains("Практика внедрения цифровых сервисов"));

        // Clicking the page itself opens the report; the later tests instead click the
        // imageViewChech view inside the page, which changes the favourite or registration.
        row(a, "Практика внедрения цифровых сервисов", R.id.imageViewChech).performClick();
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof ReportTabFragment);
        TestApp.screenshot(a, "report");
        assertTrue(screen(a).contains("Практика внедрения цифровых сервисов"));
        assertTrue(screen(a).contains(string(R.string.description)));

        // The next tap must hide the report, so after going back the session is still expanded and
        // the tap collapses it.
        a.onBackPressed();
        TestApp.idle();
        row(a, "Секция «Цифровые сервисы»", R.id.imageViewShowReports).performClick();
        TestApp.idle();
        assertFalse(screen(a).contains("Практика внедрения цифровых сервисов"));
    }

    @Test
    public void favouritesAreKeptByTheServerAndMakeMySchedule() {
        SlidingMenuActivity a = ivan();
        click(top(a), R.id.imageButtonLeft);
        // Report 101 starts as a favourite in the seed; tapping its check view must clear the flag
        // in the model.
        assertTrue(item(101).isFavorite);
        row(a, "Цифровая трансформация отрасли", R.id.imageViewChech).findViewById(R.id.imageViewChech).performClick();
        TestApp.idle();
        assertFalse(item(101).isFavorite);

        // My programme lists favourites only: report 103 stays and the just-unstarred 101 is gone.
        contextMenu(a, R.string.programs_my);
        TestApp.screenshot(a, "program-my");
        assertTrue(screen(a).contains("Практика внедрения цифровых сервисов"));
        assertFalse(screen(a).contains("Цифровая трансформация отрасли"));

        // The next load of the programme brings the favourites from the server.
        item(101).isFavorite = true;
        EventApplication.getInstance().getApiService().getUpdateForPrograms(null);
        TestApp.idle();
        assertFalse(item(101).isFavorite);
        assertTrue(item(103).isFavorite);
    }

    @Test
    public void aFavouriteShowsUnderItsSessionTitleInMySchedule() {
        // Runs as a different user, who stars a report that sits inside a session.
        SlidingMenuActivity a = TestApp.login("olga@example.ru", "olga2017");
        click(top(a), R.id.imageButtonLeft);
        row(a, "Секция «Цифровые сервисы»", R.id.imageViewShowReports).performClick();
        TestApp.idle();
        row(a, "Практика внедрения цифровых сервисов", R.id.imageViewChech).findViewById(R.id.imageViewChech).performClick();
        TestApp.idle();

        contextMenu(a, R.string.programs_my);
        // In My programme, a starred report that belongs to a session brings the session title in
        // as a header; the message prints the screen on failure.
        assertTrue(screen(a), screen(a).contains("Секция «Цифровые сервисы»"));
        row(a, "Практика внедрения цифровых сервисов", R.id.imageViewChech).findViewById(R.id.imageViewChech).performClick();
        TestApp.idle();
        assertFalse(screen(a).contains("Секция «Цифровые сервисы»"));
        // Unstarring the only favourite removes the header as well, so the adapter count drops to
        // zero.
        assertEquals(0, ((ListView) top(a).findViewById(R.id.listViewProgram)).getCount());
    }

    @Test
    public void registrationTakesAPlaceAndIsRefusedWhenNoneIsLeft() throws Exception {
        SlidingMenuActivity a = ivan();
        // The seed leaves exactly one free place on the master class, report 104.
        assertTrue(screen(a).contains("Свободных мест:\n1"));

        // Another participant takes the last place first.
        ApiHttpClient maria = client("maria@example.ru", "maria2017");
        // A second user registers on the server directly, so the one free place the app showed is
        // now taken.
        maria.postRequest("myprg/register", new JSONObject().put("report_id", 104).put("mode", "add"), true);

        row(a, "Мастер-класс по аналитике данных", R.id.imageViewChech).findViewById(R.id.imageViewChech).performClick();
        TestApp.idle();
        // The server refuses the registration; the app shows this message and leaves isRegistered
        // false in the model.
        assertEquals("Свободных мест нет", dialogText().trim());
        assertFalse(item(104).isRegistered);

        // Once the other user frees the place, the retry succeeds and the model's remaining_quota
        // drops to 0.
        maria.postRequest("myprg/register", new JSONObject().put("report_id", 104).put("mode", "delete"), true);
        row(a, "Мастер-класс по аналитике данных", R.id.imageViewChech).findViewById(R.id.imageViewChech).performClick();
        TestApp.idle();
        assertTrue(item(104).isRegistered);
        assertEquals(0, item(104).remaining_quota);
        TestApp.screenshot(a, "program-registered");
    }

    @Test
    public void aReminderFiresAsANotification() {
        SlidingMenuActivity a = ivan();
        // The seed's event is past; the reminder needs a report still ahead.
        item(104).date = Utils.formatDate(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        // The date is changed in the model before the programme opens, so its rows are built with
        // the new date.
        TestApp.openMenuItem(a, Items.item_program);
        // One step right reaches the day the report was moved to.
        click(top(a), R.id.imageButtonRight);
        // radioButtonR60 picks a reminder 60 minutes ahead, so the alarm must be at getStartDate
        // minus 3600 × 1000 = 3,600,000 ms.
        row(a, "Мастер-класс по аналитике данных", R.id.radioGroupRemind).findViewById(R.id.radioButtonR60).performClick();
        TestApp.idle();

        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(item(104).getStartDate() - 3600 * 1000L, alarm.getTriggerAtMs());
        // Firing the alarm must lead to the posted notification checked below.
        shadowOf(alarms).fireAlarm(alarm);
        TestApp.idle();

        NotificationManager notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read. Its text must equal titleForReminder, and its
        // content intent carries the url report/104, the form handleNotificationUrl accepts in
        // ReportTest.
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(item(104).titleForReminder(), n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("report/104", open.getStringExtra("url"));
    }

    @Test
    public void theCategoryFilterKeepsTheChosenCategories() {
        SlidingMenuActivity a = ivan();
        click(top(a), R.id.imageButtonLeft);
        // The categories entry opens an alert dialog whose list and confirm button use the same
        // selector_wrapper and jump_button ids as the workgroup filter.
        contextMenu(a, R.string.categories);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ListView categories = (ListView) dialog.findViewById(R.id.selector_wrapper);
        TestApp.visibleText(dialog);
        // Index 2 ticks the third laid-out row; with that category only, the session stays and
        // report 101's title is hidden.
        categories.getChildAt(2).performClick();
        dialog.findViewById(R.id.jump_button).performClick();
        TestApp.idle();
        TestApp.screenshot(a, "program-category");
        assertTrue(screen(a).contains("Секция «Цифровые сервисы»"));
        assertFalse(screen(a).contains("Цифровая трансформация отрасли"));
    }

    @Test
    public void notificationSettingsAreSaved() {
        SlidingMenuActivity a = ivan();
        contextMenu(a, R.string.item_notifications);
        // Each report on the notifications screen shows its period in days on the next line; the
        // seed gives 14.
        assertTrue(screen(a).contains("Практика внедрения цифровых сервисов\n14 дней"));
        SeekBar bar = (SeekBar) top(a).findViewById(R.id.seekBar);
        // Three steps turn 14 days into 17, so one step of the bar is one day.
        bar.setProgress(bar.getProgress() + 3);
        // the label follows the thumb without asking for a new layout each time
        TestApp.idle();
        // Any change to the bar makes notifications_bottom visible.
        assertEquals(View.VISIBLE, top(a).findViewById(R.id.notifications_bottom).getVisibility());
        assertTrue(screen(a).contains("Практика внедрения цифровых сервисов\n17 дней"));
        click(top(a), R.id.save_button);
        // The save reached the server, so the confirmation is shown and 17 is the stored period.
        assertEquals("Настройки обновлены", dialogText().trim());

        // A save that does not reach the server leaves the stored period as it was.
        contextMenu(a, R.string.item_notifications);
        assertTrue(screen(a).contains("Практика внедрения цифровых сервисов\n17 дней"));
        bar = (SeekBar) top(a).findViewById(R.id.seekBar);
        // This move would give 20 days; with the server stopped the save fails, and the screen is
        // reopened to prove 17 was kept.
        bar.setProgress(bar.getProgress() + 3);
        TestApp.stopServer();
        click(top(a), R.id.save_button);
        assertEquals("Не удалось сохранить настройки", dialogText().trim());
        // Cancel leaves the unsaved change before the screen is opened again.
        click(top(a), R.id.cancel_button);
        contextMenu(a, R.string.item_notifications);
        assertTrue(screen(a).contains("Практика внедрения цифровых сервисов\n17 дней"));
    }
}
