// Stand-in for the Facebook sign-in service, which can't be had here; see the class comment.
package com.facebook.signin;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook sign-in service (the Facebook SDK's login screen and Graph profile),
 * which can't be had here. It is a plain stand-in, not a rebuilt service: it is given a fixed test
 * profile with setProfile() and hands that profile back on signIn(), in the form that
 * UserLoginTask.facebookInfo reads: id, access_token, email, first_name, last_name. With no profile
 * given, the sign-in is cancelled, as when the user closes the Facebook screen.
 */
public final class FacebookSignIn {

    public interface Callback {
        void onSignedIn(JSONObject profile);

        void onCancelled();
    }

    private static JSONObject sProfile = null;

    public static void setProfile(JSONObject profile) {
        sProfile = profile;
    }

    public static void signIn(Activity activity, Callback callback) {
        if (sProfile != null) {
            callback.onSignedIn(sProfile);
        } else {
            callback.onCancelled();
        }
    }
}
