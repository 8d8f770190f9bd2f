/*
 * Tests the report screen, reached either from the programme or from a notification url, and each
 * of its tabs: marks, notes, history, questions, materials and the step form. Each test starts the
 * local server with ProgramListAdapter's static date and filter cleared. Seven of the nine tests
 * reach the report through openSessionReport, which pages back one date, expands the session and
 * opens the named report. Tabs are switched by their visible title through tab. Assertions read
 * the screen text, dialog text, the application's cached model or the local database, and some
 * steps query the server through ProgramTest.client.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.ProgramTest.row;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.ProgramTest.screen;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.click;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.ivan;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.top;

import static org.robolectric.Shadows.shadowOf;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.dialogText;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.string;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.Date;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.StepFormAnswer;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

/** A report's screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {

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

    /** Opens a report of the 10 October session from the programme. */
    static SlidingMenuActivity openSessionReport(String title) {
        // One step left from the opening date must land on the session's date, as the programme
        // opens on the date nearest today.
        SlidingMenuActivity a = ivan();
        click(top(a), R.id.imageButtonLeft);
        row(a, "Секция «Цифровые сервисы»", R.id.imageViewShowReports).performClick();
        TestApp.idle();
        // Clicking the page, not its check view, opens the report instead of changing its
        // favourite.
        row(a, title, R.id.imageViewChech).performClick();
        TestApp.idle();
        return a;
    }

    static void tab(SlidingMenuActivity a, String title) {
        // Tabs are matched by their trimmed visible text; the first exact match is clicked and the
        // search stops.
        TabWidget tabs = (TabWidget) top(a).findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (TestApp.visibleText(tabs.getChildTabViewAt(i)).trim().equals(title)) {
                tabs.getChildTabViewAt(i).performClick();
                TestApp.idle();
                return;
            }
        }
        // No tab has that title, so the test fails and names it.
        throw new AssertionError("No tab " + title);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Closes whichever dialog was shown last, then idles so the effects of the dismissal run
     * before the next step.
     */
    static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.idle();
    }

    @Test
    public void aNotificationUrlOpensTheReportOrTheDateOfAServiceReport() {
        SlidingMenuActivity a = ivan();
        // A report url opens the report screen; its description WebView gets its html through
        // loadDataWithBaseURL, and that data is searched for a fragment of the expected text.
        a.handleNotificationUrl("report/101");
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof ReportTabFragment);
        assertTrue(screen(a).contains("Цифровая трансформация отрасли"));
        WebView description = (WebView) top(a).findViewById(R.id.report_description);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("цифров"));

        // Report 102 does not open a report screen: the programme opens at its date with that
        // entry listed, the service-report case of the test name.
        a.handleNotificationUrl("report/102");
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof ProgramTabFragment);
        assertTrue(screen(a).contains("10 октября 2017"));
        assertTrue(screen(a).contains("Кофе-брейк"));
    }

    @Test
    public void everyTabTitleIsWholeAndTheChosenTabStandsOut() {
        SlidingMenuActivity a = ivan();
        a.handleNotificationUrl("report/101");
        TestApp.idle();
        // Reading the screen lays the tabs out, so each TextView has the Layout the ellipsis check
        // needs.
        screen(a);
        TestApp.screenshot(a, "report-tabs");
        TabWidget tabs = (TabWidget) top(a).findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView title = (TextView) tabs.getChildTabViewAt(i);
            // Hidden tabs are skipped; each visible title must have zero ellipsized characters on
            // its first line, and the message names the tab.
            if (title.getVisibility() == View.VISIBLE) {
                assertEquals(title.getText().toString(), 0, title.getLayout().getEllipsisCount(0));
            }
        }
        // On open, tab 0 is chosen and differs from tab 1; after the marks tab is chosen, tabs 0
        // and 1 must share a colour, so neither of them is the chosen one.
        assertNotEquals(color(tabs.getChildTabViewAt(0)), color(tabs.getChildTabViewAt(1)));
        tab(a, string(R.string.marks));
        assertEquals(color(tabs.getChildTabViewAt(1)), color(tabs.getChildTabViewAt(0)));
    }

    static int color(View tab) {
        // Reads the drawable of the background's current state; it must be a ColorDrawable, or the
        // cast fails.
        return ((ColorDrawable) tab.getBackground().getCurrent()).getColor();
    }

    @Test
    public void aGradeIsSent() {
        SlidingMenuActivity a = openSessionReport("Практика внедрения цифровых сервисов");
        tab(a, string(R.string.marks));
        ((SeekBar) top(a).findViewById(R.id.seekBar)).setProgress(4);
        click(top(a), R.id.evaluate);
        assertEquals(string(R.string.rating_sent_successfully), dialogText().trim());
        assertTrue(screen(a).contains("Ваша оценка"));
        // After a successful send the evaluate button is gone, so a report is marked once.
        assertEquals(View.GONE, top(a).findViewById(R.id.evaluate).getVisibility());
        assertEquals(4, EventApplication.getInstance().getEventInfo().findReportById(103).my_mark);
    }

    @Test
    public void notesAreStoredAndSent() {
        SlidingMenuActivity a = openSessionReport("Практика внедрения цифровых сервисов");
        tab(a, string(R.string.item_notes));
        click(top(a), R.id.buttonAddNote);
        type(top(a), R.id.note_title_editor, "Пилот");
        // The body has a line break and the characters <, > and &; the share intent must carry it
        // unchanged.
        type(top(a), R.id.note_body, "Начать с одного цеха\nЗатем <склад> & ремонт");
        click(top(a), R.id.note_button_save);
        assertTrue(screen(a).contains("Начать с одного цеха"));
        // The note is stored in the local database under report id 103 and read back through
        // DbHelper.
        assertEquals("Пилот", DbHelper.getNoteByReportId(a, 103).title);

        click(top(a), R.id.send);
        // Send starts a chooser whose EXTRA_INTENT wraps the ACTION_SEND intent carrying subject
        // and text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Пилот", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Начать с одного цеха\nЗатем <склад> & ремонт", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void aHistoryNoteIsAddedAndEdited() throws Exception {
        SlidingMenuActivity a = openSessionReport("Практика внедрения цифровых сервисов");
        // The first save happens before any body is typed; it must be refused with the error
        // dialog.
        click(top(a), R.id.markComplete);
        click(top(a), R.id.note_button_save);
        assertEquals("Ошибка при отправке записи", dialogText().trim());
        // the server keeps nothing of the refused note: Ivan's notes are the seed's two
        assertEquals(2, ProgramTest.client("ivan@example.ru", "ivan2017").getRequest("eventinfo")
                .data.optJSONObject("data").optJSONArray("prm_history").length());
        dismissDialog();
        type(top(a), R.id.note_body, "Внедрено во всех цехах");
        click(top(a), R.id.note_button_save);
        // With a body the save succeeds, and the new entry then appears on the statistics tab.
        assertEquals("Спасибо, запись сохранена", dialogText().trim());
        dismissDialog();
        tab(a, "Статистика");
        assertTrue(screen(a).contains("Внедрено во всех цехах"));

        ViewGroup history = (ViewGroup) top(a).findViewById(R.id.history_list);
        // Tapping the second history entry opens it for editing; after saving, the new text must
        // show and the old text must be gone.
        history.getChildAt(1).performClick();
        TestApp.idle();
        type(top(a), R.id.note_body, "Согласован пилот в двух подразделениях.");
        click(top(a), R.id.note_button_save);
        dismissDialog();
        tab(a, "Статистика");
        TestApp.screenshot(a, "report-history");
        assertTrue(screen(a).contains("Согласован пилот в двух подразделениях."));
        assertFalse(screen(a).contains("Согласован пилот в одном подразделении."));
    }

    @Test
    public void aQuestionIsAskedAndLiked() throws Exception {
        SlidingMenuActivity a = openSessionReport("Практика внедрения цифровых сервисов");
        tab(a, string(R.string.item_experts));
        ViewGroup questions = (ViewGroup) top(a).findViewById(R.id.question_list);
        // Liking the second question must raise its count to 1; the message prints the list on
        // failure.
        questions.getChildAt(1).findViewById(R.id.likes_count).performClick();
        TestApp.idle();
        assertTrue(TestApp.visibleText(questions), TestApp.visibleText(questions).contains("Как оценивали экономический эффект?\nСоколова Ольга\n1 нравится"));

        click(top(a), R.id.askQuestionButton);
        ((ViewGroup) top(a).findViewById(R.id.listViewExperts)).getChildAt(0).performClick();
        TestApp.idle();
        assertTrue(screen(a).contains("Вопрос наставнику"));
        type(top(a), R.id.question, "Сколько длился пилот?");
        click(top(a), R.id.askQuestion);
        assertEquals("Спасибо, ваш вопрос отправлен", dialogText().trim());
        dismissDialog();
        // Two steps back must return to the questions tab, which then lists the new question.
        a.onBackPressed();
        a.onBackPressed();
        TestApp.idle();
        assertTrue(TestApp.visibleText(top(a)).contains("Сколько длился пилот?"));

        // Another participant asks; the push about it refreshes the list.
        JSONObject question = new JSONObject().put("question", "Где взять методичку?").put("report_id", 103);
        // Another user posts a question straight to the server; the app learns of it only through
        // the push handled next.
        ProgramTest.client("petr@example.ru", "petr2017").postRequest("reports/103/question", question, true);
        Bundle push = new Bundle();
        push.putString("alert_type", "report_question");
        push.putString("id", "103");
        // handleServerUpdates must report the bundle as handled; alert_type and id name the report
        // whose questions are refreshed.
        assertTrue(a.handleServerUpdates(push));
        TestApp.idle();
        TestApp.screenshot(a, "report-questions");
        assertTrue(TestApp.visibleText(top(a)).contains("Где взять методичку?"));
    }

    @Test
    public void materialsAreSentByEmailAndOpened() {
        SlidingMenuActivity a = openSessionReport("Практика внедрения цифровых сервисов");
        tab(a, string(R.string.materials));
        View material = ((ViewGroup) top(a).findViewById(R.id.listViewMaterials)).getChildAt(0);
        // The material is selected before send; the confirmation dialog is the only check that the
        // send worked.
        material.performClick();
        click(top(a), R.id.send);
        assertEquals(string(R.string.report_materials_sent), dialogText().trim());

        // The file icon starts an ACTION_VIEW intent typed application/pdf.
        click(material, R.id.file_icon);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // On a device with no app that views it, the download just ends.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(material, R.id.file_icon);
        assertTrue(screen(a).contains(string(R.string.materials)));
    }

    @Test
    public void aStepFormIsFilledAndStored() {
        SlidingMenuActivity a = openSessionReport("Практика внедрения цифровых сервисов");
        // lo_report opens the list of step forms for the report.
        click(top(a), R.id.lo_report);
        assertTrue(screen(a).contains("Электронный журнал обходов"));
        click(top(a), R.id.new_form);
        ViewGroup fields = (ViewGroup) top(a).findViewById(R.id.fields_list);
        type(fields.getChildAt(0), R.id.text, "Цифровой двойник цеха");
        ViewGroup options = (ViewGroup) top(a).findViewById(R.id.options);
        // The second option is picked, and the next screen must show the results fields.
        options.getChildAt(1).performClick();
        click(top(a), R.id.next_screen);
        assertTrue(screen(a).contains("Результаты"));

        // Back with unsaved changes asks first.
        a.onBackPressed();
        TestApp.idle();
        assertTrue(dialogText().contains("Закрыть без сохранения?"));
        dismissDialog();

        // Finishing saves the form: the list shows its title, and form_answers grows to three with
        // the new answer at index 0 under the key TITLE.
        click(top(a), R.id.form_finish);
        TestApp.screenshot(a, "step-form-list");
        assertTrue(screen(a).contains("Цифровой двойник цеха"));
        assertEquals(3, EventApplication.getInstance().getUserInfo().form_answers.size());
        assertEquals("Цифровой двойник цеха", EventApplication.getInstance().getUserInfo().form_answers.get(0).getTextValue("TITLE", null));
    }

    static String text(View field, int id) {
        return ((TextView) field.findViewById(id)).getText().toString();
    }

    static int images(View field) {
        return ((ViewGroup) field.findViewById(R.id.image_list)).getChildCount();
    }

    @Test
    public void eachDateAndImageOfAStepFormGoesToItsOwnField() {
        SlidingMenuActivity a = openSessionReport("Практика внедрения цифровых сервисов");
        click(top(a), R.id.lo_report);
        click(top(a), R.id.new_form);
        ViewGroup fields = (ViewGroup) top(a).findViewById(R.id.fields_list);
        // Both date fields start at today in the human English format. Field 2 is checked again
        // after the picker, to show that the picker changes only field 1.
        String today = Utils.formatDateHumanEn(new Date());
        assertEquals(today, text(fields.getChildAt(2), R.id.note_date));
        click(fields.getChildAt(1), R.id.note_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, so SEPTEMBER with day 1 gives 2017-09-01.
        picker.updateDate(2017, Calendar.SEPTEMBER, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(Utils.formatDateHumanEn("2017-09-01"), text(fields.getChildAt(1), R.id.note_date));
        assertEquals(today, text(fields.getChildAt(2), R.id.note_date));
        type(fields.getChildAt(0), R.id.text, "Цифровой двойник цеха");
        ((ViewGroup) top(a).findViewById(R.id.options)).getChildAt(0).performClick();
        click(top(a), R.id.next_screen);

        // Photos, then a scheme; then the photo is deleted again.
        click(fields.getChildAt(3), R.id.addImage);
        Screens.pickImage(a, Screens.sampleImage());
        click(fields.getChildAt(4), R.id.addImage);
        Screens.pickImage(a, Screens.sampleImage());
        assertEquals(1, images(fields.getChildAt(3)));
        assertEquals(1, images(fields.getChildAt(4)));
        ((ViewGroup) fields.getChildAt(3).findViewById(R.id.image_list)).getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        click(top(a), R.id.form_finish);

        StepFormAnswer answer = EventApplication.getInstance().getUserInfo().form_answers.get(0);
        // DATE holds the picked day as 2017-09-01 and DATE_END today's date via Utils.formatDate.
        // PHOTOS has no answer once its only image is deleted, and SCHEMES keeps its one image.
        assertEquals("2017-09-01", answer.getDateValue("DATE", null));
        assertEquals(Utils.formatDate(new Date()), answer.getDateValue("DATE_END", null));
        assertNull(answer.findAnswer("PHOTOS"));
        assertEquals(1, answer.findAnswer("SCHEMES").images.size());
    }
}
