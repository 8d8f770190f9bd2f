package com.google.firebase.iid;

/**
 * Stand-in for Firebase's FirebaseInstanceId. The real client needs an initialised Firebase
 * project and Google's push service, which can't be had here, so this device never gets a push
 * token: getToken() answers null, as the real one does before registration completes.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return null;
    }
}
