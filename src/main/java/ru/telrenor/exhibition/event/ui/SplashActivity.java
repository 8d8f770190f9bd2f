package ru.telrenor.exhibition.event.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.ui.DataLoadActivity;
import ru.telrenor.mea.gpr2017.ui.LoginActivity;

/**
 * The launcher screen. Without a saved login it goes to the login screen, otherwise straight to
 * the data load. Opened from a tapped push, it hands the push's data to the notifications service.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Bundle push = getIntent().getExtras();
        if (push != null && push.getString("alert_type") != null) {
            try {
                EventApplication.notificationsData = new JSONObject().put("launch_notification", "yes")
                        .put("id", push.getString("id")).put("alert_type", push.getString("alert_type"))
                        .put("url", push.getString("url")).toString();
            } catch (Exception e) {
                ExeptionsHandler.getInstance().handleException(this, e);
            }
        }

        String loginToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("login_token", "");
        if (loginToken.equals("")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, DataLoadActivity.class));
        }
        finish();
    }
}
