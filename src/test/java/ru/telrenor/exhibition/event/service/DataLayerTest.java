/*
 * Robolectric tests of the data layer. Each test starts the server through TestApp before it runs
 * and stops it afterwards. Each test logs in as Ivan, then checks what EventApplication and its
 * ApiService hold: the parsed conference and user, the error text handed to a failure hook, the
 * backup read back once the server is down, and the read flag that DbHelper keeps for messages.
 * Asynchronous ApiService calls are followed by TestApp.idle(), so their hooks have run before the
 * asserts.
 */
package ru.telrenor.exhibition.event.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ProgramInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.utils.DbHelper;

/** The data layer: loading from the stand-in server, its error texts, the backup, the messages' read state. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Before
    public void startServer() {
        TestApp.startServer();
    }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /**
     * Shorthand for the application singleton, which holds whatever the last login or load stored.
     */
    private static EventApplication app() {
        return EventApplication.getInstance();
    }

    /** The failure hook of an ApiService call, keeping what it saw. */
    static class FailHook extends ApiResponseRunnable {
        /**
         * Set by run, so a test can tell a hook that ran with no text apart from one that never
         * ran.
         */
        boolean ran;
        /**
         * The text getApiMessage gave when the hook ran; failedCallsGiveTheServersErrorText
         * expects null here when no server answered.
         */
        String message;

        @Override
        public void run() {
            ran = true;
            message = getApiMessage();
        }
    }

    /**
     * Returns the first row that matches both the id and the session flag; when nothing matches,
     * the test fails with an AssertionError instead of getting null.
     */
    private static ViewableScheduleItem row(ArrayList<ViewableScheduleItem> rows, int id, boolean session) {
        for (ViewableScheduleItem item : rows) {
            if (item.id == id && item.isSession == session) {
                return item;
            }
        }
        throw new AssertionError("No row " + id);
    }

    @Test
    public void loginLoadsConferenceAndUser() {
        TestApp.login("ivan@example.ru", "ivan2017");
        ConferenceInfo event = app().getEventInfo();
        UserInfo user = app().getUserInfo();

        assertEquals("Форум «Цифровая энергетика 2017»", event.title);
        assertTrue(event.contentVisibility.getProgram());
        assertEquals(2, event.organizators.size());
        assertFalse(event.faq_sections.get(0).questions.isEmpty());
        assertFalse(event.contacts.isEmpty());
        assertFalse(event.polls.isEmpty());
        assertFalse(event.news.isEmpty());
        assertNotNull(event.options);
        assertNotNull(event.ratingInfo);
        assertEquals("Иван", user.me.first_name);
        assertEquals(2, user.chats.size());

        // The favourites come from program -1; a session row holds its reports as subitems.
        ArrayList<ViewableScheduleItem> rows = event.programsCurrent.mViewableSchedule;
        // The session row must be followed straight away by its reports, 103 then 105, and both
        // are marked as subitems.
        ViewableScheduleItem session = row(rows, 100, true);
        int at = rows.indexOf(session);
        assertEquals(103, rows.get(at + 1).id);
        assertTrue(rows.get(at + 1).isSubitem);
        assertEquals(105, rows.get(at + 2).id);
        // Reports 101 and 103 are favourites and 105 is not; the session row is expected to be
        // selected even though only one of its two reports is.
        assertTrue(row(rows, 101, false).isSelected());
        assertTrue(row(rows, 103, false).isSelected());
        assertFalse(row(rows, 105, false).isSelected());
        assertTrue(session.isSelected());
        // Expects exactly one row beyond the first program's schedule items, for example 6 rows
        // for a schedule of 5.
        assertEquals(event.programs.get(0).schedule.size() + 1, rows.size());
    }

    @Test
    public void failedCallsGiveTheServersErrorText() {
        TestApp.login("ivan@example.ru", "ivan2017");
        ApiService service = app().getApiService();

        FailHook wrongPassword = new FailHook();
        // Both failing calls are queued before a single idle, so both hooks are checked together
        // afterwards.
        service.postPasswordChange("wrong", "new2017", "ivan@example.ru", null, wrongPassword);
        // A hand-built item with id 999, which the seed lacks, so the server answers with an error
        // naming that id.
        ViewableScheduleItem unknown = new ViewableScheduleItem();
        unknown.id = 999;
        FailHook unknownReport = new FailHook();
        service.postReportRegistration(unknown, "add", null, unknownReport);
        TestApp.idle();

        assertEquals("Неверный текущий пароль", wrongPassword.message);
        assertEquals("Доклад не найден: 999", unknownReport.message);

        // No server at all: the hook runs with no text of the server's.
        TestApp.stopServer();
        // With the server stopped, the same call gets no answer at all; the hook still runs, but
        // there is no text for it to read.
        FailHook noServer = new FailHook();
        service.postReportRegistration(unknown, "add", null, noServer);
        TestApp.idle();
        assertTrue(noServer.ran);
        assertNull(noServer.message);
    }

    @Test
    public void lastGoodBackupReplacesTheServerWhenItIsDown() throws Exception {
        TestApp.login("ivan@example.ru", "ivan2017");
        // Kept so the backup can be compared with what the last successful load gave.
        ConferenceInfo loaded = app().getEventInfo();
        ApiService service = app().getApiService();

        TestApp.stopServer();
        // Once the server is down, both loads return null instead of data.
        assertNull(service.loadUser());
        assertNull(service.loadConference());

        // The backups saved by the login must come back with the same user, the same counts of
        // contacts, news and programs, and a non-null schedule in each program.
        UserInfo user = service.recoverLastBackupUser();
        ConferenceInfo event = service.recoverLastBackupEvent();
        assertEquals(1, user.me.id);
        assertEquals(2, user.chats.size());
        assertEquals(loaded.title, event.title);
        assertEquals(loaded.contacts.size(), event.contacts.size());
        assertEquals(loaded.news.size(), event.news.size());
        assertEquals(loaded.programs.size(), event.programs.size());
        for (ProgramInfo program : event.programs) {
            assertNotNull(program.schedule);
        }
        // Report 101 was a favourite at login; looking it up in the restored data must still give
        // a selected row.
        assertTrue(event.programsCurrent.findByReportId(event.findReportById(101)).isSelected());
    }

    @Test
    public void messagesKeepTheirReadFlagWhenStoredAgain() {
        TestApp.login("ivan@example.ru", "ivan2017");
        ArrayList<AnnounceInfo> announces = app().getUserInfo().announces;
        // Before anything is read, there must be at least one announce and at least as many unread
        // messages as announces.
        int unread = DbHelper.countUnreadMessages(app());
        assertTrue(unread >= announces.size() && !announces.isEmpty());

        // Marks the first announce read and then stores a freshly loaded user; the count falls by
        // exactly one, so storing again keeps the read flag.
        DbHelper.markMessageRead(app(), announces.get(0).id, 1);
        app().setUserInfo(app().getApiService().loadUser());

        assertEquals(unread - 1, DbHelper.countUnreadMessages(app()));
        assertFalse(DbHelper.findMessage(app(), announces.get(0).id).isUnread);
    }
}
