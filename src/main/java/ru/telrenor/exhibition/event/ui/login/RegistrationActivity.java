/*
 * Registers a participant either from the typed form fields or from a Facebook profile. Both paths
 * send their request through the application's API service and share the mOnRegistered and
 * mOnFailed callbacks. Success hands the returned token to LoginActivity, and failure brings the
 * form back with a message. A picture picked through another app is first copied into the cache
 * directory and kept in mPhoto. It is only uploaded if it was picked before the next register()
 * call.
 */
package ru.telrenor.exhibition.event.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.signin.FacebookSignIn;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * Registration of a new participant, by the form (with an optional photo) or with the Facebook
 * profile. The server answers like a login, with a token, and the app goes on as after a login.
 */
public class RegistrationActivity extends Activity {

   /**
    * Request code that onActivityResult matches to recognise the picture picker's answer.
    */
   static final int REQUEST_PHOTO = 1;

   /**
    * Stays null until a picture has been copied, so a registration without a photo passes null to
    * postRegistration; once set it is reused by every later attempt.
    */
   private File mPhoto = null;
   private View mFormView;
   private View mStatusView;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_registration);

      // The two views that showProgress swaps, so only one of the form and the progress indicator
      // is visible at a time.
      mFormView = findViewById(R.id.registration_form);
      mStatusView = findViewById(R.id.registration_status);

      findViewById(R.id.registration_photo_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PHOTO);
         }
      });
      findViewById(R.id.registration_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            register();
         }
      });
      findViewById(R.id.registration_facebook_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            FacebookSignIn.signIn(RegistrationActivity.this, new FacebookSignIn.Callback() {
               @Override
               public void onSignedIn(JSONObject profile) {
                  // The form is hidden before the request starts, so the registration button can't
                  // be pressed again while it runs; mOnFailed shows the form again.
                  showProgress(true);
                  EventApplication.getInstance().getApiService().postFacebookRegistration(profile, true, mOnRegistered, mOnFailed);
               }

               @Override
               public void onCancelled() {
               }
            });
         }
      });
   }

   /**
    * Sends the six fields as typed, with no checks here, so an empty field goes to the server as
    * an empty string.
    */
   void register() {
      ContactInfo user = new ContactInfo();
      user.first_name = textOf(R.id.registration_first_name);
      user.last_name = textOf(R.id.registration_last_name);
      user.contact_email = textOf(R.id.registration_email);
      user.contact_phone = textOf(R.id.registration_phone);
      user.company_name = textOf(R.id.registration_company);
      user.job_title = textOf(R.id.registration_job_title);

      showProgress(true);
      EventApplication.getInstance().getApiService().postRegistration(user, mPhoto, mOnRegistered, mOnFailed);
   }

   private String textOf(int id) {
      // Assumes every id passed in belongs to an EditText; any other view type would throw
      // ClassCastException on the cast.
      return ((EditText) findViewById(id)).getText().toString();
   }

   private final ApiResponseRunnable mOnRegistered = new ApiResponseRunnable() {
      @Override
      public void run() {
         // The result is set before handing over, so whichever activity opened this screen sees
         // success; the token is read from the "data" object nested in the response body.
         setResult(RESULT_OK);
         LoginActivity.startWithToken(RegistrationActivity.this, response.data.optJSONObject("data").optString("token"));
      }
   };

   private final ApiResponseRunnable mOnFailed = new ApiResponseRunnable() {
      @Override
      public void run() {
         // Restores the form so the user can correct it and retry; the server's own message is
         // preferred, and the generic connection error is used only when none came back.
         showProgress(false);
         String message = getApiMessage();
         ViewUtils.createToastDialog(RegistrationActivity.this,
               message != null ? message : getString(R.string.server_connection_error), Toast.LENGTH_LONG).show();
      }
   };

   void showProgress(boolean show) {
      mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
      mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
   }

   /**
    * The chosen picture is copied into a file, which postRegistration sends along.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Reacts only to this screen's picker request, and only when the user picked something and a
      // content Uri came back.
      if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
         Uri uri = data.getData();
         try {
            // A fixed file name, so each new pick overwrites the previous copy instead of piling
            // up files.
            File photo = new File(getCacheDir(), "registration_photo");
            InputStream in = getContentResolver().openInputStream(uri);
            try {
               FileUtils.copyInputStreamToFile(in, photo);
            } finally {
               // Closing in finally releases the content stream even when the copy throws.
               in.close();
            }
            // mPhoto is assigned only after the copy has succeeded, so a failed copy keeps the
            // previous photo (or none) for registration.
            mPhoto = photo;
            ((ImageView) findViewById(R.id.registration_photo)).setImageURI(Uri.fromFile(photo));
         } catch (Exception e) {
            // Any failure is only logged; the form stays usable and registration goes ahead
            // without the new picture.
            Log.e("SBE/Registration", "Photo:", e);
         }
      }
   }
}
