/*
 * Robolectric tests of the chat list and of a single chat, drawn with native graphics so that
 * screenshots can be taken. Before each test the server is started and Ivan, user 1, logs in
 * through TestApp. Tests act through the menu, the chat rows, the top context menu and dialogs,
 * then compare the visible text with the server's copy of the chat. That copy is fetched with
 * ApiHttpClient under the app's own token. Most actions are followed by TestApp.idle(), so
 * requests have finished before anything is checked.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.gpr2017.R;

/**
 * The chat list and one chat, opened from the menu and from chat URLs. In the seed Ivan has a
 * personal chat (1) with Maria, one unread message, and a group chat (2) with two unread messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatsTest {

    /**
     * The activity left by the login; every screen under test is one of its fragments.
     */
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

    static String text(Fragment screen) {
        return TestApp.visibleText(screen.getView());
    }

    /** The chat as the server has it for the signed-in user. */
    static JSONObject serverChat(int id) {
        // Uses the token of the app's current session, so the answer is the chat as Ivan sees it;
        // it is null when the answer holds no data object.
        String token = EventApplication.getInstance().getApiService().getToken();
        return new ApiHttpClient(token).getRequest("chats/" + id).data.optJSONObject("data");
    }

    /** Whether the user is an active member of the chat on the server. */
    static boolean active(JSONObject chat, int userId) throws Exception {
        // Finds the user by id in the chat's users array and returns that user's active flag; a
        // user who is not listed counts as inactive.
        JSONArray users = chat.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == userId) {
                return users.getJSONObject(i).getBoolean("active");
            }
        }
        return false;
    }

    /** The counter on the chats row of the menu. */
    String menuCounter() {
        // Switches to the news item first, then takes the text line right after the "Чаты" line of
        // the menu's visible text; if that label is missing, the index fails.
        TestApp.openMenuItem(menu, Items.item_news);
        return TestApp.visibleText(menu.findViewById(R.id.listViewMenu)).split("Чаты\n")[1].split("\n")[0];
    }

    /** The row of the chat list that shows the text. */
    static View row(Fragment list, String text) {
        // Searches the personal list before the group list and returns the first row whose visible
        // text contains the text; if no row does, the test fails.
        for (int id : new int[] {R.id.chats_personal_list, R.id.chats_group_list}) {
            ViewGroup rows = (ViewGroup) list.getView().findViewById(id);
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (TestApp.visibleText(rows.getChildAt(i)).contains(text)) {
                    return rows.getChildAt(i);
                }
            }
        }
        throw new AssertionError(text + " not listed");
    }

    Fragment clickChat(Fragment list, String text) {
        // Clicks the row and idles, then returns whatever fragment the click opened.
        row(list, text).performClick();
        TestApp.idle();
        return menu.getCurrentFragment();
    }

    void contextMenu(String entry) {
        // Matches entries of the top context menu by exact label; a label that is not there fails
        // the test.
        ViewGroup items = (ViewGroup) menu.findViewById(R.id.top_context_menu_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (entry.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError(entry + " not in the context menu");
    }

    void send(Fragment chat, String message) {
        ((EditText) chat.getView().findViewById(R.id.chat_message_input)).setText(message);
        chat.getView().findViewById(R.id.chat_message_send).performClick();
    }

    @Test
    public void theListShowsBothKindsOfChatsAndTheUnreadCount() {
        // own messages never count: 1 unread in the personal chat, 2 in the group chat
        assertEquals("3", menuCounter());

        Fragment list = TestApp.openMenuItem(menu, Items.item_chats);
        // Saves a picture of the list as drawn, named chats-list.
        TestApp.screenshot(menu, "chats-list");

        String shown = text(list);
        // The personal heading comes before Maria's chat, and the group heading before the group
        // chat's last message.
        assertTrue(shown.indexOf("Личные чаты") < shown.indexOf("Кузнецова Мария"));
        assertTrue(shown.indexOf("Групповые чаты") < shown.indexOf("Отличная идея!"));
        assertTrue(shown.contains("Здравствуйте, Иван! Конечно."));
    }

    @Test
    public void openingAChatShowsItsMessagesAndMarksThemRead() {
        Fragment chat = clickChat(TestApp.openMenuItem(menu, Items.item_chats), "Отличная идея!");
        TestApp.screenshot(menu, "chats-messages");

        assertTrue(chat instanceof ChatMessagesFragment);
        String shown = text(chat);
        assertTrue(shown.indexOf("Соколова Ольга") < shown.indexOf("Коллеги, обсуждаем секцию здесь."));
        assertTrue(shown.indexOf("Иванов Пётр") < shown.indexOf("Отличная идея!"));

        // After group chat 2 is opened, only chat 1's unread message is left: 3 minus 2 gives 1.
        assertEquals("1", menuCounter());
        // the read state is kept on the device: a chat loaded anew reads it back
        ChatInfo reloaded = new ChatInfo(serverChat(2));
        // A chat built afresh from the server's answer gets its read state from the device,
        // leaving 0 unread for user 1.
        DbHelper.readChat(menu, reloaded);
        assertEquals(0, reloaded.getUnreadCount(1));
    }

    @Test
    public void aSentMessageReachesTheServer() {
        Fragment chat = clickChat(TestApp.openMenuItem(menu, Items.item_chats), "Здравствуйте, Иван! Конечно.");

        // Sends the reply in chat 1, which is then checked both on screen and in the server's copy
        // of the chat.
        send(chat, "Спасибо, до встречи!");
        TestApp.idle();

        assertTrue(text(chat).contains("Спасибо, до встречи!"));
        assertTrue(serverChat(1).toString().contains("Спасибо, до встречи!"));
    }

    @Test
    public void aNewChatsMessageWaitsForTheServerId() throws Exception {
        // Opens Anna's profile by clicking the row of the participants list whose text has her
        // name.
        Fragment participants = TestApp.openMenuItem(menu, Items.item_participants);
        ListView people = (ListView) participants.getView().findViewById(R.id.experts_list);
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            View row = people.getAdapter().getView(i, null, people);
            if (TestApp.visibleText(row).contains("Морозова Анна")) {
                people.performItemClick(row, i, i);
            }
        }
        TestApp.idle();

        // hold the server's answer to the new chat until a message is written: the app's tasks
        // run one after another
        final CountDownLatch hold = new CountDownLatch(1);
        // The task holds the executor until the latch opens, and meanwhile only the main looper is
        // idled, so the server's answer to the new chat cannot arrive yet.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        }.execute();
        menu.getCurrentFragment().getView().findViewById(R.id.profile_write).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chat = menu.getCurrentFragment();
        // Until that answer arrives, the new chat with contact 5 has a negative id, and a message
        // is written into it in this state.
        ChatInfo newChat = EventApplication.getInstance().getUserInfo().findChatWithContactId(5);
        assertTrue(newChat.id < 0);
        send(chat, "Анна, здравствуйте!");

        // Opening the latch lets the creation run and then the queued message; the chat takes its
        // positive server id, and the message reaches the server under that id.
        hold.countDown();
        TestApp.idle();

        assertTrue(newChat.id > 0);
        assertTrue(text(chat).contains("Анна, здравствуйте!"));
        assertTrue(serverChat(newChat.id).toString().contains("Анна, здравствуйте!"));
    }

    @Test
    public void aGroupChatStartsWithTheChosenContacts() throws Exception {
        TestApp.openMenuItem(menu, Items.item_chats);

        contextMenu("Новый чат");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView people = dialog.getListView();
        // Ticks the two contacts by name in the dialog's list, leaving every other listed person
        // unticked.
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            String name = people.getAdapter().getItem(i).toString();
            if (name.equals("Иванов Пётр") || name.equals("Морозова Анна")) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        assertTrue(menu.getCurrentFragment() instanceof ChatMessagesFragment);
        // The new chat is expected first among the group chats, already holding a server id; its
        // server members must include the two chosen contacts and not Maria.
        ChatInfo created = EventApplication.getInstance().getUserInfo().getGroupChats().get(0);
        assertTrue(created.id > 0);
        String members = serverChat(created.id).getJSONArray("users").toString();
        assertTrue(members.contains("Иванов Пётр") && members.contains("Морозова Анна"));
        assertFalse(members.contains("Кузнецова Мария"));
    }

    @Test
    public void tickedChatsAreDeletedOrLeftTogether() throws Exception {
        Fragment list = TestApp.openMenuItem(menu, Items.item_chats);

        // One chat is ticked and deleted, then the group chat is ticked and left; a single idle
        // afterwards lets both requests finish.
        row(list, "Здравствуйте, Иван! Конечно.").findViewById(R.id.chat_checkbox).performClick();
        contextMenu("Удалить отмеченные");
        row(list, "Отличная идея!").findViewById(R.id.chat_checkbox).performClick();
        contextMenu("Покинуть отмеченные");
        TestApp.idle();

        // The deleted chat disappears from the list, while the chat Ivan left stays with a note
        // that he left it.
        assertFalse(text(list).contains("Здравствуйте, Иван! Конечно."));
        assertTrue(text(list).contains("Вы покинули чат"));
        String token = EventApplication.getInstance().getApiService().getToken();
        JSONArray chats = new ApiHttpClient(token).getRequest("chats").data.getJSONArray("data");
        // On the server Ivan now has a single chat, and he is marked inactive in chat 2.
        assertEquals(1, chats.length());
        assertFalse(active(serverChat(2), 1));
    }

    @Test
    public void insideAChatOneInvitesLeavesOrDeletes() throws Exception {
        Fragment list = TestApp.openMenuItem(menu, Items.item_chats);
        clickChat(list, "Отличная идея!");

        contextMenu("Пригласить");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getAdapter().getCount());   // Anna alone is not a member yet
        // Choosing the only entry invites Anna into chat 2 on the server.
        shadowOf(dialog).clickOnItem(0);
        TestApp.idle();
        assertTrue(serverChat(2).getJSONArray("users").toString().contains("Морозова Анна"));

        // Leaving returns to the chat list and makes Ivan inactive in chat 2 on the server.
        contextMenu("Покинуть чат");
        assertTrue(menu.getCurrentFragment() instanceof ChatsFragment);
        assertFalse(active(serverChat(2), 1));

        clickChat(menu.getCurrentFragment(), "Здравствуйте, Иван! Конечно.");
        // Deleting from inside chat 1 also returns to the list, which no longer shows that chat.
        contextMenu("Удалить чат");
        assertTrue(menu.getCurrentFragment() instanceof ChatsFragment);
        assertFalse(text(menu.getCurrentFragment()).contains("Здравствуйте, Иван! Конечно."));
    }

    @Test
    public void anotherMembersMessageShowsWhenTheChatUpdates() throws Exception {
        // Maria writes to chat 1 in her own session before Ivan opens it, so the message must come
        // in when the chat loads.
        JSONObject login = new JSONObject().put("mode", "login").put("login", "maria@example.ru").put("password", "maria2017");
        String maria = new ApiHttpClient(null).postRequest("session", login, false).data.getJSONObject("data").getString("token");
        new ApiHttpClient(maria).postRequest("chats/1/message", new JSONObject().put("message", "Жду вопроса"), true);

        Fragment chat = clickChat(TestApp.openMenuItem(menu, Items.item_chats), "Здравствуйте, Иван! Конечно.");

        assertTrue(text(chat).contains("Жду вопроса"));
    }

    @Test
    public void aChatUrlOpensTheChat() {
        // A chat URL opens that chat with its earlier messages.
        menu.handleNotificationUrl("chat/1");
        TestApp.idle();

        assertTrue(menu.getCurrentFragment() instanceof ChatMessagesFragment);
        assertTrue(text(menu.getCurrentFragment()).contains("Мария, добрый день! Можно вопрос по докладу?"));
    }

    @Test
    public void aChatUnknownToTheUserFallsBackToTheList() {
        // a push that opens a chat passes its id unchecked
        Bundle push = new Bundle();
        push.putString("launch_notification", "yes");
        push.putString("alert_type", "chat_message");
        // The id is put in as an int and names no chat of Ivan's, so the chat list opens instead.
        push.putInt("id", 999);
        menu.updateMenu(push);
        TestApp.idle();

        assertTrue(menu.getCurrentFragment() instanceof ChatsFragment);
    }
}
