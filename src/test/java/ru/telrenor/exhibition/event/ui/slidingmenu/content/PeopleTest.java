/*
 * Drives the people screens of the sliding-menu activity under Robolectric, against a local test
 * server that is started before and stopped after each test. Each test logs in with TestApp.login
 * and opens a menu item with TestApp.openMenuItem. It then reads the screen back as plain text
 * through text, which flattens the fragment's view with TestApp.visibleText, so assertions are
 * substring checks. clickRow and tickWorkgroup simulate taps on list rows and on the workgroup
 * filter dialog, then call TestApp.idle so queued work finishes before the screen is read. The
 * starring test also queries the server with the app's session token, to check that the change was
 * stored and not only displayed.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.expert.ExpertsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.partners.PartnersFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

/** Experts, participants, partners, a person's profile and the rating, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleTest {

    SlidingMenuActivity menu;

    @Before
    public void login() {
        TestApp.startServer();
        menu = TestApp.login("ivan@example.ru", "ivan2017");
    }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /**
     * Visible text of the fragment's root view; callers use contains on it, so a match anywhere on
     * the screen passes.
     */
    static String text(Fragment screen) {
        return TestApp.visibleText(screen.getView());
    }

    /** Clicks the row of the list whose text contains the name; returns the screen on top. */
    Fragment clickRow(Fragment screen, String name) {
        // The list is looked up by the experts_list id even on the participants screen, since
        // clickRow is also called on the participants fragment.
        ListView list = (ListView) screen.getView().findViewById(R.id.experts_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter instead of reading laid-out children, so every
            // adapter item is checked, not only those currently on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (TestApp.visibleText(row).contains(name)) {
                // Position and id are both passed as i, so the item-click handler sees the adapter
                // position as the row id as well.
                list.performItemClick(row, i, i);
                TestApp.idle();
                // The click replaces the content, so the new top fragment is read from the
                // activity rather than from screen.
                return menu.getCurrentFragment();
            }
        }
        // Reached only when no row's text contains the name; the message names what was missing.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void expertsListTheSpeakersAndOpenTheirProfiles() {
        Fragment experts = TestApp.openMenuItem(menu, Items.item_experts);
        TestApp.screenshot(menu, "people-experts");

        // The experts screen must be an ExpertsListFragment, show both seeded experts and leave
        // out one seeded participant, so it is a filtered list rather than every user.
        assertTrue(experts instanceof ExpertsListFragment);
        assertTrue(text(experts).contains("Кузнецова Мария"));
        assertTrue(text(experts).contains("Соколова Ольга"));
        assertFalse(text(experts).contains("Иванов Пётр"));

        // Opening a row pushes a ProfileFragment whose card must show that person's job title,
        // e-mail and session.
        Fragment profile = clickRow(experts, "Соколова Ольга");
        TestApp.screenshot(menu, "people-profile");
        assertTrue(profile instanceof ProfileFragment);
        String card = text(profile);
        assertTrue(card.contains("Эксперт по качеству данных"));
        assertTrue(card.contains("olga@example.ru"));
        assertTrue(card.contains("Экспертная сессия: качество данных"));
    }

    @Test
    public void searchAndWorkgroupFilterNarrowTheList() {
        Fragment experts = TestApp.openMenuItem(menu, Items.item_experts);
        EditText search = (EditText) experts.getView().findViewById(R.id.experts_search);

        // the search matches name or company, in any case
        search.setText("ЦЕНТР");
        assertTrue(text(experts).contains("Соколова Ольга"));
        assertFalse(text(experts).contains("Кузнецова Мария"));
        // A query with no match shows the empty-list message instead of rows.
        search.setText("нет такого");
        assertTrue(text(experts).contains("Никого не найдено"));
        // Clearing the search restores the full list first, so the workgroup checks below are not
        // narrowed by the earlier query.
        search.setText("");

        // ticking a workgroup keeps its members; "Все" brings everyone back
        tickWorkgroup("Спикеры");
        assertTrue(text(experts).contains("Кузнецова Мария"));
        assertFalse(text(experts).contains("Соколова Ольга"));
        tickWorkgroup("Все");
        assertTrue(text(experts).contains("Соколова Ольга"));
    }

    void tickWorkgroup(String group) {
        // The filter button is the first child of the activity's top-right container, outside the
        // fragment, so it is found through menu.
        View filterButton = ((android.view.ViewGroup) menu.findViewById(R.id.top_right_custom_container)).getChildAt(0);
        filterButton.performClick();
        TestApp.idle();
        // The filter opens a dialog; the most recently shown dialog is taken to be the workgroup
        // chooser.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView groups = (ListView) dialog.findViewById(R.id.selector_wrapper);
        TestApp.visibleText(dialog.getWindow().getDecorView());   // lays the rows out
        // Only laid-out children are searched, so a group whose row is not laid out is never
        // ticked.
        for (int i = 0; i < groups.getChildCount(); i++) {
            // Each row is cast to a CheckBox; only a row whose label equals the group exactly is
            // ticked, and the other rows keep their state.
            CheckBox box = (CheckBox) groups.getChildAt(i);
            if (group.equals(box.getText().toString())) {
                box.setChecked(true);
            }
        }
        // jump_button applies the choice; the idle call lets the list refresh before the caller
        // asserts.
        dialog.findViewById(R.id.jump_button).performClick();
        TestApp.idle();
    }

    @Test
    public void participantsAreTheOthersWithoutExperts() {
        Fragment participants = TestApp.openMenuItem(menu, Items.item_participants);

        // The participants screen must list the two seeded participants and omit both another user
        // and an expert.
        assertTrue(text(participants).contains("Иванов Пётр"));
        assertTrue(text(participants).contains("Морозова Анна"));
        assertFalse(text(participants).contains("Смирнов Иван"));
        assertFalse(text(participants).contains("Кузнецова Мария"));
    }

    @Test
    public void profileStarringReachesTheServer() throws Exception {
        Fragment profile = clickRow(TestApp.openMenuItem(menu, Items.item_participants), "Иванов Пётр");

        profile.getView().findViewById(R.id.profile_star).performClick();
        TestApp.idle();

        assertTrue(text(profile).contains("Убрать из избранного"));
        String token = EventApplication.getInstance().getApiService().getToken();
        // A new client with the app's token reads the contacts back from the server, so the check
        // is on stored state, not on the button label.
        JSONArray contacts = new ApiHttpClient(token).getRequest("contacts").data.getJSONArray("data");
        for (int i = 0; i < contacts.length(); i++) {
            // Only the contact whose server id is 3 is checked for starred being true.
            if (contacts.getJSONObject(i).getInt("id") == 3) {
                assertTrue(contacts.getJSONObject(i).getBoolean("starred"));
            }
        }
    }

    @Test
    public void partnersListTheEventsPartnersUnderItsTitle() {
        Fragment partners = TestApp.openMenuItem(menu, Items.item_partners);
        TestApp.screenshot(menu, "people-partners");

        assertTrue(partners instanceof PartnersFragment);
        assertTrue(text(partners).contains("ПАО «Телренор»"));
        assertTrue(text(partners).contains("Партнёр деловой программы"));
        // The screen title sits in the activity's content_title view, outside the fragment, so it
        // is read through menu.
        assertTrue(TestApp.visibleText(menu.findViewById(R.id.content_title)).contains("Партнёры форума"));
    }

    @Test
    public void ratingShowsTheTopAndTheUsersOwnPlace() {
        Fragment rating = TestApp.openMenuItem(menu, Items.item_rating);
        TestApp.screenshot(menu, "people-rating");

        String shown = text(rating);
        assertTrue(shown.contains("Ваше место: 3"));
        assertTrue(shown.contains("Баллов: 120"));
        // Order is checked by position in the rendered text: the first name must appear before the
        // second.
        assertTrue(shown.indexOf("Кузнецова Мария") < shown.indexOf("Соколова Ольга"));
        // Counts the laid-out children of rating_list, not the adapter's items; exactly five are
        // expected.
        assertEquals(5, ((android.view.ViewGroup) rating.getView().findViewById(R.id.rating_list)).getChildCount());
    }
}
