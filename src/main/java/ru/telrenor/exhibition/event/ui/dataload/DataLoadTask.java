package ru.telrenor.exhibition.event.ui.dataload;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.service.NotificationsService;
import ru.telrenor.mea.gpr2017.ui.LandingActivity;
import ru.telrenor.mea.gpr2017.ui.LoginActivity;

/**
 * Loads the user and the conference as ReloadDataTask does. When the server can't be reached,
 * the last good backup is used instead. Then the notifications service starts and the landing
 * screen opens.
 */
public class DataLoadTask extends AsyncTask<Void, Void, Boolean> {

    private Activity mActivity;
    private final ApiService mApiService;

    private UserInfo mUserInfo;
    private ConferenceInfo mConference;
    private boolean mFromBackup = false;

    public DataLoadTask(Activity activity) {
        mActivity = activity;
        mApiService = EventApplication.getInstance().getApiService();
    }

    /**
     * A re-created DataLoadActivity takes over the running task.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The conference is loaded only if the user loaded.
        mUserInfo = mApiService.loadUser();
        if (mUserInfo != null) {
            mConference = mApiService.loadConference();
        }
        if (mUserInfo == null || mConference == null) {
            try {
                mUserInfo = mApiService.recoverLastBackupUser();
                mConference = mApiService.recoverLastBackupEvent();
                mFromBackup = true;
            } catch (Exception e) {
                Log.e("SBE/DataLoad", "No backup to recover", e);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        EventApplication eventApplication = EventApplication.getInstance();
        eventApplication.setDataTask(null);
        if (loaded) {
            eventApplication.setUserInfo(mUserInfo);
            eventApplication.setEventInfo(mConference);
            // Only data fresh from the server becomes the new last good backup.
            if (!mFromBackup) {
                mApiService.moveBackupToLastGood();
            }
            mUserInfo.readChatStatus(mActivity);
            mConference.markNewsRead(mActivity);

            eventApplication.startService(new Intent(eventApplication, NotificationsService.class));

            mActivity.startActivity(new Intent(mActivity, LandingActivity.class));
            mActivity.finish();
        } else {
            // Neither the server nor a backup: the user is taken back to the login screen.
            Dialog dialog = ViewUtils.createToastDialog(mActivity, R.string.error_loading_data, Toast.LENGTH_LONG);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
                    mActivity.finish();
                }
            });
            dialog.show();
        }
    }
}
