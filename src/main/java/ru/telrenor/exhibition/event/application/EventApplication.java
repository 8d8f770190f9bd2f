/*
 * Holds process-wide state for the app: the single Application instance, conference and user info,
 * the API service, the data load task, the current activity, and lazily built image loaders.
 * onCreate stores the instance for the static accessors and sets Russian as the default locale. It
 * then builds the user agent string and the ApiService from the saved login token, and sets the
 * launcher badge to the unread message count. Conference info, user info and the current activity
 * live in static fields, so every caller shares them. The activity field is read and written only
 * under mStaticLockObj.
 */
package ru.telrenor.exhibition.event.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.dataload.DataLoadTask;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;

public class EventApplication extends Application {

    /**
     * Stays at this plain value if initUserAgent fails; otherwise it is replaced by the build time
     * and version name.
     */
    public static String UserAgent = "MEA";

    /**
     * Set in onCreate; getInstance and getAppContext return null until then.
     */
    private static EventApplication mEventApplication;

    private static ConferenceInfo eventInfo;
    private static UserInfo userInfo;
    private DataLoadTask dataTask;
    private ApiService mApiService;

    private static Activity mCurrentActivity = null;

    /**
     * Guards mCurrentActivity in the three accessors below.
     */
    static final Object mStaticLockObj = new Object();
    public static String notificationsData = null;

    public static EventApplication getInstance() {
        return mEventApplication;
    }

    public static Context getAppContext() {
        return mEventApplication;
    }

    public ConferenceInfo getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(ConferenceInfo info) {
        eventInfo = info;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
        // info must not be null, because its announces are handed to DbHelper right after the
        // field is set.
        DbHelper.storeMessages(this, info.announces);
    }

    public DataLoadTask getDataTask() {
        return dataTask;
    }

    public void setDataTask(DataLoadTask task) {
        dataTask = task;
    }

    public ApiService getApiService() {
        return mApiService;
    }

    public void setApiService(ApiService apiService) {
        mApiService = apiService;
    }

    public Activity getCurrentActivity() {
        synchronized (mStaticLockObj) {
            return mCurrentActivity;
        }
    }

    public void setCurrentActivity(Activity currentActivity) {
        synchronized (mStaticLockObj) {
            mCurrentActivity = currentActivity;
        }
    }

    /**
     * Clears the field only when the given activity is the stored one, so a call from an activity
     * that is no longer current leaves the newer one in place.
     */
    public void clearActivityIfCurrent(Activity currActivity) {
        synchronized (mStaticLockObj) {
            if ((mCurrentActivity != null)
                    && ( mCurrentActivity.equals(currActivity) ))
                mCurrentActivity = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first, so the static accessors already work while the rest of onCreate runs.
        mEventApplication = this;
        // Replaces the process-wide default locale before the user agent and API service are set
        // up.
        Locale locale = new Locale("ru");
        Locale.setDefault(locale);

        initUserAgent();
        initApiService();
        // Any failure while counting unread messages or setting the badge is swallowed, so it
        // cannot abort onCreate.
        try {
            int badgeCount = DbHelper.countUnreadMessages(getApplicationContext());
            ShortcutBadger.setBadge(getApplicationContext(), badgeCount);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the version name from the package info, or "unknown" after the exception is reported
     * through ExeptionsHandler.
     */
    public String getVersionName() {
        String vn;
        try{
            PackageInfo pi = getPackageManager().getPackageInfo( getPackageName(), 0);
            vn = pi.versionName;
        } catch (Exception e) {
            ExeptionsHandler.getInstance().handleException(getApplicationContext(), e);
            vn = "unknown";
        }
        return vn;
    }

    public String getOsVersion() {
        // The name is that of the VERSION_CODES constant whose value is this SDK level.
        String name = "";
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                // There is no break, so if several constants have this value the last one visited
                // wins; if none does, the result is the release followed by a space, e.g. SDK 26
                // on release 8.0.0 gives "8.0.0 O".
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    name = field.getName();
                }
            } catch (Exception e) {
            }
        }
        return Build.VERSION.RELEASE + " "+name;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Takes the timestamp of the classes.dex entry inside the installed package file as the build
     * time, giving e.g. "MEA Build <formatted time> 1.2". On any failure the exception is reported
     * and UserAgent keeps its previous value.
     */
    private void initUserAgent() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            String s = Utils.formatDateTime(
                    new Date(time));
            zf.close();
            EventApplication.UserAgent = "MEA Build "+s+" "+pi.versionName;
        } catch (Exception e) {
            ExeptionsHandler.getInstance().handleException(getApplicationContext(), e);
        }
    }

    private void initApiService() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Empty string when no token has been saved yet.
        String loginToken = prefs.getString("login_token", "");
        mApiService = new ApiService(getApplicationContext(), loginToken);
    }

    /**
     * Created on first request and reused afterwards, with ImageLoader's default required size.
     */
    ImageLoader mImgLoaderRegular = null;
    public ImageLoader getImageLoader() {
        if (mImgLoaderRegular == null) {
            mImgLoaderRegular = new ImageLoader(this);
        }
        return mImgLoaderRegular;
    }

    /**
     * A separate instance with required size 512, so its setting does not affect the regular
     * loader.
     */
    ImageLoader mImgLoaderLarge = null;
    public ImageLoader getLargeImageLoader() {
        if (mImgLoaderLarge == null) {
            mImgLoaderLarge = new ImageLoader(this);
            mImgLoaderLarge.setRequiredSize(512);
        }
        return mImgLoaderLarge;
    }



}
