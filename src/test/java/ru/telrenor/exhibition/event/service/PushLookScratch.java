package ru.telrenor.exhibition.event.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import ru.telrenor.exhibition.event.TestApp;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushLookScratch extends PushTest {
    @Test
    public void look() throws Exception {
        login();
        mariaCommentsFeedback3();
        push();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("POPUP:\n" + text(popup));
        TestApp.screenshot(menu, "push-popup-activity");
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        System.out.println("JUMP:\n" + TestApp.visibleText(menu.getWindow().getDecorView()));
        TestApp.screenshot(menu, "push-popup-jump");
        TestApp.pressHome();
        mariaWritesToChat1();
        push();
        System.out.println("NOTIF: " + notifications().get(0).extras);
        tapNotification();
        System.out.println("CHAT:\n" + TestApp.visibleText(menu.getWindow().getDecorView()));
        TestApp.screenshot(menu, "push-chat-tap");
    }
}
