/*
 * Hosts a web app in a WebView and gives its page native features through three JavaScript
 * bridges: Play Billing purchases, push identity storage, and custom alert audio with audio focus
 * and device queries. Native results reach the page only through sendJs, which runs a guarded
 * window callback such as window.onAndroidPurchaseSuccess on the UI thread, so the page must
 * define those functions to hear anything. Custom alert audio is kept as one file named
 * current_alert plus an extension in a private directory; picking, recording and saving first
 * delete older current_alert files, then write a new one and return its bytes as a base64 data
 * URL. onCreate assigns webView before starting billing because sendJs drops every script until
 * webView is initialized. Recording is a toggle kept in isRecordingCustomAlert and mediaRecorder,
 * and onDestroy stops any active recording and ends the billing connection.
 */
package com.calbevex.beepsbyelectrolips

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

import java.io.File

/**
 * Also serves as the billing client's PurchasesUpdatedListener, so results of every launched
 * purchase flow arrive at onPurchasesUpdated rather than at launchPurchase.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Assigned in onCreate; sendJs checks isInitialized so billing callbacks that fire before this
     * point are dropped instead of crashing.
     */
    private lateinit var webView: WebView
    private lateinit var billingClient: BillingClient

    /**
     * The WebView file chooser callback still waiting for an answer; at most one is held, and each
     * one held is answered exactly once, with URIs or with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * True only between a successful recorder start and the next stop; recordCustomAlert reads it
     * to decide whether a call starts or stops recording.
     */
    private var isRecordingCustomAlert = false
    /**
     * Remembered at start so the stop path knows which file to check and encode after the recorder
     * is released.
     */
    private var currentRecordingFile: File? = null
    /**
     * Non-null only while a recording is active; the stop path returns at once when it is null,
     * which makes the call in onDestroy harmless.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Loaded at startup; its host also decides which main-frame navigations stay inside the
     * WebView.
     */
    private val webAppUrl = "https://webapp.example/"
/**
 * Kept on API 26+ so abandonDuckFocus can release the very request object that was granted; null
 * when no request is held.
 */
private var duckFocusRequest: AudioFocusRequest? = null
// Focus changes need no handling; the duck focus is released on a timer.
private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }
private val recordCustomAlertLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data?.data ?: return@registerForActivityResult

        if (result.resultCode != RESULT_OK) return@registerForActivityResult

        try {
            val dataUrl = saveRecordedCustomAlert(data)
            sendJs("window.onAndroidCustomAlertRecorded && window.onAndroidCustomAlertRecorded(${org.json.JSONObject.quote(dataUrl)});")
        } catch (e: Exception) {
            Log.e("AndroidAudio", "recordCustomAlert save failed", e)
            sendJs("window.onAndroidCustomAlertRecordError && window.onAndroidCustomAlertRecordError(${org.json.JSONObject.quote("Record save failed")});")
        }
    }
    /**
     * Each read makes sure the directory exists, so callers can list or write files in it without
     * creating it themselves.
     */
    private val customAlertsDir: File
    get() {
        val dir = File(filesDir, "beeps/audio/custom-alerts")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    private val currentCustomAlertFile: File
        get() = File(customAlertsDir, "current_alert.mp3")

    /**
     * Takes the pending callback and clears the field before doing anything else, so a later
     * chooser can never be answered with this result.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback
            filePathCallback = null

            if (callback == null) return@registerForActivityResult

            val resultUris = if (result.resultCode == RESULT_OK) {
                val data = result.data
                when {
                    // Multi-select pickers put every item in clipData, so it is checked before
                    // data; for example three chosen files give an array of three URIs.
                    data?.clipData != null -> {
                        Array(data.clipData!!.itemCount) { index ->
                            data.clipData!!.getItemAt(index).uri
                        }
                    }

                    data?.data != null -> arrayOf(data.data!!)
                    else -> null
                }
            } else {
                // A canceled or failed picker gives null, which tells the WebView that no file was
                // chosen.
                null
            }

            Log.d(
                "BEEPS_FILE",
                "file chooser resultCode=${result.resultCode} uris=${resultUris?.joinToString() ?: "none"}"
            )

            // Always called, even with null, because the WebView waits for an answer before it
            // will open another chooser.
            callback.onReceiveValue(resultUris)
        }

    /**
     * Receives the result of pickCustomAlert and reports back exactly one of
     * onAndroidCustomAlertPicked with data URL and name, or onAndroidCustomAlertPickError with a
     * reason.
     */
    private val pickCustomAlertLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                sendJs(
                    "window.onAndroidCustomAlertPickError && " +
                        "window.onAndroidCustomAlertPickError(${org.json.JSONObject.quote("Audio selection canceled")});"
                )
                return@registerForActivityResult
            }

            // Some pickers return only clipData, so the first clip item is used when data is
            // absent.
            val selectedUri = result.data?.data
                ?: result.data?.clipData?.getItemAt(0)?.uri

            if (selectedUri == null) {
                sendJs(
                    "window.onAndroidCustomAlertPickError && " +
                        "window.onAndroidCustomAlertPickError(${org.json.JSONObject.quote("No audio file was returned")});"
                )
                return@registerForActivityResult
            }

            try {
                // Copies the chosen audio into app storage and encodes it; any I/O or encoding
                // failure ends in the catch below and becomes a pick error.
                val (dataUrl, fileName) = savePickedCustomAlert(selectedUri)
                Log.d("BEEPS_FILE", "pickCustomAlert saved uri=$dataUrl name=$fileName")
                sendJs(
                    "window.onAndroidCustomAlertPicked && " +
                        "window.onAndroidCustomAlertPicked(" +
                        "${org.json.JSONObject.quote(dataUrl)}, " +
                        "${org.json.JSONObject.quote(fileName)}" +
                        ");"
                )
            } catch (e: Exception) {
                Log.e("AndroidAudio", "pickCustomAlert failed", e)
                sendJs(
                    "window.onAndroidCustomAlertPickError && " +
                        "window.onAndroidCustomAlertPickError(${org.json.JSONObject.quote("Could not save selected audio file")});"
                )
            }
        }

    /**
     * Asks the content provider for the file's display name and returns an empty string when there
     * is no row, no such column, a null value or an exception; the caller substitutes a default
     * name.
     */
    private fun getDisplayNameForUri(sourceUri: Uri): String {
        return try {
            contentResolver.query(
                sourceUri,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                // A new cursor sits before its first row, so moveToFirst must succeed before any
                // value can be read.
                if (index >= 0 && cursor.moveToFirst()) {
                    cursor.getString(index).orEmpty()
                } else {
                    ""
                }
            }.orEmpty()
        } catch (e: Exception) {
            Log.e("AndroidAudio", "getDisplayNameForUri failed", e)
            ""
        }
    }

    /**
     * Picks an extension in three steps: the display name's suffix, then the extension mapped from
     * the provider's MIME type, then mp3. For example Bell.WAV gives wav, while a name with no dot
     * yields an empty suffix so the MIME type is consulted.
     */
    private fun getExtensionForUri(sourceUri: Uri, displayName: String): String {
        val fromName = displayName.substringAfterLast('.', "").lowercase().trim()
        if (fromName.isNotEmpty()) return fromName

        val mime = contentResolver.getType(sourceUri).orEmpty()
        val fromMime = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mime)
            ?.lowercase()
            ?.trim()
            .orEmpty()

        if (fromMime.isNotEmpty()) return fromMime
        return "mp3"
    }

    private fun mimeForAudioExt(ext: String): String = when (ext.lowercase()) {
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "wav" -> "audio/wav"
        "ogg" -> "audio/ogg"
        else -> "audio/*"
    }

    /**
     * Reads the whole file into memory and base64-encodes it, so the string is about four thirds
     * of the file size (3 bytes become 4 characters); NO_WRAP keeps it on one line so it stays
     * valid inside a data URL and a quoted JavaScript string.
     */
    private fun buildDataUrlForFile(file: File): String {
        // A file without an extension is treated as mp3 and labelled audio/mpeg.
        val ext = file.extension.ifBlank { "mp3" }
        val mime = mimeForAudioExt(ext)
        val bytes = file.readBytes()
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:$mime;base64,$base64"
    }

    /**
     * Returns a pair of the data URL of the saved copy and the display name, which falls back to
     * Custom alert when the provider gives none.
     */
    private fun savePickedCustomAlert(sourceUri: Uri): Pair<String, String> {
        val dir = customAlertsDir
        // Removing earlier current_alert files keeps a single current alert, which
        // getCurrentCustomAlertUrl relies on when it takes the first match.
        dir.listFiles()?.forEach { file ->
            if (file.name.startsWith("current_alert.")) {
                file.delete()
            }
        }

        val displayName = getDisplayNameForUri(sourceUri).ifBlank { "Custom alert" }
        val ext = getExtensionForUri(sourceUri, displayName)
        // For example a picked Bell.wav is saved as current_alert.wav.
        val target = File(dir, "current_alert.$ext")

        // openInputStream may return null; error() then throws IllegalStateException, which the
        // launcher's catch turns into a pick error for the page.
        contentResolver.openInputStream(sourceUri).use { input ->
            target.outputStream().use { output ->
                if (input == null) error("Could not open selected audio")
                input.copyTo(output)
            }
        }

        return Pair(buildDataUrlForFile(target), displayName)
    }
/**
 * Replaces the current alert with a fresh microphone recording; MediaRecorder needs this order of
 * source, format, encoder and output before prepare and start, and here it records 128 kbps AAC at
 * 44.1 kHz into an MPEG-4 .m4a file.
 */
private fun startNativeCustomAlertRecording() {
    val dir = customAlertsDir

    dir.listFiles()?.forEach { file ->
        if (file.name.startsWith("current_alert.")) {
            file.delete()
        }
    }

    val outFile = File(dir, "current_alert.m4a")
    currentRecordingFile = outFile

    // API 31 and later use the constructor that takes a Context; older devices only have the
    // deprecated no-argument one.
    mediaRecorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(this)
    } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
    }).apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioEncodingBitRate(128000)
        setAudioSamplingRate(44100)
        setOutputFile(outFile.absolutePath)
        // If prepare or start throws, the native recorder is released and the exception rethrown,
        // so mediaRecorder is never assigned, the flag stays false, and recordCustomAlert reports
        // the error.
        try {
            prepare()
            start()
        } catch (e: Exception) {
            release()
            throw e
        }
    }

    // Set only after start succeeded, so a failed start leaves the next call trying to start
    // again.
    isRecordingCustomAlert = true
    sendJs("window.onAndroidCustomAlertRecordingStarted && window.onAndroidCustomAlertRecordingStarted();")
}

    /**
     * Stops, resets and releases the recorder, clears the recording state, then sends either the
     * recorded file as a data URL or an error; it returns with no page callback when nothing is
     * recording.
     */
    private fun stopNativeCustomAlertRecording() {
    val recorder = mediaRecorder ?: return
    val outFile = currentRecordingFile

    try {
        // stop can throw when too little audio was captured; the failure is logged and cleanup
        // still continues.
        recorder.stop()
    } catch (e: Exception) {
        Log.e("AndroidAudio", "stopNativeCustomAlertRecording stop failed", e)
    }

    // Reset and release failures are ignored so that the state fields below are always cleared.
    try {
        recorder.reset()
    } catch (_: Exception) {}

    try {
        recorder.release()
    } catch (_: Exception) {}

    mediaRecorder = null
    isRecordingCustomAlert = false

    // A missing or zero-length file is reported as an error rather than sent as an empty data URL.
    if (outFile != null && outFile.exists() && outFile.length() > 0L) {
        val dataUrl = buildDataUrlForFile(outFile)
        sendJs("window.onAndroidCustomAlertRecorded && window.onAndroidCustomAlertRecorded(${org.json.JSONObject.quote(dataUrl)});")
    } else {
        sendJs("window.onAndroidCustomAlertRecordError && window.onAndroidCustomAlertRecordError(${org.json.JSONObject.quote("Recorded audio file was empty")});")
    }
    }
/**
 * Copies the audio at the given content URI into current_alert.m4a after clearing older alerts and
 * returns its data URL; open failures surface as IllegalStateException for the caller to handle.
 */
private fun saveRecordedCustomAlert(sourceUri: Uri): String {
    val dir = customAlertsDir
    dir.listFiles()?.forEach { file ->
        if (file.name.startsWith("current_alert.")) {
            file.delete()
        }
    }

    val outFile = File(dir, "current_alert.m4a")
    contentResolver.openInputStream(sourceUri).use { input ->
        outFile.outputStream().use { output ->
            if (input == null) error("Could not open recorded audio")
            input.copyTo(output)
        }
    }

    return buildDataUrlForFile(outFile)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Asked before the page loads; the page loads whether or not the user grants it.
        askNotificationPermission()
        webView = findViewById(R.id.webView)

        // JavaScript is required for the bridges and callbacks; DOM storage, file and content
        // access let the web app keep state and read local or picked content.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        webView.webViewClient = object : WebViewClient() {
            // Keeps subframe loads and https navigation to the web app's host inside the WebView;
            // any other main-frame URL goes to an external app. For example an http link to the
            // same host leaves, because the scheme must be https.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                if (!request.isForMainFrame || (url.scheme == "https" && url.host == Uri.parse(webAppUrl).host)) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (e: ActivityNotFoundException) {
                    Log.e("BEEPS_WEB", "No app opens $url", e)
                }
                // Returning true cancels the WebView load even when no app could open the link.
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d("BEEPS_WEB", "onPageStarted")
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("BEEPS_WEB", "onPageFinished")
                super.onPageFinished(view, url)
            }

            // Only main-frame failures replace the page with the offline screen; a failed image or
            // script leaves the current page in place.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Log.e(
                    "BEEPS_WEB",
                    "onReceivedError code=${error?.errorCode} desc=${error?.description}"
                )

                if (request?.isForMainFrame == true && view != null) {
                    showOfflinePage(view)
                    return
                }

                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                Log.e(
                    "BEEPS_WEB",
                    "onReceivedHttpError status=${errorResponse?.statusCode} reason=${errorResponse?.reasonPhrase}"
                )

                // A missing response counts as status 0, so only a real 400 or above on the main
                // frame, such as 404 or 503, shows the offline screen.
                if (request?.isForMainFrame == true && view != null && (errorResponse?.statusCode ?: 0) >= 400) {
                    showOfflinePage(view)
                    return
                }

                super.onReceivedHttpError(view, request, errorResponse)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks the message handled after it is copied to logcat.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(
                    "BEEPS_CONSOLE",
                    "${consoleMessage.message()} -- line ${consoleMessage.lineNumber()}"
                )
                return true
            }

            // Opens the system picker for a page file input and owns the callback until
            // fileChooserLauncher answers it.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Answers any older pending callback with null first, because each WebView chooser
                // waits for its own answer.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                return try {
                    val acceptTypes = fileChooserParams
                        ?.acceptTypes
                        ?.filter { !it.isNullOrBlank() }
                        ?.map { it.trim() }
                        .orEmpty()

                    val mimeType = when {
                        acceptTypes.any { it.startsWith("audio/") } -> "audio/*"
                        acceptTypes.any { it.startsWith("image/") } -> "image/*"
                        acceptTypes.any { it.startsWith("video/") } -> "video/*"
                        else -> "*/*"
                    }

                    Log.d("BEEPS_FILE", "onShowFileChooser acceptTypes=$acceptTypes resolvedType=$mimeType")

                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mimeType
                        putExtra(
                            Intent.EXTRA_ALLOW_MULTIPLE,
                            fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                        )
                        if (acceptTypes.isNotEmpty()) {
                            putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
                        }
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val chooser = Intent.createChooser(intent, "Select file")
                    fileChooserLauncher.launch(chooser)
                    // true tells the WebView this code will answer the callback; the catches
                    // return false after clearing the field so the WebView treats the chooser as
                    // never shown.
                    true
                } catch (e: ActivityNotFoundException) {
                    Log.e("BEEPS_FILE", "No file chooser available", e)
                    this@MainActivity.filePathCallback = null
                    false
                } catch (e: Exception) {
                    Log.e("BEEPS_FILE", "File chooser failed", e)
                    this@MainActivity.filePathCallback = null
                    false
                }
            }
        }

        // These names become global objects in the page, such as window.AndroidBilling.buy(id);
        // they are added before loadUrl so the first page already sees them.
        webView.addJavascriptInterface(AndroidBillingBridge(), "AndroidBilling")
        webView.addJavascriptInterface(AndroidPushBridge(), "AndroidPush")
        webView.addJavascriptInterface(AndroidAudioBridge(), "AndroidAudio")
        webView.loadUrl(webAppUrl)

        setupBilling()

        // Back walks the WebView history first and closes the activity only when there is nothing
        // to go back to.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) webView.goBack() else finish()
                }
            }
        )
    }

    /**
     * Connects asynchronously; on success the page gets onAndroidBillingReady, while setup failure
     * or a later disconnect only reaches the page as onAndroidPurchaseError, after which
     * launchPurchase refuses until isReady is true again.
     */
    private fun setupBilling() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    sendJs("window.onAndroidBillingReady && window.onAndroidBillingReady();")
                } else {
                    sendJs(
                        "window.onAndroidPurchaseError && window.onAndroidPurchaseError(${org.json.JSONObject.quote("Billing setup failed: ${billingResult.debugMessage}")});"
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                sendJs(
                    "window.onAndroidPurchaseError && window.onAndroidPurchaseError(${org.json.JSONObject.quote("Billing service disconnected")});"
                )
            }
        })
    }

    /**
     * Checks readiness, queries details for the single in-app product id, then launches the Play
     * purchase sheet with the first match; the outcome arrives later in onPurchasesUpdated.
     */
    private fun launchPurchase(productId: String) {
        if (!::billingClient.isInitialized || !billingClient.isReady) {
            sendJs(
                "window.onAndroidPurchaseError && window.onAndroidPurchaseError(${org.json.JSONObject.quote("Billing not ready")});"
            )
            return
        }

        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(product))
            .build()

        // The query callback may run off the UI thread; sendJs posts its scripts to the UI thread
        // itself.
        billingClient.queryProductDetailsAsync(queryParams) { queryResult, productDetailsResult ->
            if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                sendJs(
                    "window.onAndroidPurchaseError && window.onAndroidPurchaseError(${org.json.JSONObject.quote("Query failed: ${queryResult.debugMessage}")});"
                )
                return@queryProductDetailsAsync
            }

            // An unknown or inactive product id gives an empty list, which is reported as Product
            // not found.
            val productDetails = productDetailsResult.productDetailsList.firstOrNull()

            if (productDetails == null) {
                sendJs(
                    "window.onAndroidPurchaseError && window.onAndroidPurchaseError(${org.json.JSONObject.quote("Product not found: $productId")});"
                )
                return@queryProductDetailsAsync
            }

            val productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()

            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParams))
                    .build()

            billingClient.launchBillingFlow(this, billingFlowParams)
        }
    }

    /**
     * Routes each purchase of a successful update to handlePurchase and turns cancel or any other
     * code into a purchase error message; OK with a null list sends nothing.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { purchase -> handlePurchase(purchase) }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                sendJs(
                    "window.onAndroidPurchaseError && window.onAndroidPurchaseError(${org.json.JSONObject.quote("Purchase canceled")});"
                )
            }

            else -> {
                sendJs(
                    "window.onAndroidPurchaseError && window.onAndroidPurchaseError(${org.json.JSONObject.quote("Purchase failed: ${billingResult.debugMessage}")});"
                )
            }
        }
    }

    /**
     * Ignores purchases not yet in the PURCHASED state, such as pending ones; unacknowledged
     * purchases are acknowledged first so success is reported only after Play accepts the
     * acknowledgment, and already acknowledged ones are reported at once.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return

        // The first product of the purchase is reported, or an empty string when the list is
        // empty.
        val productId = purchase.products.firstOrNull().orEmpty()
        val purchaseToken = purchase.purchaseToken

        if (!purchase.isAcknowledged) {
            val ackParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()

            billingClient.acknowledgePurchase(ackParams) { ackResult ->
                if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    sendPurchaseSuccess(productId, purchaseToken)
                } else {
                    sendJs(
                        "window.onAndroidPurchaseError && window.onAndroidPurchaseError(${org.json.JSONObject.quote("Acknowledge failed: ${ackResult.debugMessage}")});"
                    )
                }
            }
        } else {
            sendPurchaseSuccess(productId, purchaseToken)
        }
    }

    /**
     * Both values are quoted as JavaScript string literals so ids or tokens with quotes cannot
     * break the script.
     */
    private fun sendPurchaseSuccess(productId: String, purchaseToken: String) {
        sendJs(
            "window.onAndroidPurchaseSuccess && window.onAndroidPurchaseSuccess(${org.json.JSONObject.quote(productId)}, ${org.json.JSONObject.quote(purchaseToken)});"
        )
    }

    /**
     * Drops scripts until webView exists and posts the rest to the UI thread, as
     * evaluateJavascript requires, because callers include billing callbacks and bridge threads;
     * each script checks that its window function exists, so a page without that handler simply
     * ignores it.
     */
    private fun sendJs(js: String) {
        if (!::webView.isInitialized) return
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /**
     * Stops the failing load and swaps in an inline dark page with a Retry button; the null
     * history URL passes no history URL for this inline page.
     */
    private fun showOfflinePage(view: WebView) {
        view.stopLoading()

        view.loadDataWithBaseURL(
            "https://appassets.androidplatform.net/",
            """
            <!doctype html>
            <html>
            <head>
              <meta name="viewport" content="width=device-width, initial-scale=1.0">
              <style>
                body {
                  font-family: sans-serif;
                  background: #111;
                  color: #fff;
                  margin: 0;
                  padding: 24px;
                  display: flex;
                  justify-content: center;
                  align-items: center;
                  min-height: 100vh;
                  text-align: center;
                }
                .box {
                  max-width: 420px;
                  background: #1c1c1c;
                  border-radius: 16px;
                  padding: 24px;
                }
                h2 {
                  margin-top: 0;
                }
                button {
                  margin-top: 16px;
                  padding: 12px 18px;
                  border: 0;
                  border-radius: 10px;
                  font-size: 16px;
                  cursor: pointer;
                }
              </style>
            </head>
            <body>
              <div class="box">
                <h2>Beeps is offline</h2>
                <p>Please turn on mobile data or Wi-Fi and try again.</p>
                <button onclick="location.reload()">Retry</button>
              </div>
            </body>
            </html>
            """.trimIndent(),
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Notification permission is a runtime grant only from API 33; older devices skip the request
     * entirely.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1001
                )
            }
        }
    }

    /**
     * Stops any active recording first, which finalizes the file and posts its result, then ends
     * billing only if it was ever created.
     */
    override fun onDestroy() {
        stopNativeCustomAlertRecording()
        if (::billingClient.isInitialized) {
            billingClient.endConnection()
        }
        super.onDestroy()
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so buy hops to the UI thread
     * while isReady answers synchronously.
     */
    inner class AndroidBillingBridge {
        @JavascriptInterface
        fun buy(productId: String) {
            runOnUiThread { launchPurchase(productId) }
        }

        @JavascriptInterface
        fun isReady(): Boolean {
            return ::billingClient.isInitialized && billingClient.isReady
        }
    }

    inner class AndroidPushBridge {
        @JavascriptInterface
        fun saveIdentity(pin: String?, authToken: String?, apiBase: String?) {
            try {
                PushRegistrar.saveIdentity(
                    this@MainActivity.applicationContext,
                    pin?.trim().orEmpty(),
                    authToken?.trim().orEmpty(),
                    apiBase?.trim().orEmpty()
                )
                Log.d("PushRegistrar", "saveIdentity called from WebView")
            } catch (e: Exception) {
                Log.e("PushRegistrar", "saveIdentity bridge failed", e)
            }
        }
    }

    /**
     * Audio methods callable from the page; most return plain values or report later through
     * window callbacks, and every failure is caught and turned into a return value, a log line or
     * an error callback.
     */
    inner class AndroidAudioBridge {
        @JavascriptInterface
        fun saveCustomAlert(dataUrl: String, fileName: String): Boolean {
            return try {
                val encoded = dataUrl.substringAfter(",", dataUrl)
                val bytes = Base64.decode(encoded, Base64.DEFAULT)
                val extension = fileName.substringAfterLast('.', "mp3").lowercase()
                val dir = customAlertsDir
                dir.listFiles()?.forEach { file ->
                    if (file.name.startsWith("current_alert.")) {
                        file.delete()
                    }
                }
                val out = File(dir, "current_alert.$extension")
                out.writeBytes(bytes)
                true
            } catch (e: Exception) {
                Log.e("AndroidAudio", "saveCustomAlert failed", e)
                false
            }
        }

        @JavascriptInterface
        fun getCurrentCustomAlertUrl(): String {
            return try {
                val latest = customAlertsDir
                    .listFiles()
                    ?.firstOrNull { it.name.startsWith("current_alert.") }

                if (latest != null) {
                    buildDataUrlForFile(latest)
                } else {
                    ""
                }
            } catch (e: Exception) {
                Log.e("AndroidAudio", "getCurrentCustomAlertUrl failed", e)
                ""
            }
        }

        @JavascriptInterface
        fun pickCustomAlert() {
            runOnUiThread {
                try {
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "audio/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val chooser = Intent.createChooser(intent, "Select audio")
                    pickCustomAlertLauncher.launch(chooser)
                } catch (e: Exception) {
                    Log.e("AndroidAudio", "pickCustomAlert launch failed", e)
                    sendJs(
                        "window.onAndroidCustomAlertPickError && " +
                            "window.onAndroidCustomAlertPickError(${org.json.JSONObject.quote("Could not open Android audio picker")});"
                    )
                }
            }
        }
        @JavascriptInterface
fun recordCustomAlert() {
    runOnUiThread {
        val hasPermission = ContextCompat.checkSelfPermission(
            this@MainActivity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            ActivityCompat.requestPermissions(
                this@MainActivity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                1108
            )
            sendJs(
                "window.onAndroidCustomAlertRecordError && " +
                    "window.onAndroidCustomAlertRecordError(${org.json.JSONObject.quote("Microphone permission required. Allow it, then tap Record again.")});"
            )
            return@runOnUiThread
        }

        try {
            if (!isRecordingCustomAlert) {
                startNativeCustomAlertRecording()
            } else {
                stopNativeCustomAlertRecording()
            }
        } catch (e: Exception) {
            Log.e("AndroidAudio", "recordCustomAlert failed", e)
            sendJs(
                "window.onAndroidCustomAlertRecordError && " +
                    "window.onAndroidCustomAlertRecordError(${org.json.JSONObject.quote("Could not start or stop recording")});"
            )
        }
    }
}
@JavascriptInterface
fun hasNativeAudioPermissions(): Boolean {
    val missingBluetooth =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        (
            ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        )

    val missingAudioFiles =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            this@MainActivity,
            Manifest.permission.READ_MEDIA_AUDIO
        ) != PackageManager.PERMISSION_GRANTED

    return !missingBluetooth && !missingAudioFiles
}

@JavascriptInterface
fun requestNativeAudioPermissions() {
    runOnUiThread {
        val permissions = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (
                ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }

            if (
                ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.READ_MEDIA_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.READ_MEDIA_AUDIO)
            }
        }

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this@MainActivity,
                permissions.toTypedArray(),
                1107
            )
        }
    }
}
@JavascriptInterface
fun getConnectedAudioOutputs(): String {
    return try {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (devices.isEmpty()) {
            "none"
        } else {
            devices.joinToString(" | ") { device ->
                val name = if (!device.productName.isNullOrBlank()) {
                    device.productName.toString()
                } else {
                    "unnamed"
                }
                "${device.type}:$name"
            }
        }
    } catch (e: Exception) {
        Log.e("AndroidAudio", "getConnectedAudioOutputs failed", e)
        "error"
    }
}

@JavascriptInterface
fun openBluetoothSettings() {
    try {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    } catch (e: Exception) {
        Log.e("AndroidAudio", "openBluetoothSettings failed", e)
    }
}

@JavascriptInterface
fun requestDuckFocus(durationMs: Int): Boolean {
    return try {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val result =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                duckFocusRequest = AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                )
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .build()

                // The request was just assigned, so it cannot be null here.
                audioManager.requestAudioFocus(duckFocusRequest!!)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                )
            }

        // Keeps focus for at least 1500 ms: 500 becomes 1500, while 4000 stays 4000.
        val safeDuration = durationMs.coerceAtLeast(1500)
        webView.postDelayed({
            try {
                abandonDuckFocus()
            } catch (_: Exception) {}
        }, safeDuration.toLong())

        result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } catch (e: Exception) {
        Log.e("AndroidAudio", "requestDuckFocus failed", e)
        false
    }
}

@JavascriptInterface
fun abandonDuckFocus() {
    try {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            duckFocusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
            duckFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    } catch (e: Exception) {
        Log.e("AndroidAudio", "abandonDuckFocus failed", e)
    }
}
    }
}
