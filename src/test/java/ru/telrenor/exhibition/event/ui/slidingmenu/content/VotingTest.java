/*
 * These tests cover the poll and check-list screens, answering them, and the statistics that
 * follow. Each test runs against a local server. The helpers below drive the poll form: `openPoll`
 * clicks a list row by its shown text, and `question` picks the answers view of question n.
 * `choose` clicks matching buttons anywhere in that subtree, and `answerText` types into a text
 * question. `answerFirstQuestions` carries poll 1 up to its third question, which is a text one,
 * so each caller decides how that question ends. The tests then check four things: the dialog
 * text, the type of the current fragment, a poll's `attempts` in the event info, and the
 * statistics screens reached through `ProgramTest.screen` and `ReportTest.tab`.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.ProgramTest.screen;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.click;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.dialogText;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.ivan;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.string;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.top;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollFormFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollStatsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

/** Polls and check-lists: the lists, answering, statistics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VotingTest {

    @Before
    public void startServer() {
        // Paired with `stopServer`, so the server is up for the whole of each test method.
        TestApp.startServer();
    }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /** Clicks the row of the poll list that shows the title. */
    static void openPoll(SlidingMenuActivity a, int listId, String title) {
        // Only the list's direct children are searched, and the first row whose text contains the
        // title is clicked.
        ViewGroup list = (ViewGroup) top(a).findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.visibleText(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                TestApp.idle();
                return;
            }
        }
        // The message includes the whole list's text, so a failure shows which titles were
        // present.
        throw new AssertionError("No poll " + title + " in\n" + TestApp.visibleText(list));
    }

    /** The answers of question number (from 0) of the poll form. */
    static View question(SlidingMenuActivity a, int number) {
        // The answers of question n sit at the odd child positions of the form body: question 0 is
        // child 1, and question 2 is child 5.
        return ((ViewGroup) top(a).findViewById(R.id.poll_list_body)).getChildAt(2 * number + 1);
    }

    static void choose(View root, String text) {
        // Clicks every radio button or checkbox in the subtree whose text equals the given text
        // exactly; if nothing matches, nothing is clicked and no error is raised.
        if (root instanceof CompoundButton && text.equals(((CompoundButton) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                choose(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** Opens poll 1 from the poll list and answers its radio and checkbox questions. */
    static SlidingMenuActivity answerFirstQuestions() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_votings);
        // Each answer is submitted with the submit button inside that question's own view before
        // the next question is used.
        openPoll(a, R.id.polls_list_common, "Оценка пленарного заседания");
        click(top(a), R.id.start_poll_button);
        // The first question is answered with a radio choice and the second with a checkbox; the
        // third, a text question, is left for the caller.
        choose(question(a, 0), "Отлично");
        click(question(a, 0), R.id.poll_form_submit);
        choose(question(a, 1), "Докладчики");
        click(question(a, 1), R.id.poll_form_submit);
        return a;
    }

    @Test
    public void theListsTellOpenFromClosedAndLeadToStatistics() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_votings);
        String open = TestApp.visibleText(top(a).findViewById(R.id.polls_list_common));
        String closed = TestApp.visibleText(top(a).findViewById(R.id.polls_list_closed));
        assertTrue(open.contains("Оценка пленарного заседания") && open.contains("Какие темы вам интересны?"));
        assertTrue(closed.contains("Опрос перед форумом") && closed.contains("Итоги экспертной сессии"));
        // Check-lists are listed under their own menu item, never among the polls.
        assertFalse(open.contains("Чек-лист") || closed.contains("Чек-лист"));

        // A closed poll shows each option's share of the answers.
        openPoll(a, R.id.polls_list_closed, "Опрос перед форумом");
        assertTrue(a.getCurrentFragment() instanceof PollStatsFragment);
        // The stats rows show each option's title, a newline, then its share.
        assertTrue(screen(a).contains("Новых знаний\n66%"));
        assertTrue(screen(a).contains("Знакомств\n33%"));

        // Check-lists: the answered one shows its score on a pie.
        TestApp.openMenuItem(a, Items.item_checklists);
        TestApp.screenshot(a, "checklists");
        // In the check-lists the answered one sits first in the closed list and shows its pie; an
        // unanswered one hides the pie entirely.
        View answered = ((ViewGroup) top(a).findViewById(R.id.polls_list_closed)).getChildAt(0);
        assertEquals(View.VISIBLE, answered.findViewById(R.id.pie_chart).getVisibility());
        assertTrue(TestApp.visibleText(answered).contains("Чек-лист: качество данных"));
        // Either decimal separator is accepted, since the formatting may follow the locale.
        assertTrue(TestApp.visibleText(answered).matches("(?s).*86[.,]7%.*"));
        View notAnswered = ((ViewGroup) top(a).findViewById(R.id.polls_list_common)).getChildAt(0);
        assertEquals(View.GONE, notAnswered.findViewById(R.id.pie_chart).getVisibility());
    }

    @Test
    public void anAnsweredPollIsCountedAndNotOfferedAgain() {
        SlidingMenuActivity a = answerFirstQuestions();
        answerText(question(a, 2), "Больше практики");
        click(question(a, 2), R.id.poll_form_submit);
        // Submitting the last question thanks the user, reports the points awarded and returns to
        // the poll list.
        assertEquals("Спасибо за участие.\nВам начислено 10 баллов", dialogText().trim());
        assertTrue(a.getCurrentFragment() instanceof VotingsFragment);

        openPoll(a, R.id.polls_list_common, "Оценка пленарного заседания");
        // An answered poll is not opened again; an alert says it was answered.
        assertEquals(string(R.string.alert_poll_answered), dialogText().trim());

        // The statistics of the poll, from its report, count the new answer.
        a.handleNotificationUrl("report/101");
        TestApp.idle();
        ReportTest.tab(a, "Чек-лист");
        openPoll(a, R.id.polls_list_closed, "Оценка пленарного заседания : Статистика");
        TestApp.screenshot(a, "poll-stats");
        assertTrue(screen(a).contains("Отлично\n66%"));
        assertTrue(screen(a).contains("Хорошо\n33%"));
    }

    /** Types the answer of a text question. */
    static void answerText(View question, String text) {
        // The text input is the first child of the question's options wrapper.
        ViewGroup field = (ViewGroup) question.findViewById(R.id.options_selector_wrapper);
        ((EditText) field.getChildAt(0)).setText(text);
    }

    @Test
    public void aQuestionLeftUnansweredIsRefused() {
        // the last question, a text one, left blank
        SlidingMenuActivity a = answerFirstQuestions();
        // A blank text question blocks the submit, and `attempts` staying at 0 shows nothing was
        // recorded.
        click(question(a, 2), R.id.poll_form_submit);
        assertEquals(string(R.string.all_questions_are_mandatory), dialogText().trim());
        assertEquals(0, EventApplication.getInstance().getEventInfo().findPollById(1).attempts);

        TestApp.openMenuItem(a, Items.item_votings);
        openPoll(a, R.id.polls_list_common, "Какие темы вам интересны?");
        click(top(a), R.id.start_poll_button);
        // A checkbox question with nothing ticked is refused with its own message before the blank
        // text question gets its turn.
        click(question(a, 0), R.id.poll_form_submit);
        assertEquals(string(R.string.poll_select_one_or_more), dialogText().trim());
        choose(question(a, 0), "Аналитика");
        click(question(a, 0), R.id.poll_form_submit);
        click(question(a, 1), R.id.poll_form_submit);
        assertEquals(string(R.string.all_questions_are_mandatory), dialogText().trim());
        assertTrue(a.getCurrentFragment() instanceof PollFormFragment);
        assertEquals(0, EventApplication.getInstance().getEventInfo().findPollById(2).attempts);
    }

    @Test
    public void aFailedSendShowsTheServersError() throws Exception {
        SlidingMenuActivity a = answerFirstQuestions();
        // The same user answers on another device first.
        String token = PreferenceManager.getDefaultSharedPreferences(a).getString("login_token", "");
        JSONObject answer = new JSONObject().put("question_id", "11").put("answers", new JSONArray().put(112));
        // Answering poll 1 directly on the server first makes the app's own submit below be
        // rejected.
        new ApiHttpClient(token).postRequest("polls/1", new JSONObject().put("answers", new JSONArray().put(answer)), true);

        answerText(question(a, 2), "Больше практики");
        click(question(a, 2), R.id.poll_form_submit);
        // The server's error text reaches the dialog, and the form stays open.
        assertEquals("Вы уже ответили на этот опрос", dialogText().trim());
        assertTrue(a.getCurrentFragment() instanceof PollFormFragment);
    }

    @Test
    public void aCheckListWithATextQuestionShowsItsScore() {
        SlidingMenuActivity a = ivan();
        // The vote URL opens check-list 5 straight at its form, without passing through the list.
        a.handleNotificationUrl("vote/5");
        TestApp.idle();
        click(top(a), R.id.start_poll_button);
        choose(question(a, 0), "Пилот");
        click(question(a, 0), R.id.poll_form_submit);
        choose(question(a, 1), "Да");
        click(question(a, 1), R.id.poll_form_submit);
        answerText(question(a, 2), "Не хватало времени");
        click(question(a, 2), R.id.poll_form_submit);
        // The score message may carry whitespace around it and either decimal separator.
        assertTrue(dialogText(), dialogText().matches("(?s)\\s*Эффективность практики составляет 80[.,]0%\\s*"));
        assertFalse(a.getCurrentFragment() instanceof PollFormFragment);
    }

    @Test
    public void pollsThatAnUpdateBringsAreListed() {
        SlidingMenuActivity a = ivan();
        // none were loaded before: the lists' own update brings them
        EventApplication.getInstance().getEventInfo().polls.clear();
        TestApp.openMenuItem(a, Items.item_votings);
        assertTrue(screen(a).contains("Оценка пленарного заседания"));
        assertTrue(screen(a).contains("Опрос перед форумом"));
        assertFalse(screen(a).contains(string(R.string.polls_blank)));

        // The same again for check-lists, which were refilled when the poll list updated.
        EventApplication.getInstance().getEventInfo().polls.clear();
        TestApp.openMenuItem(a, Items.item_checklists);
        assertTrue(screen(a).contains("Чек-лист: практика внедрения"));
        assertTrue(screen(a).contains("Чек-лист: качество данных"));
        assertFalse(screen(a).contains(string(R.string.polls_blank)));
    }

    @Test
    public void aVoteUrlOpensAnOpenPollAndTheListForAClosedOne() {
        SlidingMenuActivity a = ivan();
        // An open poll's URL opens its form directly, while a closed poll's URL lands on the poll
        // list.
        a.handleNotificationUrl("vote/2");
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof PollFormFragment);
        assertTrue(screen(a).contains("Какие темы вам интересны?"));

        a.handleNotificationUrl("vote/3");
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof VotingsFragment);
    }
}
