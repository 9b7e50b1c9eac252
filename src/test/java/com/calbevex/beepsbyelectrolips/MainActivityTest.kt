/*
 * Checks the activity's WebView setup, its WebViewClient and WebChromeClient, and back handling,
 * by calling the clients the shadow WebView holds and reading what the shadow recorded. Error
 * callbacks are fed hand-built WebResourceError, WebResourceResponse and WebResourceRequest
 * objects. The file chooser is driven end to end: the started intent is inspected, then a result
 * is fed back through the shadow activity.
 */
package com.calbevex.beepsbyelectrolips

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launch, offline page, links to other origins, back and the web file chooser. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets its own activity, already through create, start and resume.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val web = shadowOf(webView)

    @Test
    fun launchLoadsWebAppWithBridgesBillingAndNotificationPermission() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The bridge name is the assertion message, so a failure says which interface is missing.
        for (bridge in listOf("AndroidBilling", "AndroidPush", "AndroidAudio")) {
            assertNotNull(bridge, web.getJavascriptInterface(bridge))
        }
        assertEquals("https://webapp.example/", web.lastLoadedUrl)
        // The billing-ready callback is the last script evaluated during launch, because the
        // billing connection finishes before setup() returns.
        assertEquals("window.onAndroidBillingReady && window.onAndroidBillingReady();", web.lastEvaluatedJavascript)
        // Launch asks for notification permission only.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun mainFrameLoadErrorShowsOfflinePageButSubResourceErrorDoesNot() {
        // A DNS lookup failure, as the WebView would report it.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        web.webViewClient.onReceivedError(webView, request(mainFrame = false), error)
        // An error on a sub-resource leaves the page alone: no data page is loaded.
        assertNull(web.lastLoadDataWithBaseURL)

        web.webViewClient.onReceivedError(webView, request(mainFrame = true), error)
        assertOfflinePage()
    }

    @Test
    fun mainFrameHttpErrorShowsOfflinePage() {
        // An HTTP 404 on the main frame also shows the offline page, not just network errors.
        val notFound = WebResourceResponse("text/html", "UTF-8", 404, "Not Found", emptyMap(), null)
        web.webViewClient.onReceivedHttpError(webView, request(mainFrame = true), notFound)
        assertOfflinePage()
    }

    @Test
    fun onlyTheWebAppOriginLoadsInTheWebViewOtherLinksOpenOutside() {
        // Clears intents started during launch, so the next check sees only what this link
        // started.
        shadowOf(activity).clearNextStartedActivities()
        // false tells the WebView to load a same-origin link itself, and no intent is started.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, request(true, "https://webapp.example/alerts")))
        assertNull(shadowOf(activity).nextStartedActivity)

        val foreign = "https://other.example/login"
        // true stops the WebView loading a foreign link; the activity opens it with ACTION_VIEW
        // instead.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request(true, foreign)))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(foreign), opened.data)
    }

    @Test
    fun backGoesBackInWebHistoryElseFinishes() {
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // With history, back calls goBack exactly once and the activity stays open.
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsPickedUrisToPageAndNullOnCancel() {
        val received = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("audio/mpeg", " ")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        }

        // Returning true tells the WebView that the callback will be answered later; each answer
        // is collected in received.
        assertTrue(web.webChromeClient.onShowFileChooser(webView, { received += it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val getContent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.action)
        assertEquals("audio/*", getContent.type)
        // MODE_OPEN_MULTIPLE becomes EXTRA_ALLOW_MULTIPLE on the GET_CONTENT intent.
        assertTrue(getContent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val first = Uri.parse("content://media/audio/1")
        val second = Uri.parse("content://media/audio/2")
        val picked = Intent().apply {
            // Both picks come as ClipData with no data URI, and they reach the page in one
            // callback, in order.
            clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked)
        assertArrayEquals(arrayOf(first, second), received.single())

        assertTrue(web.webChromeClient.onShowFileChooser(webView, { received += it }, params))
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        // Cancel still answers the callback, with null, so the WebView can open a chooser again.
        assertEquals(2, received.size)
        assertNull(received[1])
    }

    private fun assertOfflinePage() {
        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("Beeps is offline"))
        // The offline page is matched by its text and its exact retry button markup.
        assertTrue(page.contains("<button onclick=\"location.reload()\">Retry</button>"))
    }

    /**
     * The default URL is the web app's own root, so only the origin test passes another one.
     */
    private fun request(mainFrame: Boolean, url: String = "https://webapp.example/") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
