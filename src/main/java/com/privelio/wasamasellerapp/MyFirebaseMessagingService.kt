/*
 * Handles Firebase Cloud Messaging callbacks by logging them: the new registration token, the
 * string passed for a sent message, and incoming notification bodies.
 */
package com.privelio.wasamasellerapp

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e("Firebase_token", token)
    }

    override fun onMessageSent(s: String) {
        super.onMessageSent(s)
        Log.e("Firebase_sent", s)

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message without a notification part makes this log the text "null".
        Log.e("Firebase_receive", remoteMessage.notification?.body.toString())

    }
}
