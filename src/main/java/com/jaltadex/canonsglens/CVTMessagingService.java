/*
 * Turns only the "notif_msg" data value of each message passed to onMessageReceived into an in-app
 * broadcast; the rest of the message is dropped.
 */
package com.jaltadex.canonsglens;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands a push message that arrives while the app runs to CanonSGLens, as the local broadcast
 * "received_notif" with the text in "message".
 */
public class CVTMessagingService extends FirebaseMessagingService {
	public static final String TAG = "CVTMessagingService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// "notif_msg" is the same key a launch from a notification carries
		String msg = remoteMessage.getData().get("notif_msg");
		// A message without that key sends nothing, so receivers never get a null text.
		if (msg != null) {
			Intent intent = new Intent("received_notif");
			intent.putExtra("message", msg);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
}
