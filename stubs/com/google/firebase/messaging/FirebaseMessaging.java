package com.google.firebase.messaging;

import android.util.Log;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: Google Play services and Google's
 * push server are not here, so a subscription is only logged.
 */
public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging sInstance = null;

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /**
     * The topic name is not checked here; the real class throws on invalid topic names.
     */
    public void subscribeToTopic(String topic) {
        Log.i(TAG, "subscribed to topic " + topic);
    }
}
