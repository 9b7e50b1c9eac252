/*
 * Checks that the identity the page saves is registered with the server, that token refreshes send
 * it again, and that data messages become notifications. A local HttpServer takes the place of the
 * API: each request it receives is queued as its path and parsed JSON body, and tests poll that
 * queue with a timeout. MyFirebaseMessagingService is set up and called directly, and
 * notifications are read from the shadow NotificationManager.
 */
package com.calbevex.beepsbyelectrolips

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Push identity, token refresh and page notifications. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val context = RuntimeEnvironment.getApplication()
    private val registrations = LinkedBlockingQueue<Pair<String, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port; the handler answers 200 with -1, which means no
     * response body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            registrations += exchange.requestURI.path to JSONObject(exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    /**
     * The base ends with /api/, and the registrar posts to device/register under it.
     */
    private val apiBase = "http://127.0.0.1:${server.address.port}/api/"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun identitySavedFromPageIsRegisteredWithFcmToken() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val push = shadowOf(activity.findViewById<WebView>(R.id.webView))
            .getJavascriptInterface("AndroidPush") as MainActivity.AndroidPushBridge

        // The PIN is passed with spaces around it and arrives trimmed as "1234".
        push.saveIdentity(" 1234 ", "secret", apiBase)

        val (path, body) = nextRegistration(5)!!
        assertEquals("/api/device/register", path)
        assertEquals("1234", body.getString("pin"))
        assertEquals("secret", body.getString("authToken"))
        // The FCM token comes from FirebaseMessaging and is only checked for not being blank.
        assertTrue(body.getString("fcmToken").isNotBlank())
        assertEquals("android", body.getString("platform"))
    }

    @Test
    fun nothingIsSentWithoutPinAndAuthTokenAndBlankApiBaseMeansDefault() {
        PushRegistrar.saveIdentity(context, "", "secret", apiBase)
        // A blank PIN, or a blank auth token on the next line, sends nothing; one second with an
        // empty queue is taken as proof.
        assertNull(nextRegistration(1))
        PushRegistrar.saveIdentity(context, "1234", " ", apiBase)
        assertNull(nextRegistration(1))

        PushRegistrar.saveIdentity(context, "", "", " ")
        // A blank API base is stored as the default service URL in the beeps_push preferences.
        assertEquals(
            "https://pager-service.example/api",
            context.getSharedPreferences("beeps_push", Context.MODE_PRIVATE).getString("api", null)
        )
    }

    @Test
    fun newTokenResendsSavedIdentityOnly() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("first-token")
        // A new token with no saved identity sends nothing.
        assertNull(nextRegistration(1))

        PushRegistrar.saveIdentity(context, "1234", "secret", apiBase)
        // Takes the registration from saveIdentity first, so the next poll can see only the one
        // sent for the new token.
        nextRegistration(5)!!
        service.onNewToken("second-token")
        assertEquals("1234", nextRegistration(5)!!.second.getString("pin"))
    }

    // Instrumented, the service reads Robolectric's clock, which stands still: both pages arrive in the same millisecond.
    @Test
    @Config(instrumentedPackages = ["com.calbevex.beepsbyelectrolips.MyFirebaseMessagingService"])
    fun separatePagesStackAndOpenTheApp() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Page 1", "body" to "Gate A")))
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Page 2", "body" to "Gate B")))

        // Both pages are posted as separate notifications; they are compared as a set because
        // their order is not checked.
        val notifications = postedNotifications()
        assertEquals(
            setOf("Page 1" to "Gate A", "Page 2" to "Gate B"),
            notifications.map { it.text(Notification.EXTRA_TITLE) to it.text(Notification.EXTRA_TEXT) }.toSet()
        )
        for (notification in notifications) {
            assertEquals("beeps_messages", notification.channelId)
            // Each notification's content intent opens MainActivity.
            assertEquals(
                MainActivity::class.java.name,
                shadowOf(notification.contentIntent).savedIntent.component!!.className
            )
        }
    }

    @Test
    fun missingOrBlankFieldsGetDefaults() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // A title of only spaces and a missing body both give the default texts.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "  ")))

        val notification = postedNotifications().single()
        assertEquals("Beeps Safe", notification.text(Notification.EXTRA_TITLE))
        assertEquals("New page received", notification.text(Notification.EXTRA_TEXT))
    }

    private fun nextRegistration(seconds: Long): Pair<String, JSONObject>? {
        // Runs work queued on the main looper first, then waits up to the given seconds for the
        // server thread to queue a request.
        shadowOf(Looper.getMainLooper()).idle()
        return registrations.poll(seconds, TimeUnit.SECONDS)
    }

    private fun postedNotifications(): List<Notification> =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * A missing extra becomes the string "null", so a wrong notification fails the comparison
     * instead of throwing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
}
