package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

/** What the tests of the content screens share: the screen on top, dialogs, picking a photo. */
final class Screens {

    private Screens() {
    }

    static SlidingMenuActivity ivan() {
        return TestApp.login("ivan@example.ru", "ivan2017");
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The view of the screen on top of the content stack. */
    static View top(SlidingMenuActivity a) {
        return a.getCurrentFragment().getView();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        TestApp.idle();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return TestApp.visibleText(dialog.getWindow().getDecorView());
    }

    /**
     * Chooses the image in the photo source dialog as from the gallery, and lets the crop screen
     * save it: the result reaches the screen as the app's own activities would deliver it.
     */
    static void pickImage(SlidingMenuActivity a, File image) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(1);
        TestApp.idle();
        ShadowActivity shadow = shadowOf(a);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        TestApp.idle();

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode & 0xffff);
        Activity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        TestApp.idle();
        TestApp.screenshot(cropScreen, "crop");
        // the crop screen prepares and saves on threads of its own: "done" counts once it is ready
        for (int i = 0; i < 1000 && !cropScreen.isFinishing(); i++) {
            cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            TestApp.idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadow.receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        TestApp.idle();
    }

    /** A picture from the stand-in's files, as the gallery would hand it over. */
    static File sampleImage() {
        return new File("stubs/server/data/files/user2.png").getAbsoluteFile();
    }
}
