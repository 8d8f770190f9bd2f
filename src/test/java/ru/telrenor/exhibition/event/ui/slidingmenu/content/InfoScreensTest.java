/*
 * Robolectric tests that drive the sliding-menu activity returned by ivan() through the help,
 * contacts, about, main, maps and materials screens, each test against the stub server started
 * before it and stopped after it. A test opens a screen with TestApp.openMenuItem and reads the
 * current content view through top(a). It then checks visible text, the HTML last handed to a
 * WebView, dialogs, the intents the shadow application recorded, and the files kept by FileCache.
 * The map and image checks draw the image view into a bitmap until it reports its image loaded.
 * One test runs its own socket server that cuts off a map download halfway.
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

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.Map;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.maps.MapViewFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.FileCache;
import ru.telrenor.exhibition.event.utils.SubsamplingScaleImageView;
import ru.telrenor.mea.gpr2017.R;

/** The event's information screens: help, contacts, about, main, maps, materials. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest {

    @Before
    public void startServer() {
        TestApp.startServer();
    }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    private static String webText(View root, int id) {
        // These screens fill their WebViews through loadDataWithBaseURL, so the shadow's record of
        // the last such call holds the HTML the screen built.
        return shadowOf((WebView) root.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void helpSectionsOpenToTheirQuestions() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_help);
        View help = top(a);
        // Before any section is tapped only section titles are shown, so the question of the
        // second section must not yet appear.
        assertTrue(TestApp.visibleText(help).contains("Приложение"));
        assertFalse(TestApp.visibleText(help).contains("Как задать вопрос докладчику?"));

        ViewGroup sections = (ViewGroup) help.findViewById(R.id.faq_list);
        // Child 1 is the second section; tapping its title expands its question list inside the
        // same view.
        sections.getChildAt(1).findViewById(R.id.section_title).performClick();
        assertTrue(TestApp.visibleText(help).contains("Как задать вопрос докладчику?"));
        // The first question of that section: its answer is a WebView that stays hidden until the
        // question title is tapped.
        View question = ((ViewGroup) sections.getChildAt(1).findViewById(R.id.faq_section_list)).getChildAt(0);
        question.findViewById(R.id.faq_question_title).performClick();

        TestApp.screenshot(a, "help");
        assertEquals(View.VISIBLE, question.findViewById(R.id.faq_question_text).getVisibility());
        assertTrue(webText(question, R.id.faq_question_text).contains("Откройте доклад"));
    }

    @Test
    public void contactsListOrganisersAndTakeAQuestion() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_contacts);
        View contacts = top(a);
        assertTrue(TestApp.visibleText(contacts).contains("Волкова Елена Сергеевна"));
        assertTrue(webText(contacts, R.id.org_formatted_text).contains("Оргкомитет форума"));

        // The first send goes with an empty field and must be answered by a dialog that asks for
        // the question instead of sending.
        click(contacts, R.id.help_question_send);
        assertTrue(dialogText().contains("Пожалуйста, напишите ваш вопрос"));

        ((EditText) contacts.findViewById(R.id.help_question)).setText("Будет ли парковка?");
        click(contacts, R.id.help_question_send);
        assertTrue(dialogText().contains(string(R.string.question_sent_to_organizators)));
        // After a successful send the field is cleared, so the same text cannot be sent twice by a
        // second tap.
        assertEquals("", ((EditText) contacts.findViewById(R.id.help_question)).getText().toString());
    }

    @Test
    public void contactsLinkThatNoAppOpensIsLeftAlone() {
        SlidingMenuActivity a = ivan();
        // With checkActivities on, the shadow application throws ActivityNotFoundException for any
        // intent no installed activity resolves, as a device without a phone app would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestApp.openMenuItem(a, Items.item_contacts);
        WebView text = (WebView) top(a).findViewById(R.id.org_formatted_text);
        // (?s) lets .* run across line breaks and the leading .* is greedy, so the last href in
        // the HTML is kept; for "<a href=\"tel:1\">x</a>" the result is "tel:1". HTML with no link
        // comes back unchanged and fails the next check.
        String link = webText(top(a), R.id.org_formatted_text).replaceAll("(?s).*<a href=\"([^\"]+)\".*", "$1");
        assertEquals("tel:+74950000000", link);

        // this device has no app for phone numbers
        assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, link));
        TestApp.idle();
        assertTrue(TestApp.visibleText(top(a)).contains("Волкова Елена Сергеевна"));
    }

    @Test
    public void aboutShowsTheVersionAndItsReleaseNotes() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_about);

        String about = webText(top(a), R.id.webViewContent);
        assertTrue(about.contains("Ежегодный отраслевой форум"));
        assertTrue(about.contains("Версия приложения: 12.0.547"));
        assertTrue(about.contains("Регистрация на мастер-классы"));
        assertFalse(about.contains("Исправления ошибок"));
    }

    @Test
    public void mainReturnsToTheLandingScreen() {
        SlidingMenuActivity a = ivan();

        // Putting MainFragment in as the whole content makes it start LandingActivity and finish
        // this activity; idle runs the fragment transaction and what it posts.
        a.replaceAllContent(new MainFragment());
        TestApp.idle();

        // getNextStartedActivity hands back the earliest recorded intent, or null if none was
        // started, which would make classOf fail.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(LandingActivity.class.isAssignableFrom(classOf(next)));
        assertTrue(a.isFinishing());
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // The component's class name is turned back into a class so a subclass of
            // LandingActivity also passes; an unknown name fails the test as an AssertionError.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** True when the middle of the view is drawn, i.e. it shows its image (drawing loads it in steps). */
    private static boolean showsAnImage(View view) {
        TestApp.visibleText(view.getRootView());
        // The bitmap matches the view's size, so the view must already be laid out: a zero width
        // or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Up to 20 rounds of drawing and idling: each draw lets the view go on loading its tiles
        // and idle runs the work that posts.
        for (int i = 0; i < 20 && !((SubsamplingScaleImageView) view).isImageLoaded(); i++) {
            view.draw(new Canvas(bitmap));
            TestApp.idle();
        }
        view.draw(new Canvas(bitmap));
        // An untouched ARGB_8888 pixel is 0 (fully transparent), so any drawn centre differs; for
        // a 400x300 view the pixel read is (200, 150).
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) != 0;
    }

    /**
     * Opens the maps list, taps the row at the position and expects the map screen with its
     * placeholder hidden and its image drawn.
     */
    private static void openMap(SlidingMenuActivity a, int position) {
        TestApp.openMenuItem(a, Items.item_maps);
        ((ViewGroup) top(a).findViewById(R.id.mapList)).getChildAt(position).performClick();
        TestApp.idle();
        assertTrue(a.getCurrentFragment() instanceof MapViewFragment);
        assertEquals(View.GONE, top(a).findViewById(R.id.map_stub).getVisibility());
        assertTrue(showsAnImage(top(a).findViewById(R.id.singleMapImage)));
    }

    @Test
    public void mapIsDownloadedAndShown() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_maps);
        assertTrue(TestApp.visibleText(top(a)).contains("Схема выставки"));

        openMap(a, 1);

        TestApp.screenshot(a, "map");
        // The map's URL is the key FileCache uses, so an existing file means the download was
        // saved for later openings.
        String url = EventApplication.getInstance().getEventInfo().maps.get(1).getUrl();
        assertTrue(new FileCache(a).getFile(url).exists());
    }

    @Test
    public void downloadedMapIsReusedFromTheCache() {
        SlidingMenuActivity a = ivan();
        openMap(a, 0);
        // With the server down the second opening can only get the map from the file the first one
        // saved.
        TestApp.stopServer();

        openMap(a, 0);
    }

    /**
     * A server on this machine whose connection drops while it sends the map: it sends the first
     * part of the picture and resets the connection once the app has begun to save it.
     */
    private static Thread droppingServer(final ServerSocket server, final File saved) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    // the request's head ends with an empty line
                    for (int matched = 0, b; matched < 4 && (b = in.read()) != -1; ) {
                        matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
                    }
                    // The path is relative to the working directory the tests run in.
                    byte[] map = Files.readAllBytes(Paths.get("stubs/server/data/files/map1.png"));
                    OutputStream out = socket.getOutputStream();
                    // Content-Length announces the whole file while only half of it is written, so
                    // the client is still waiting for bytes when the connection goes.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + map.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(map, 0, map.length / 2);
                    out.flush();
                    // Waits at most 2000 × 5 ms = 10 s for the cache file to appear, i.e. until
                    // the app has begun writing what it received.
                    for (int i = 0; i < 2000 && !saved.exists(); i++) {
                        Thread.sleep(5);
                    }
                    // Lingering on with a zero timeout makes the close at the end of the try send
                    // a TCP reset instead of a normal end of stream.
                    socket.setSoLinger(true, 0);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void mapCutOffWhileDownloadingIsNotKept() throws Exception {
        SlidingMenuActivity a = ivan();
        // Port 0 lets the system pick a free port; a backlog of 1 on the loopback address is
        // enough for the single connection accepted.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/files/map1.png";
            // Map 0 is replaced by one whose URL points at this server, so the map screen
            // downloads from it.
            EventApplication.getInstance().getEventInfo().maps.set(0, new Map("{\"title\": \"Схема\", \"url\": \"" + url + "\"}"));
            Thread drop = droppingServer(server, new FileCache(a).getFile(url));

            // opened as the list of maps opens it (the list's thumbnail would take the connection)
            Bundle args = new Bundle();
            args.putInt("map_position", 0);
            MapViewFragment map = new MapViewFragment();
            map.setArguments(args);
            a.putContentOnTop(map);
            TestApp.idle();
            // join waits for the reset, so the check that follows sees the cache after the failed
            // download.
            drop.join();

            assertFalse(new FileCache(a).getFile(url).exists());
        }
    }

    private static void openMaterial(SlidingMenuActivity a, String title) {
        TestApp.openMenuItem(a, Items.item_materials);
        ListView list = (ListView) top(a).findViewById(R.id.presentations_list);
        // Rows are made fresh by the adapter rather than taken from the list's children, so a
        // material below the visible rows is found as well.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (TestApp.visibleText(row).contains(title)) {
                row.findViewById(R.id.file_icon).performClick();
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("No material " + title);
    }

    @Test
    public void pdfMaterialIsDownloadedAndShown() {
        SlidingMenuActivity a = ivan();

        openMaterial(a, "Практика внедрения");

        assertTrue(a.getCurrentFragment() instanceof PDFFileViewFragment);
        TestApp.screenshot(a, "material_pdf");
        assertTrue(TestApp.visibleText(top(a)).contains("PDF: presentation.pdf"));
    }

    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // The title must match exactly, not just be contained; no match fails the test.
            if (((PresentationInfo) list.getItemAtPosition(i)).title.equals(title)) {
                return i;
            }
        }
        throw new AssertionError("No material " + title);
    }

    @Test
    public void materialRowReusedForAPresentationWithAReportShowsIt() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_materials);
        ListView list = (ListView) top(a).findViewById(R.id.presentations_list);
        int workbook = position(list, "Рабочая тетрадь");
        ((PresentationInfo) list.getItemAtPosition(workbook)).show_report = false;

        // The row is first built for an item whose report is hidden, then handed back as the
        // recycled view for an item that shows its report: getView must show the report label
        // again rather than keep the hidden state.
        View row = list.getAdapter().getView(workbook, null, list);
        assertFalse(TestApp.visibleText(row).contains("ПРМ: "));
        list.getAdapter().getView(position(list, "Практика внедрения"), row, list);
        assertTrue(TestApp.visibleText(row).contains("ПРМ: "));
    }

    @Test
    public void imageMaterialIsShownInTheImageViewerAndAnUnknownOneGoesToAnApp() {
        SlidingMenuActivity a = ivan();
        MaterialsFragment materials = (MaterialsFragment) TestApp.openMenuItem(a, Items.item_materials);

        materials.downloadFile(System.getProperty("api.host").replace("api/v1/", "files/map1.png"));
        TestApp.idle();

        assertTrue(a.getCurrentFragment() instanceof ImageViewFragment);
        TestApp.screenshot(a, "material_image");
        assertTrue(showsAnImage(top(a).findViewById(R.id.singleMapImage)));

        // a file whose type its name does not tell
        a.makeContentStepBack();
        TestApp.idle();
        // A .wmv file is not shown by any in-app viewer; it is handed to another app with
        // ACTION_VIEW and the materials list stays on screen.
        materials.downloadFile(System.getProperty("api.host").replace("api/v1/", "files/recording.wmv"));
        TestApp.idle();
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The intent's data is checked by its path only, so it passes whatever directory the file
        // was saved in.
        assertTrue(viewer.getData().getPath().endsWith("/recording.wmv"));
        assertTrue(a.getCurrentFragment() instanceof MaterialsFragment);
    }
}
