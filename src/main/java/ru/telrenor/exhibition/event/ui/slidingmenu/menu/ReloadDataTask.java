/*
 * Reloads user and conference data off the main thread behind a spinner that cannot be cancelled.
 * On success it publishes both to the application singleton and runs follow-up steps; on failure
 * it only shows an error toast. AsyncTask sets the call order: onPreExecute shows the dialog,
 * doInBackground loads into the fields, and onPostExecute dismisses the dialog and applies the
 * result.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class ReloadDataTask extends AsyncTask<String, String, String> {
	
	private final Activity mActivity;
	private final EventApplication mEventApplication;
	private final ApiService mApiService;
	private final ProgressDialog mRefreshDialog;
	
	/**
	 * Written on the background thread and read in onPostExecute. mConference stays null when the
	 * user load fails.
	 */
	private UserInfo mUserInfo;
	private ConferenceInfo mConference;
	
	public ReloadDataTask(Activity activity) {
		
		mActivity = activity;
		mEventApplication = EventApplication.getInstance();
		mApiService = mEventApplication.getApiService();
		// initProgressDialog reads mActivity, so mActivity must be assigned before this call.
		mRefreshDialog = initProgressDialog(activity);
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		mRefreshDialog.setIndeterminate(true);
		mRefreshDialog.show();
	}
	
	@Override
	protected String doInBackground(String... strings) {
		
		String errMsg = null;
		// The conference is loaded only if the user loaded, and both must load. A null return means
		// success; any non-null value shows the generic error toast.
		mUserInfo = mApiService.loadUser();
		if (mUserInfo == null) {
			errMsg = "error";
		} else {
			mConference = mApiService.loadConference();
			if (mConference == null) {
				errMsg = "error";
			}
		}
		return errMsg;
	}
	
	@Override
	protected void onPostExecute(String errMsg) {
		
		mRefreshDialog.dismiss();
		if (errMsg != null) {
			ViewUtils.createToastDialog(mActivity, mActivity.getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
		} else {
			// Both objects are published together, only after both loads succeeded. The follow-up
			// calls below then act on these newly loaded objects.
			EventApplication.getInstance().setUserInfo(mUserInfo);
			EventApplication.getInstance().setEventInfo(mConference);
			mApiService.moveBackupToLastGood();
			mUserInfo.readChatStatus(mActivity);
			mConference.markNewsRead(mActivity);
		}
	}
	
	private ProgressDialog initProgressDialog(Activity activity) {
		
		ProgressDialog refreshDialog = new ProgressDialog(activity);
		refreshDialog.setMessage(mActivity.getString(R.string.refresh_data_title));
		refreshDialog.setIndeterminate(true);
		refreshDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		refreshDialog.setIndeterminate(true);
		// The user cannot dismiss the dialog; only onPostExecute closes it.
		refreshDialog.setCancelable(false);
		return refreshDialog;
	}
}
