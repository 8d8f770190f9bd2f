package ru.telrenor.exhibition.event.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.facebook.signin.FacebookSignIn;

import org.json.JSONObject;

import java.util.UUID;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.ui.DataLoadActivity;
import ru.telrenor.mea.gpr2017.ui.RegistrationActivity;

/**
 * Login screen: login and password (a two-step login answers with a code typed into the login
 * field), guest entry, Facebook entry and the way to registration. UserLoginTask does the request.
 */
public class LoginActivity extends Activity {

   private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
   static final int REQUEST_REGISTRATION = 1;

   UserLoginTask mAuthTask = null;

   String mEmail;
   String mPassword;
   String token;

   EditText mEmailView;
   private EditText mPasswordView;
   private View mLoginFormView;
   private View mLoginStatusView;

   /**
    * The id of this installation, made once and kept in the default preferences, where
    * NotificationsService reads it as the device token.
    */
   public static synchronized String uuid(Context context) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String uniqueID = prefs.getString(PREF_UNIQUE_ID, null);
      if (uniqueID == null) {
         uniqueID = UUID.randomUUID().toString();
         prefs.edit().putString(PREF_UNIQUE_ID, uniqueID).commit();
      }
      return uniqueID;
   }

   /**
    * Keeps the token, gives the application a service that sends it and goes on to the data load.
    * A registration ends here as well.
    */
   static void startWithToken(Activity activity, String token) {
      PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
            .edit().putString("login_token", token).commit();
      EventApplication.getInstance().setApiService(new ApiService(activity.getApplicationContext(), token));
      activity.startActivity(new Intent(activity, DataLoadActivity.class));
      activity.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_login);

      mEmailView = (EditText) findViewById(R.id.email);
      mPasswordView = (EditText) findViewById(R.id.password);
      mLoginFormView = findViewById(R.id.login_form);
      mLoginStatusView = findViewById(R.id.login_status);

      // The last login typed is offered again.
      mEmailView.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_code", ""));

      findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            attemptLogin(LoginMode.RegisteredUser, null);
         }
      });
      findViewById(R.id.guest_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            attemptLogin(LoginMode.Guest, null);
         }
      });
      findViewById(R.id.facebook_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            FacebookSignIn.signIn(LoginActivity.this, new FacebookSignIn.Callback() {
               @Override
               public void onSignedIn(JSONObject profile) {
                  attemptLogin(LoginMode.Facebook, profile);
               }

               @Override
               public void onCancelled() {
               }
            });
         }
      });
      findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            startActivityForResult(new Intent(LoginActivity.this, RegistrationActivity.class), REQUEST_REGISTRATION);
         }
      });
   }

   /**
    * After a two-step answer the login field holds the confirmation code, which is sent as the
    * login with the same password.
    */
   void attemptLogin(LoginMode mode, JSONObject facebookInfo) {
      if (mAuthTask != null) {
         return;
      }
      mEmail = mEmailView.getText().toString();
      mPassword = mPasswordView.getText().toString();

      showProgress(true);
      mAuthTask = new UserLoginTask(this);
      mAuthTask.facebookInfo = facebookInfo;
      mAuthTask.execute(mode);
   }

   void showProgress(boolean show) {
      mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
      mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
   }

   void onLoginSuccessful() {
      startWithToken(this, token);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A registration that succeeded has gone on to the data load itself.
      if (requestCode == REQUEST_REGISTRATION && resultCode == RESULT_OK) {
         finish();
      }
   }
}
