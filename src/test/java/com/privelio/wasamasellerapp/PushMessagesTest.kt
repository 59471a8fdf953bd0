/*
 * Checks that the manifest routes the Firebase messaging intent only to
 * MyFirebaseMessagingService. It also checks that the service logs tokens, sent ids and received
 * bodies under three tags, read back through ShadowLog.
 */
package com.privelio.wasamasellerapp

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    /**
     * The log messages for one tag, in the order they were written.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun theManifestsServiceLogsTokenSentIdAndReceivedBody() {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(TestApp.context.packageName)
        assertEquals(listOf(MyFirebaseMessagingService::class.java.name),
            TestApp.context.packageManager.queryIntentServices(event, 0).map { it.serviceInfo.name })

        // The second message carries data but no notification body, so its receive log entry is
        // the string null.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        service.onMessageSent("message-1")
        val notification = Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "Visit Zagros Bakery") }
        service.onMessageReceived(RemoteMessage(notification))
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("task", "4") }))
        assertEquals(listOf("token-1"), logged("Firebase_token"))
        assertEquals(listOf("message-1"), logged("Firebase_sent"))
        assertEquals(listOf("Visit Zagros Bakery", "null"), logged("Firebase_receive"))
    }
}
