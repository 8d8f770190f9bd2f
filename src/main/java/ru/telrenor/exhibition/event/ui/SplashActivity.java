package ru.telrenor.exhibition.event.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.ui.DataLoadActivity;
import ru.telrenor.mea.gpr2017.ui.LoginActivity;

/**
 * The launcher screen. Without a saved login it goes to the login screen, otherwise straight to
 * the data load.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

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
