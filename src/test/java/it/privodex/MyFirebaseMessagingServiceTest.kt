/*
 * Checks the notifications that the messaging service posts and where tapping them leads. receive
 * builds a RemoteMessage from a Bundle holding the data pairs plus notification title, body and an
 * optional icon, and hands it to a freshly created service. It expects exactly one notification to
 * be shown. tap rebuilds the main screen from the notification's content intent and returns that
 * intent along with the URL the WebView loaded. The tests cover a message with url_android and
 * action, one naming an icon, one with no data, and one whose data lacks url_android.
 */
package it.privodex

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Hands the service a message as the Firebase host does, and gives back what is shown. */
    private fun receive(title: String, data: Map<String, String>, icon: String? = null): Notification {
        val bundle = Bundle().apply {
            data.forEach { (key, value) -> putString(key, value) }
            // gcm.n.e set to 1 is the flag Firebase checks before treating the gcm.notification
            // keys as a notification payload.
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", title)
            putString("gcm.notification.body", "Body of $title")
            icon?.let { putString("gcm.notification.icon", it) }
        }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
        // single throws unless exactly one notification is active, so in the icon test the second
        // message must replace the first rather than add to it.
        return shadowOf(notificationManager).allNotifications.single()
    }

    /** Taps the notification and gives back what the main screen loads. */
    private fun tap(notification: Notification): Pair<Intent, String?> {
        // savedIntent is the intent wrapped in the PendingIntent, so the main screen is built
        // exactly as a tap would start it.
        val intent = shadowOf(notification.contentIntent).savedIntent
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return intent to shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun messageWithDataPostsNotificationThatOpensItsUrl() {
        val notification = receive("Promo", mapOf("url_android" to "https://example.org/promo", "action" to "DEEP_LINK"))
        assertEquals("push_notification01", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("push_notification01").importance)
        assertEquals("Promo", shadowOf(notification).contentTitle)
        assertEquals("Body of Promo", shadowOf(notification).contentText)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)

        val (intent, url) = tap(notification)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("DEEP_LINK", intent.getStringExtra("action"))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("https://example.org/promo", url)
    }

    @Test
    fun messageNamingAnIconReplacesTheOneShown() {
        receive("First", mapOf("url_android" to "https://example.org/1", "action" to "DEEP_LINK"))
        val notification = receive("Second", mapOf("url_android" to "https://example.org/2", "action" to "DEEP_LINK"), "ic_notification")
        assertEquals("Second", shadowOf(notification).contentTitle)
        assertEquals("push_notification01", notification.channelId)
        assertEquals("https://example.org/2", tap(notification).second)
    }

    @Test
    fun messageWithoutDataOpensMainOnBaseUrl() {
        val (intent, url) = tap(receive("News", emptyMap()))
        // The extras are null rather than an empty bundle, so with an empty data map the main
        // screen falls back to BuildConfig.baseUrl.
        assertNull(intent.extras)
        assertEquals(BuildConfig.baseUrl, url)
    }

    @Test
    fun messageWithDataButNoUrlOpensMainOnBaseUrl() {
        // A data pair other than url_android, here campaign, is not taken as a URL, so the
        // fallback still applies.
        val (intent, url) = tap(receive("Promo", mapOf("campaign" to "7")))
        assertNull(intent.getStringExtra("url_android"))
        assertEquals(BuildConfig.baseUrl, url)
    }
}
