/*
 * Robolectric tests of the news and feedback screens, each run against the stub server started
 * before it and stopped after it. Helpers open a list from the menu and tap the row that shows a
 * given text, or open the write form from the top bar, and post comments through the comment
 * dialog. Checks read the current content view through top(a), the HTML last loaded into a
 * WebView, the latest dialog, and the event data held by EventApplication, plus the read-news
 * store in DbHelper. Several tests reach screens through notification URLs and popups instead of
 * the menu. Two of them leave a screen before its request is answered and check where the answer
 * lands.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.click;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.dialogText;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.ivan;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.string;
import static ru.telrenor.exhibition.event.ui.slidingmenu.content.Screens.top;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Feedback;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback.FeedbackComposeFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback.FeedbackDetailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback.FeedbackListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.LoginToLikeDialog;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsComposeFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsDatailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsLikersFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.gpr2017.R;

/** News and feedback: lists, items, likes, comments, likers, writing with images, URL openings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFeedbackTest {

    @Before
    public void startServer() {
        TestApp.startServer();
    }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /** Opens the news list from the menu and taps the row that shows the text, as a user would. */
    private static View openNews(SlidingMenuActivity a, String text) {
        // The detail screen must be the current fragment after the tap; the returned view is that
        // screen's content.
        TestApp.openMenuItem(a, Items.item_news);
        tapRow((ListView) top(a).findViewById(R.id.list), text);
        assertTrue(a.getCurrentFragment() instanceof NewsDatailFragment);
        return top(a);
    }

    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is made fresh by the adapter, and performItemClick is given the position as
            // both position and id; idle lets the resulting fragment switch run.
            View row = list.getAdapter().getView(i, null, list);
            if (TestApp.visibleText(row).contains(text)) {
                list.performItemClick(row, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** The view the screen put at the right of the top bar. */
    private static View topRight(SlidingMenuActivity a) {
        // Null if the current screen put nothing at the right of the top bar.
        return ((ViewGroup) a.findViewById(R.id.top_right_custom_container)).getChildAt(0);
    }

    private static void comment(View detail, String text) {
        click(detail, R.id.add_comment);
        // The comment dialog is the latest one shown, since the tap just opened it.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.comment_text)).setText(text);
        click(dialog, R.id.buttonSend);
    }

    @Test
    public void newsListMarksTheOpenedItemRead() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_news);
        // One news item is unread before the test; opening it must drop the counter to 0 and store
        // its id (2) as read.
        assertEquals(1, NewsListFragment.getItemCounter(a));

        View detail = openNews(a, "Слайды доступны");

        TestApp.screenshot(a, "news_detail");
        assertTrue(TestApp.visibleText(detail).contains("Кузнецова Мария"));
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webViewContent)).getLastLoadDataWithBaseURL().data
                .contains("Слайды доступны"));
        assertEquals(0, NewsListFragment.getItemCounter(a));
        assertTrue(DbHelper.getReadNews(a).contains(2));
    }

    @Test
    public void likeIsSentAndTakenBack() {
        SlidingMenuActivity a = ivan();
        View detail = openNews(a, "Слайды доступны");
        // The item opens at 2 likes and the first tap lowers it to 1, so this user's like was one
        // of the two; the second tap restores it.
        assertTrue(TestApp.visibleText(detail).contains("2 нравится"));

        click(detail, R.id.likes_post_button);
        assertTrue(TestApp.visibleText(detail).contains("1 нравится"));
        click(detail, R.id.likes_post_button);
        assertTrue(TestApp.visibleText(detail).contains("2 нравится"));
    }

    @Test
    public void guestIsAskedToLogInInsteadOfLiking() {
        SlidingMenuActivity a = ivan();
        // The role is changed on the in-memory user before the item opens, so the screen sees a
        // guest.
        EventApplication.getInstance().getUserInfo().me.role = UserRole.GUEST;
        View detail = openNews(a, "Слайды доступны");

        click(detail, R.id.likes_post_button);

        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginToLikeDialog);
        assertTrue(dialogText().contains(string(R.string.login_to_like)));
        // The like count stays at 2: the guest's tap sends nothing.
        assertTrue(TestApp.visibleText(detail).contains("2 нравится"));
    }

    @Test
    public void commentsAreShownAndABlankOneIsRefused() {
        SlidingMenuActivity a = ivan();
        View detail = openNews(a, "Слайды доступны");
        // Tapping the comment count opens the comment panel inside the detail view.
        click(detail, R.id.comments_count);
        assertTrue(TestApp.visibleText(detail).contains("Отличная подборка!"));

        // A comment of spaces only counts as blank and is refused with a dialog; that dialog is
        // dismissed before the real comment is written.
        comment(detail, "   ");
        assertTrue(dialogText().contains(string(R.string.comment_empty)));

        ShadowDialog.getLatestDialog().dismiss();
        comment(detail, "Спасибо за материалы");
        TestApp.screenshot(a, "news_comments");
        assertTrue(TestApp.visibleText(detail).contains("Спасибо за материалы"));
        // Closing the panel brings back the count line, which must now include the new comment.
        click(detail, R.id.close_comments);
        assertTrue(TestApp.visibleText(detail).contains("Комментарии: 3"));
    }

    @Test
    public void likersAreListed() {
        SlidingMenuActivity a = ivan();
        View detail = openNews(a, "Слайды доступны");

        click(detail, R.id.likes_count);

        assertTrue(a.getCurrentFragment() instanceof NewsLikersFragment);
        String text = TestApp.visibleText(top(a));
        // The screen's whole text is the failure message, so a missing name shows what was there
        // instead.
        assertTrue(text, text.contains("Смирнов Иван") && text.contains("Соколова Ольга"));
    }

    @Test
    public void newsIsWrittenWithAnImage() throws Exception {
        SlidingMenuActivity a = ivan();
        writeNews(a);
        assertTrue(a.getCurrentFragment() instanceof NewsComposeFragment);
        View form = top(a);

        click(form, R.id.addImage);
        // Each picked image adds one child to image_list, tagged with the URL it was uploaded to.
        Screens.pickImage(a, Screens.sampleImage());
        ViewGroup images = (ViewGroup) form.findViewById(R.id.image_list);
        assertEquals(1, images.getChildCount());
        String url = (String) images.getChildAt(0).getTag();
        ((EditText) form.findViewById(R.id.note_body)).setText("Фото с выставки");
        TestApp.screenshot(a, "news_compose");
        click(form, R.id.note_button_save);
        // A new news item goes to moderation, and once the dialog closes the list comes back with
        // the item in it.
        assertTrue(dialogText().contains(string(R.string.news_sent_to_moderator)));
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.idle();

        assertTrue(a.getCurrentFragment() instanceof NewsListFragment);
        tapRow((ListView) top(a).findViewById(R.id.list), "Фото с выставки");
        // The detail screen carries the item's id in its arguments, which finds the posted item in
        // the event data.
        News posted = EventApplication.getInstance().getEventInfo().findNewsById(
                a.getCurrentFragment().getArguments().getInt("news_id"));
        assertEquals("Фото с выставки", posted.original_text);
        assertEquals(url, posted.original_images.get(0));
        // the served text shows the picture, and a tap on it opens it full screen
        WebView content = (WebView) top(a).findViewById(R.id.webViewContent);
        // The served HTML wraps each image in a tag whose onclick calls the page's Android
        // interface with the image's address.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<img onclick=\"Android.showImage(this.src)\" src=\"" + url + "\">"));
        showImage(content, url);
    }

    /** The page's script calls the screen's showImage on a tap of the picture. */
    private static void showImage(WebView content, String url) throws Exception {
        // The interface object the screen registered under the name "Android"; setAccessible lets
        // the reflective call go through even if its class is not public.
        Object js = shadowOf(content).getJavascriptInterface("Android");
        Method showImage = js.getClass().getMethod("showImage", String.class);
        showImage.setAccessible(true);
        showImage.invoke(js, url);
        TestApp.idle();
        // The dialog opened by showImage must hold a view tagged with the same URL, i.e. the
        // tapped picture.
        assertEquals(url, ((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView()).findViewWithTag(url).getTag());
    }

    @Test
    public void ownNewsIsEdited() {
        SlidingMenuActivity a = ivan();
        openNews(a, "Очень полезная секция");
        // On the user's own item the top-right button opens the edit form, filled with the current
        // text.
        topRight(a).performClick();
        TestApp.idle();
        View form = top(a);
        EditText body = (EditText) form.findViewById(R.id.note_body);
        assertEquals("Очень полезная секция о цифровых сервисах.", body.getText().toString());

        body.setText("Очень полезная секция, спасибо организаторам.");
        click(form, R.id.note_button_save);
        // The confirmation dialog closes and the list comes back showing the edited text.
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.idle();

        assertTrue(a.getCurrentFragment() instanceof NewsListFragment);
        assertTrue(TestApp.visibleText(top(a)).contains("спасибо организаторам"));
    }

    /** Saves a blank and a 2000-character body on the form; each is refused and nothing is posted. */
    private static void assertBodyRefused(SlidingMenuActivity a) {
        View form = top(a);
        // 2000 copies of the Cyrillic letter а make a body past the length limit.
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            tooLong.append('а');
        }
        // A body of spaces and a newline and the 2000-letter body are both refused with the same
        // limit message.
        for (String body : new String[] {"  \n ", tooLong.toString()}) {
            ((EditText) form.findViewById(R.id.note_body)).setText(body);
            click(form, R.id.note_button_save);
            assertTrue(dialogText().contains(string(R.string.news_text_limit)));
            ShadowDialog.getLatestDialog().dismiss();
            TestApp.idle();
            // The same form view must still be on top: the refused save neither closes nor
            // replaces it.
            assertTrue(top(a) == form);
        }
    }

    @Test
    public void blankOrTooLongBodyIsRefused() {
        SlidingMenuActivity a = ivan();
        writeNews(a);
        assertBodyRefused(a);

        writeFeedback(a, "question");
        assertBodyRefused(a);

        // Both lists keep their sizes, so none of the four refused saves added an item.
        assertEquals(3, EventApplication.getInstance().getEventInfo().news.size());
        assertEquals(8, EventApplication.getInstance().getEventInfo().feedback.size());
    }

    /** Opens the news list and its form for a new item (the button at the right of the top bar). */
    private static void writeNews(SlidingMenuActivity a) {
        TestApp.openMenuItem(a, Items.item_news);
        topRight(a).performClick();
        TestApp.idle();
    }

    /** Opens the section's list and its form for a new item (the context menu of the top bar). */
    private static void writeFeedback(SlidingMenuActivity a, String section) {
        openFeedback(a, section, null);
        // The first entry of the top bar's context menu opens the form for a new item.
        a.findViewById(R.id.top_context_menu_button).performClick();
        ((ViewGroup) a.findViewById(R.id.top_context_menu_container)).getChildAt(0).performClick();
        TestApp.idle();
    }

    /** Opens the section of the feedback screen and taps the row that shows the text. */
    private static View openFeedback(SlidingMenuActivity a, String section, String text) {
        TestApp.openMenuItem(a, Items.item_feedback);
        // The section is found by its view tag, as "feedback" or "question" in these tests; with a
        // null text only the list is opened.
        top(a).findViewWithTag(section).performClick();
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof FeedbackListFragment);
        if (text != null) {
            tapRow((ListView) top(a).findViewById(R.id.list), text);
            assertTrue(a.getCurrentFragment() instanceof FeedbackDetailFragment);
        }
        return top(a);
    }

    @Test
    public void feedbackItemIsCommented() {
        SlidingMenuActivity a = ivan();
        View detail = openFeedback(a, "feedback", "Удобно смотреть программу");
        click(detail, R.id.comments_count);
        assertTrue(TestApp.visibleText(detail).contains("Спасибо за отзыв!"));

        comment(detail, "Добавьте тёмную тему");

        TestApp.screenshot(a, "feedback_comments");
        assertTrue(TestApp.visibleText(detail).contains("Добавьте тёмную тему"));
        click(detail, R.id.close_comments);
        assertTrue(TestApp.visibleText(detail).contains("Комментарии: 3"));
    }

    /** A push opens the news item at once, while the screen's request is still on its way. */
    private static void leaveForNews(SlidingMenuActivity a) {
        // executePendingTransactions switches the screen at once, before idle lets the earlier
        // screen's pending request finish.
        a.handleNotificationUrl("news/2");
        a.getSupportFragmentManager().executePendingTransactions();
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof NewsDatailFragment);
        assertTrue(TestApp.visibleText(top(a)).contains("2 нравится"));
    }

    @Test
    public void feedbackAnswersThatComeAfterTheItemIsLeftAreKept() {
        SlidingMenuActivity a = ivan();
        View detail = openFeedback(a, "feedback", "Удобно смотреть программу");
        // The item is taken from the event data before it is left, so answers that land later can
        // be checked on the same object.
        Feedback item = EventApplication.getInstance().getEventInfo().findFeedbackById(7);

        detail.findViewById(R.id.comments_count).performClick();
        leaveForNews(a);

        // Reopened through its notification URL; the new comment is sent, and the screen is left
        // again before the answer comes.
        a.handleNotificationUrl("feedback/feedback/7");
        TestApp.idle();
        click(top(a), R.id.add_comment);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.comment_text)).setText("Добавьте тёмную тему");
        dialog.findViewById(R.id.buttonSend).performClick();
        leaveForNews(a);
        // The late answers must still update the item: the count is 3 and the new comment is first
        // in its list.
        assertEquals(3, item.comments_count);
        assertEquals("Добавьте тёмную тему", item.comments.get(0).text);
    }

    @Test
    public void feedbackIsWrittenWithAnImage() throws Exception {
        SlidingMenuActivity a = ivan();
        writeFeedback(a, "question");
        assertTrue(a.getCurrentFragment() instanceof FeedbackComposeFragment);
        View form = top(a);
        assertTrue(TestApp.visibleText(form).contains("Вопрос по реализации ПРМ"));

        click(form, R.id.addImage);
        Screens.pickImage(a, Screens.sampleImage());
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.image_list)).getChildCount());
        ((EditText) form.findViewById(R.id.note_body)).setText("Как считать эффект от внедрения?");
        click(form, R.id.note_button_save);
        assertTrue(dialogText().contains("Ваш запрос отправлен"));
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.idle();

        assertTrue(a.getCurrentFragment() instanceof FeedbackListFragment);
        assertTrue(TestApp.visibleText(top(a)).contains("Как считать эффект от внедрения?"));
        tapRow((ListView) top(a).findViewById(R.id.list), "Как считать эффект от внедрения?");
        WebView content = (WebView) top(a).findViewById(R.id.webViewContent);
        // The greedy leading .* with (?s) keeps the src of the last img in the HTML; HTML with no
        // img comes back whole and fails the next check.
        String url = shadowOf(content).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*<img [^>]*src=\"([^\"]+)\".*", "$1");
        assertTrue(url, url.startsWith("http://127.0.0.1"));
        showImage(content, url);
    }

    @Test
    public void notificationUrlsAndPopupsOpenNewsAndFeedback() {
        SlidingMenuActivity a = ivan();

        // Notification URLs take the forms "news/<id>" and "feedback/<section>/<id>".
        a.handleNotificationUrl("news/2");
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof NewsDatailFragment);
        assertTrue(TestApp.visibleText(top(a)).contains("2 нравится"));

        a.handleNotificationUrl("feedback/feedback/7");
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof FeedbackDetailFragment);
        assertTrue(shadowOf((WebView) top(a).findViewById(R.id.webViewContent)).getLastLoadDataWithBaseURL().data
                .contains("Удобно смотреть программу офлайн."));

        // The announce "Ответ на ваше обращение" points at feedback/feedback/7.
        a.makeContentStepBack();
        // After the step back, a popup is shown from a bundle carrying the announce's id as a
        // long.
        Bundle popup = new Bundle();
        popup.putLong("id", 2);
        a.showPopup(popup);
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("Оргкомитет ответил на ваш отзыв о приложении."));
        // The positive button follows the announce's link to feedback item 7, which is checked
        // through the detail screen's arguments.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof FeedbackDetailFragment);
        assertEquals(7, a.getCurrentFragment().getArguments().getInt("feedback_id"));
    }
}
