/*
 * Runs one login request off the UI thread and hands its outcome back to the LoginActivity that
 * created it. doInBackground builds a JSON body for one of three modes: email and password,
 * Facebook, or guest. It adds device and push-token fields through setRegistrationParams, posts
 * the body and maps the reply to an AuthResult. onPostExecute or onCancelled then runs on the UI
 * thread, clears the activity's mAuthTask reference and updates progress, fields or toasts.
 * facebookInfo must be set before execute for the Facebook branch to be taken.
 */
package ru.telrenor.exhibition.event.ui.login;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/** Represents an asynchronous login/registration task used to
 * authenticate the user. */
public class UserLoginTask extends AsyncTask<LoginMode, Void, AuthResult> {
   /**
    * Also read from the background thread, since doInBackground takes mEmail and mPassword from it
    * directly.
    */
   private LoginActivity mLoginActivity = null;
   public JSONObject facebookInfo = null;

   public UserLoginTask(LoginActivity loginActivity) {
      mLoginActivity = loginActivity;
   }

   @Override
   protected AuthResult doInBackground(LoginMode... params) {
      AuthResult result;
      try {

         ApiHttpClient client = new ApiHttpClient(null);
         JSONObject postParams = new JSONObject();
         String loginPath = "session";

         // Only the first argument is used. A Facebook mode with facebookInfo still null falls
         // through to the guest branch.
         LoginMode mode = params[0];
         //login screen logic
         if (mode == LoginMode.RegisteredUser) {
            postParams.putOpt("login", mLoginActivity.mEmail);
            postParams.putOpt("mode", "login");
            postParams.putOpt("password", mLoginActivity.mPassword);
            setRegistrationParams(postParams);
         } else if (mode == LoginMode.Facebook && facebookInfo != null) {
            loginPath = "/session";
            String uid = facebookInfo.optString("id");
            postParams.putOpt("mode", "fb");
            postParams.putOpt("fb_uid", uid);
            postParams.putOpt("access_token", facebookInfo.optString("access_token"));
            postParams.putOpt("email", facebookInfo.optString("email"));
            postParams.putOpt("first_name", facebookInfo.optString("first_name"));
            postParams.putOpt("last_name", facebookInfo.optString("last_name"));
            postParams.putOpt("photo_url", "https://graph.facebook.com/" + uid + "/picture?height=200");
            // The secret is the MD5 of first name, last name and email, concatenated in that order
            // with a fixed suffix.
            postParams.putOpt("secret", ApiService.md5(facebookInfo.optString("first_name") + facebookInfo.optString("last_name") + facebookInfo.optString("email") + "FB_REQUEST_SECRET_PLACEHOLDER"));

            setRegistrationParams(postParams);
         } else {
            postParams.putOpt("mode", "guest");
            setRegistrationParams(postParams);
         }

         ApiHttpClient.ApiResponse response = client.postRequest(loginPath, postParams, false);

         // The reply may wrap its fields in a "data" object or carry them at the top level, and
         // both shapes are read the same way.
         JSONObject data = response.data.optJSONObject("data");
         if (data == null)
            data = response.data;

         //successful authorize
         if (response.isSuccess && data.optString("mode", "").equals("authorized")) {
            mLoginActivity.token = data.optString("token");
            result = AuthResult.AUHTORIZED;
         } else
            //requires a confirmation code
            if (data.optString("mode", "").equals("2step")) {
               result = AuthResult.TWO_STEP;
            } else if (response.isException) {
               result = AuthResult.ERROR;
            } else {
               result = AuthResult.NOT_FOUND;
            }

      } catch(Exception e) {
         // Any exception while building or sending, including an empty params array, is logged,
         // passed to the handler and reported as ERROR.
         Log.e("SBE/Login", "Error:", e);
         ExeptionsHandler.getInstance().handleException(mLoginActivity, e);
         result = AuthResult.ERROR;
      }

      return result;
   }

   @Override
   protected void onPostExecute(AuthResult result) {
      // Cleared first, whatever the result, so the activity can start a new task.
      mLoginActivity.mAuthTask = null;

      if (result == AuthResult.AUHTORIZED) {
         mLoginActivity.onLoginSuccessful();
      } else if (result == AuthResult.TWO_STEP) {
         mLoginActivity.showProgress(false);
         mLoginActivity.mEmailView.setText("");
      } else if (result == AuthResult.NOT_FOUND) {
         mLoginActivity.showProgress(false);
         ViewUtils.createToastDialog(mLoginActivity, R.string.invalid_login_or_password, Toast.LENGTH_LONG).show();
      } else if (result == AuthResult.ERROR) {
         mLoginActivity.showProgress(false);
         ViewUtils.createToastDialog(mLoginActivity, R.string.server_connection_error, Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected void onCancelled() {
      mLoginActivity.mAuthTask = null;
      mLoginActivity.showProgress(false);
   }

   /**
    * Fills the device fields shared by all three modes. An exception at any step is swallowed, so
    * the request is still sent with whatever fields were added before it.
    */
   void setRegistrationParams(JSONObject postParams) {
      try {
         postParams.putOpt("app_type", "android/fcm");

         DisplayMetrics dm = new DisplayMetrics();
         mLoginActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
         // Produces a value like "<build id> <release> <device> WxH:1080x1920@480" from the build
         // constants and display metrics.
         postParams.putOpt("device_model", Build.ID + " " + Build.VERSION.RELEASE + " " + Build.DEVICE + " WxH:" + dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi);

         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mLoginActivity.getApplicationContext());

         // Stores the current mEmail under "last_code" on every login attempt, guest and Facebook
         // included. commit writes synchronously.
         prefs.edit().putString("last_code", mLoginActivity.mEmail).commit();

         postParams.putOpt("device_token", LoginActivity.uuid(mLoginActivity.getApplicationContext()));
         postParams.putOpt("fcm_token", FirebaseInstanceId.getInstance().getToken());

      } catch (Exception e) {

      }

   }
}
