/*
 * Robolectric tests of push handling as Ivan sees it. Before each test the server is started and
 * Ivan logs in through TestApp, and the resulting SlidingMenuActivity is kept in menu. A test has
 * Maria act through the server's API with maria(). Then push() builds the messaging service that
 * the manifest declares and gives it an empty message, after which the app fetches its updates.
 * The checks read the menu counters, the messages stored through DbHelper, the notifications and
 * dialogs Robolectric recorded, and the fragment on screen. The later tests call showPopup,
 * updateMenu and handleNotificationUrl directly to pin down the rules those flows rest on.
 */
package ru.telrenor.exhibition.event.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.ui.dataload.DataLoadActivity;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback.FeedbackDetailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollFormFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.WakeUpReceiver;
import ru.telrenor.mea.gpr2017.service.MessageBroadcastReceiver;
import ru.telrenor.mea.gpr2017.service.NotificationsService;
import ru.telrenor.mea.gpr2017.ui.SplashActivity;

/**
 * Pushes as Ivan gets them: Maria acts through the stand-in server, which queues a push for Ivan;
 * the push service (absent here) would then hand a message to the app's messaging service, which
 * the test does in its place. The app fetches its updates and shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The activity that the login leaves open; tests navigate from it and read its current
     * fragment.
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

    /**
     * The Robolectric application, used for system services, package queries and broadcasts.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Maria posts through the stand-in server's API, as her app would. */
    static JSONObject maria(String path, JSONObject body) throws Exception {
        // Logs Maria in anew on every call and takes the token from the data.data.token path of
        // the session answer.
        JSONObject session = new JSONObject().put("mode", "login").put("login", "maria@example.ru").put("password", "maria2017");
        String token = new ApiHttpClient(null).postRequest("session", session, false).data.getJSONObject("data").getString("token");
        // Posts Maria's request with her token; the result is the inner data object, or null when
        // the answer has none.
        return new ApiHttpClient(token).postRequest(path, body, true).data.optJSONObject("data");
    }

    static void mariaWritesToChat1() throws Exception {
        maria("chats/1/message", new JSONObject().put("message", "Жду вопроса"));
    }

    static void mariaCommentsFeedback3() throws Exception {
        maria("feedback/3/comment", new JSONObject().put("text", "Начните с пилотного цеха"));
    }

    /**
     * The push service hands a message to the service that the app declares for its messages (its
     * data plays no part: the app then fetches its updates).
     */
    static void push() throws Exception {
        // Asks the package manager which service of this package handles the messaging action, so
        // the test drives whatever class the manifest names; get(0) fails when none is declared.
        List<ResolveInfo> declared = app().getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()), 0);
        Class<?> service = Class.forName(declared.get(0).serviceInfo.name);
        FirebaseMessagingService messaging = (FirebaseMessagingService) Robolectric
                .buildService(service.asSubclass(Service.class)).create().get();
        // The message has no data at all; the idle that follows lets the fetch it starts finish
        // before the caller checks anything.
        messaging.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap()));
        TestApp.idle();
    }

    static List<Notification> notifications() {
        // Every notification posted to the shadowed NotificationManager so far.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the only system notification. */
    static void tapNotification() throws Exception {
        // Fails unless exactly one notification was posted, then sends its content intent the way
        // a tap would.
        assertEquals(1, notifications().size());
        notifications().get(0).contentIntent.send();
        TestApp.idle();
    }

    /** The counter on the item's menu row as it is drawn ("" for none). */
    static String counter(SlidingMenuActivity a, Items item) {
        // Matches the menu entry by identity with the Items constant, builds that row's view and
        // reads its counter; a hidden counter gives "", and an item absent from the menu fails the
        // test.
        ListView list = (ListView) a.findViewById(R.id.listViewMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                TextView counter = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.TextViewCounter);
                return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
            }
        }
        throw new AssertionError(item + " is not in the menu");
    }

    static String text(AlertDialog dialog) {
        // The visible text of the dialog's whole window, title and buttons included.
        return TestApp.visibleText(dialog.getWindow().getDecorView());
    }

    LandingActivity toLanding() {
        // The back button of the top menu leads to the landing screen; follow() returns the
        // activity it started.
        menu.findViewById(R.id.buttonContentTopMenuBack).performClick();
        return (LandingActivity) TestApp.follow();
    }

    @Test
    public void pushedUpdatesAreFetchedAndShown() throws Exception {
        // At login, NotificationsService is the first service started.
        assertEquals(NotificationsService.class.getName(),
                shadowOf(app()).getAllStartedServices().get(0).getComponent().getClassName());
        // Before any push the menu shows 3 unread chat messages and 1 news item.
        assertEquals("3", counter(menu, Items.item_chats));
        assertEquals("1", counter(menu, Items.item_news));
        mariaWritesToChat1();
        // Maria also opens a group chat with user 1 and posts a news item; both ids are kept so
        // they can be found after the push.
        int chat = maria("chats/group", new JSONObject().put("to", new JSONArray().put(1))).getInt("id");
        int news = maria("newsfeed", new JSONObject().put("title", "Итоги дня").put("text", "Спасибо всем!")).getInt("id");

        push();

        // A single push brings in all three changes: the chats counter goes from 3 to 4, the news
        // counter from 1 to 2, and the new chat and news item appear in the loaded data.
        assertEquals("4", counter(menu, Items.item_chats));
        assertNotNull(EventApplication.getInstance().getUserInfo().findChatById(chat));
        assertEquals("2", counter(menu, Items.item_news));
        assertEquals("Итоги дня", EventApplication.getInstance().getEventInfo().findNewsById(news).getTitle());
        // in the foreground nothing goes to the system tray
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aPopupShowsTheAnnounceAndJumpsToItsTarget() throws Exception {
        // The unread count before the push, so the effect of the push and of reading it can be
        // measured exactly.
        int unread = DbHelper.countUnreadMessages(app());
        mariaCommentsFeedback3();
        push();

        // one row with the text and the server's date, counted once
        List<AnnounceInfo> rows = new ArrayList<>();
        // Keeps only the stored messages with the comment announce's title; exactly one must
        // match, and its date must equal the date of the announce with the same id in the user
        // data.
        for (AnnounceInfo row : DbHelper.getMessages(app())) {
            if ("Новый комментарий к вашему обращению".equals(row.title)) {
                rows.add(row);
            }
        }
        assertEquals(1, rows.size());
        assertEquals(EventApplication.getInstance().getUserInfo().findAnnounceById(rows.get(0).id).date, rows.get(0).date);
        assertEquals(unread + 1, DbHelper.countUnreadMessages(app()));

        // The same announce also shows as a dialog with its title and Maria's comment, preceded by
        // her name.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertTrue(text(popup).contains("Новый комментарий к вашему обращению"));
        assertTrue(text(popup).contains("Кузнецова Мария: Начните с пилотного цеха"));
        // Confirming the popup marks the message read, which brings the count back to its value
        // before the push. It also opens the detail of the feedback Maria commented on.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(unread, DbHelper.countUnreadMessages(app()));
        assertTrue(menu.getCurrentFragment() instanceof FeedbackDetailFragment);
        WebView content = (WebView) menu.getCurrentFragment().getView().findViewById(R.id.webViewContent);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Можно ли внедрять ПРМ частично?"));
    }

    @Test
    public void aChatNotificationTappedInTheBackgroundOpensTheChat() throws Exception {
        // With the app in the background, the push goes to the system tray instead, titled with
        // message_conference and with the sender's name before the text.
        TestApp.pressHome();
        mariaWritesToChat1();
        push();

        Notification notification = notifications().get(0);
        assertEquals(app().getString(R.string.message_conference), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Кузнецова Мария: Жду вопроса", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the chat that the message was posted in, showing the
        // message.
        tapNotification();
        assertTrue(menu.getCurrentFragment() instanceof ChatMessagesFragment);
        assertTrue(TestApp.visibleText(menu.getCurrentFragment().getView()).contains("Жду вопроса"));
    }

    @Test
    public void aSilentPushTappedOnTheLandingScreenOpensItsUrl() throws Exception {
        // Here the app is left from the landing screen, so the tap must first start the sliding
        // menu, and that activity opens the chat.
        toLanding();
        TestApp.pressHome();
        mariaWritesToChat1();
        push();

        tapNotification();
        SlidingMenuActivity opened = (SlidingMenuActivity) TestApp.follow();
        assertTrue(opened.getCurrentFragment() instanceof ChatMessagesFragment);
    }

    @Test
    public void aPopupTappedOnTheLandingScreenOpensInTheSlidingMenu() throws Exception {
        // The popup's notification is tapped with the landing screen behind it; once the started
        // activity is followed, the latest dialog holds the announce.
        toLanding();
        TestApp.pressHome();
        mariaCommentsFeedback3();
        push();

        tapNotification();
        TestApp.follow();
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).contains("Новый комментарий к вашему обращению"));
    }

    /** Nothing in the app sends this type yet. */
    static void sendUpdateBroadcast() {
        // An explicit broadcast to MessageBroadcastReceiver, with action
        // NotificationReceiverIntent and broadcast_type set to broadcast_type_update.
        app().sendBroadcast(new Intent("NotificationReceiverIntent").setClass(app(), MessageBroadcastReceiver.class)
                .putExtra("broadcast_type", "broadcast_type_update"));
    }

    @Test
    public void anUpdateBroadcastReloadsTheData() throws Exception {
        // over the sliding menu, which stops while the data is gone
        sendUpdateBroadcast();
        // From the sliding menu, the broadcast leads through DataLoadActivity and ends on the
        // landing screen.
        assertTrue(TestApp.follow() instanceof DataLoadActivity);
        assertTrue(TestApp.follow() instanceof LandingActivity);

        // and over the landing screen
        int news = maria("newsfeed", new JSONObject().put("title", "Итоги дня").put("text", "Спасибо всем!")).getInt("id");
        assertNull(EventApplication.getInstance().getEventInfo().findNewsById(news));
        sendUpdateBroadcast();
        assertTrue(TestApp.follow() instanceof DataLoadActivity);
        assertTrue(TestApp.follow() instanceof LandingActivity);
        assertNotNull(EventApplication.getInstance().getEventInfo().findNewsById(news));
    }

    @Test
    public void theUnreadMessagesShowOnTheLauncherBadge() throws Exception {
        mariaCommentsFeedback3();
        push();
        // The count after the push is the number both the menu row and the badge must show.
        int unread = DbHelper.countUnreadMessages(app());

        // a launcher is on this device while the menu draws the row (see TestApp: it is off otherwise)
        ComponentName splash = new ComponentName(app(), SplashActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(splash, launcher);
        try {
            // Drawing the notifications row shows the unread count while the launcher filter is in
            // place.
            assertEquals(String.valueOf(unread), counter(menu, Items.item_notifications));
        } finally {
            // The filter is removed in finally, so the launcher is gone whichever way the assert
            // ends.
            shadowOf(app().getPackageManager()).clearIntentFilterForActivity(splash);
        }
        // The last broadcast sent must be the badge update, with badge_count equal to the unread
        // count; the default of -1 makes a missing extra fail.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(unread, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void theWakeUpReceiverIsDeclaredAndReceives() throws Exception {
        // An explicit intent for the class, so the package manager resolves it to the receiver the
        // manifest declares.
        Intent wakeUp = new Intent().setClass(app(), WakeUpReceiver.class);
        List<ResolveInfo> declared = app().getPackageManager().queryBroadcastReceivers(wakeUp, 0);
        // the system makes the declared receiver and hands it the broadcast (Robolectric delivers
        // only broadcasts whose action a declared filter names, and this receiver has no filter)
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(declared.get(0).activityInfo.name).newInstance();
        assertTrue(receiver instanceof WakeUpReceiver);
        // Passes as long as onReceive returns without throwing.
        receiver.onReceive(app(), wakeUp);
    }

    // ---- the rules these rest on ----

    @Test
    public void aPopupIsShownOnceWhateverBringsItBack() throws Exception {
        // shown in the background activity, then its notification is tapped
        TestApp.pressHome();
        // The popup is shown while the app is in the background, and a notification is posted as
        // well.
        mariaCommentsFeedback3();
        push();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        tapNotification();
        // Tapping must not build a second dialog, which the identity check on the latest dialog
        // shows.
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
        // the tap brings the sliding menu forward, and it takes the push queued for it: seen already
        assertTrue(TestApp.follow() instanceof SlidingMenuActivity);
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPushTappedWhileTheAppWasClosedHasItsUpdatesFetchedAtStart() throws Exception {
        // Maria's message is sent before the process restarts, so after the restart its updates
        // are only on the server.
        mariaWritesToChat1();
        TestApp.restartProcess();
        // Starts the splash with the extras of a tapped chat push; here the id is a string.
        TestApp.launch(new Intent(app(), SplashActivity.class)
                .putExtra("alert_type", "chat_message").putExtra("id", "1").putExtra("url", "chat/1"));
        TestApp.follow();

        // After the start, the pending push data has been consumed and the fetched message has
        // come up as a notification.
        assertNull(EventApplication.notificationsData);
        assertEquals("Кузнецова Мария: Жду вопроса", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** A popup push as NotificationsService keeps it and hands it on to the sliding menu. */
    void popup(long pushId, String alertType, int id) throws Exception {
        // The stored row and the bundle carry the same push_id; the id is put into the bundle as a
        // long.
        JSONObject data = new JSONObject().put("alert_type", alertType).put("id", id);
        DbHelper.storeNotificationsAsMessages(app(), new JSONArray().put(new JSONObject()
                .put("push_id", pushId).put("mode", "popup").put("title", "Новое на форуме").put("data", data)));
        Bundle push = new Bundle();
        push.putString("alert_type", alertType);
        push.putString("mode", "popup");
        push.putLong("push_id", pushId);
        push.putLong("id", id);
        // Shows the popup on the sliding menu and confirms it, so the caller can check where the
        // confirmation led.
        menu.showPopup(push);
        TestApp.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    @Test
    public void popupsForAPollOrAReportNotInTheDataJumpToNoneOfThem() throws Exception {
        // A poll id that the data lacks still opens the votings list.
        popup(9001, "poll_available", 999);
        assertTrue(menu.getCurrentFragment() instanceof VotingsFragment);
        Fragment top = menu.getCurrentFragment();
        // A report id that the data lacks leaves the current fragment in place, which is checked
        // by identity.
        popup(9002, "report_changed", 999);
        assertSame(top, menu.getCurrentFragment());
    }

    @Test
    public void aChatPushMatchingTheLaunchOpensItsChat() {
        // as NotificationsService hands it on: the id extra is a long
        Bundle push = new Bundle();
        // With launch_notification set to yes and a chat alert with id 1, the menu opens that
        // chat.
        push.putString("launch_notification", "yes");
        push.putString("alert_type", "chat_message");
        push.putLong("id", 1);
        menu.updateMenu(push);
        TestApp.idle();
        assertTrue(menu.getCurrentFragment() instanceof ChatMessagesFragment);
    }

    @Test
    public void voteUrlsOpenAnOpenPollOrTheListAndUnknownUrlsOpenNothing() {
        // vote/1 leads to the poll form and vote/3 to the votings list.
        menu.handleNotificationUrl("vote/1");
        TestApp.idle();
        assertTrue(menu.getCurrentFragment() instanceof PollFormFragment);
        menu.handleNotificationUrl("vote/3");
        TestApp.idle();
        assertTrue(menu.getCurrentFragment() instanceof VotingsFragment);

        Fragment top = menu.getCurrentFragment();
        // None of these URLs opens anything. They are an unknown poll, an unknown news item, a
        // feedback path, a path with an extra segment and a full web address; one idle after all
        // of them leaves the same fragment on top.
        for (String url : new String[] {"vote/999", "news/999", "feedback/7", "news/1/2", "http://example.ru/news/1"}) {
            menu.handleNotificationUrl(url);
        }
        TestApp.idle();
        assertSame(top, menu.getCurrentFragment());
    }
}
