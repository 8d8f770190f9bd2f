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


import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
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
        return shadowOf((WebView) root.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void helpSectionsOpenToTheirQuestions() {
        SlidingMenuActivity a = ivan();
        TestApp.openMenuItem(a, Items.item_help);
        View help = top(a);
        assertTrue(TestApp.visibleText(help).contains("Приложение"));
        assertFalse(TestApp.visibleText(help).contains("Как задать вопрос докладчику?"));

        ViewGroup sections = (ViewGroup) help.findViewById(R.id.faq_list);
        sections.getChildAt(1).findViewById(R.id.section_title).performClick();
        assertTrue(TestApp.visibleText(help).contains("Как задать вопрос докладчику?"));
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

        click(contacts, R.id.help_question_send);
        assertTrue(dialogText().contains("Пожалуйста, напишите ваш вопрос"));

        ((EditText) contacts.findViewById(R.id.help_question)).setText("Будет ли парковка?");
        click(contacts, R.id.help_question_send);
        assertTrue(dialogText().contains(string(R.string.question_sent_to_organizators)));
        assertEquals("", ((EditText) contacts.findViewById(R.id.help_question)).getText().toString());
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

        a.replaceAllContent(new MainFragment());
        TestApp.idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(LandingActivity.class.isAssignableFrom(classOf(next)));
        assertTrue(a.isFinishing());
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** True when the middle of the view is drawn, i.e. it shows its image (drawing loads it in steps). */
    private static boolean showsAnImage(View view) {
        TestApp.visibleText(view.getRootView());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20 && !((SubsamplingScaleImageView) view).isImageLoaded(); i++) {
            view.draw(new Canvas(bitmap));
            TestApp.idle();
        }
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) != 0;
    }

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
        String url = EventApplication.getInstance().getEventInfo().maps.get(1).getUrl();
        assertTrue(new FileCache(a).getFile(url).exists());
    }

    @Test
    public void downloadedMapIsReusedFromTheCache() {
        SlidingMenuActivity a = ivan();
        openMap(a, 0);
        TestApp.stopServer();

        openMap(a, 0);
    }

    private static void openMaterial(SlidingMenuActivity a, String title) {
        TestApp.openMenuItem(a, Items.item_materials);
        ListView list = (ListView) top(a).findViewById(R.id.presentations_list);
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

    @Test
    public void imageMaterialIsShownInTheImageViewer() {
        SlidingMenuActivity a = ivan();
        MaterialsFragment materials = (MaterialsFragment) TestApp.openMenuItem(a, Items.item_materials);

        materials.downloadFile(System.getProperty("api.host").replace("api/v1/", "files/map1.png"));
        TestApp.idle();

        assertTrue(a.getCurrentFragment() instanceof ImageViewFragment);
        TestApp.screenshot(a, "material_image");
        assertTrue(showsAnImage(top(a).findViewById(R.id.singleMapImage)));
    }
}
