package ru.telrenor.exhibition.event.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import ru.telrenor.exhibition.event.service.ApiService;

/**
 * Application-wide housekeeping on the application context.
 */
public class EventApplicationHelper {

    private static EventApplicationHelper mInstance = null;

    public static synchronized EventApplicationHelper getInstance() {
        if (mInstance == null) {
            mInstance = new EventApplicationHelper();
        }
        return mInstance;
    }

    /**
     * Deletes the data backups (backups/ and every last_good.../) and, with clearLogin, the saved
     * login, so the next start goes to the login screen; with clearDeviceId also the installation
     * id (PREF_UNIQUE_ID).
     */
    public void clearApplicationData(boolean clearLogin, boolean clearDeviceId) {
        Context context = EventApplication.getAppContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (clearLogin) {
            editor.remove("login_token");
        }
        if (clearDeviceId) {
            editor.remove("PREF_UNIQUE_ID");
        }
        editor.commit();

        File filesDir = context.getExternalFilesDir(null);
        File[] files = filesDir == null ? null : filesDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals("backups") || file.getName().startsWith("last_good")) {
                    ApiService.deleteDirectory(file);
                }
            }
        }
    }

    public void stopService(Class<?> serviceClass) {
        Context context = EventApplication.getAppContext();
        context.stopService(new Intent(context, serviceClass));
    }
}
