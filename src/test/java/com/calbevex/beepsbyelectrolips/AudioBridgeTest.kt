/*
 * Calls MainActivity's AndroidAudio bridge directly, as the page would, and checks either the
 * value it returns or the last JavaScript the WebView evaluated, which is how the activity answers
 * the page later. JUnit builds a new test instance for each test method, so each test gets its own
 * set-up activity, bridge and AudioManager from the fields. Custom alerts are read back as base64
 * data URLs, recordings toggle on repeated calls, and duck focus is released by a main-looper
 * timer. The helpers at the end build the exact strings the bridge is expected to produce.
 */
package com.calbevex.beepsbyelectrolips

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration

/** Custom alerts, recording, audio permissions and outputs, and duck focus, as the page calls them through AndroidAudio. */
@RunWith(RobolectricTestRunner::class)
class AudioBridgeTest {
    /**
     * setup() runs the activity through create, start and resume; the controller is kept so a test
     * can pause, stop and destroy it later.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
    /**
     * The cast to the activity's nested bridge class lets the test call its Kotlin methods without
     * going through JavaScript.
     */
    private val audio = web.getJavascriptInterface("AndroidAudio") as MainActivity.AndroidAudioBridge
    /**
     * The folder the bridge keeps the current alert in; the recording tests write bytes here as if
     * the microphone had recorded them.
     */
    private val alertsDir = File(activity.filesDir, "beeps/audio/custom-alerts")
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Test
    fun savedCustomAlertReplacesThePreviousOneAndReadsBackAsDataUrl() {
        // With nothing saved the bridge gives an empty string, not null.
        assertEquals("", audio.getCurrentCustomAlertUrl())

        assertTrue(audio.saveCustomAlert(dataUrl("audio/wav", 1, 2, 3), "beep.WAV"))
        assertEquals(dataUrl("audio/wav", 1, 2, 3), audio.getCurrentCustomAlertUrl())

        assertTrue(audio.saveCustomAlert(dataUrl("audio/mpeg", 4, 5), "siren.mp3"))
        assertEquals(dataUrl("audio/mpeg", 4, 5), audio.getCurrentCustomAlertUrl())
        // The second save replaces the first: only current_alert.mp3 is left, the WAV file is
        // gone, and the read-back URL carries the new MIME type.
        assertArrayEquals(arrayOf("current_alert.mp3"), alertsDir.list())
    }

    @Test
    fun pickedAudioIsCopiedAndReportedAndCancelIsReported() {
        audio.pickCustomAlert()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        assertEquals("audio/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)

        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abeep")
        // The shadow resolver serves bytes 9, 8, 7 for the picked URI, and no MIME type is
        // registered for it.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(9, 8, 7)))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        // Those three bytes come back to the page as an audio/mpeg data URL, followed by the label
        // "Custom alert".
        assertEquals(
            js("onAndroidCustomAlertPicked", "${quote(dataUrl("audio/mpeg", 9, 8, 7))}, \"Custom alert\""),
            web.lastEvaluatedJavascript
        )
        assertEquals(dataUrl("audio/mpeg", 9, 8, 7), audio.getCurrentCustomAlertUrl())

        audio.pickCustomAlert()
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        // A canceled chooser reports a fixed message instead of a data URL.
        assertEquals(js("onAndroidCustomAlertPickError", quote("Audio selection canceled")), web.lastEvaluatedJavascript)
    }

    @Test
    fun recordAsksForMicrophoneThenStartsAndStopsWithTheRecording() {
        audio.recordCustomAlert()
        assertArrayEquals(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // Without RECORD_AUDIO the call asks for it and reports an error; only the callback name
        // is checked, not the message.
        assertTrue(web.lastEvaluatedJavascript.startsWith("window.onAndroidCustomAlertRecordError"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission granted, one call starts recording and the next stops it.
        audio.recordCustomAlert()
        assertEquals(js("onAndroidCustomAlertRecordingStarted", ""), web.lastEvaluatedJavascript)
        File(alertsDir, "current_alert.m4a").writeBytes(byteArrayOf(6, 6, 6)) // what the microphone recorded
        audio.recordCustomAlert()
        // The .m4a recording is read back with the MIME type audio/mp4.
        assertEquals(js("onAndroidCustomAlertRecorded", quote(dataUrl("audio/mp4", 6, 6, 6))), web.lastEvaluatedJavascript)
    }

    @Test
    fun emptyRecordingIsReportedAsError() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        audio.recordCustomAlert()
        // Stopping with nothing written to the recording file gives the "empty" error, not a data
        // URL.
        audio.recordCustomAlert()
        assertEquals(
            js("onAndroidCustomAlertRecordError", quote("Recorded audio file was empty")),
            web.lastEvaluatedJavascript
        )
    }

    @Test
    fun destroyWhileRecordingFinishesTheRecording() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        audio.recordCustomAlert()
        File(alertsDir, "current_alert.m4a").writeBytes(byteArrayOf(6, 6))
        // Destroying the activity mid-recording stops it and still reports the two recorded bytes
        // to the page.
        controller.pause().stop().destroy()
        assertEquals(js("onAndroidCustomAlertRecorded", quote(dataUrl("audio/mp4", 6, 6))), web.lastEvaluatedJavascript)
    }

    @Test
    fun audioPermissionsAreCheckedAndAskedFor() {
        // The bridge requests exactly these three permissions, in this order.
        val permissions = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.READ_MEDIA_AUDIO
        )
        // false while none of the three is granted, true once all of them are.
        assertFalse(audio.hasNativeAudioPermissions())
        audio.requestNativeAudioPermissions()
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(activity.application).grantPermissions(*permissions)
        assertTrue(audio.hasNativeAudioPermissions())
    }

    @Test
    fun connectedAudioOutputsAreListed() {
        shadowOf(audioManager).setOutputDevices(emptyList())
        // With no output devices the bridge returns "none", not an empty string.
        assertEquals("none", audio.getConnectedAudioOutputs())

        shadowOf(audioManager).setOutputDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        )
        // Each device is shown as its type number and product name, joined by " | " in list order:
        // 2 is TYPE_BUILTIN_SPEAKER, 8 is TYPE_BLUETOOTH_A2DP, and "robolectric" is the builder's
        // default product name.
        assertEquals("2:robolectric | 8:robolectric", audio.getConnectedAudioOutputs())
    }

    @Test
    fun bluetoothSettingsAreOpened() {
        audio.openBluetoothSettings()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun duckFocusIsGrantedAndReleasedAfterItsTimeOrOnAbandon() {
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        assertTrue(audio.requestDuckFocus(200))
        val first = shadowOf(audioManager).lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, first.focusGain)
        // The release for a 200 ms request fires 1500 ms later: nothing is abandoned at 1499 ms,
        // and the same request is abandoned at 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499))
        assertNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertSame(first, shadowOf(audioManager).lastAbandonedAudioFocusRequest)

        // abandonDuckFocus releases the latest request at once, without waiting for its 5000 ms
        // timer.
        assertTrue(audio.requestDuckFocus(5000))
        audio.abandonDuckFocus()
        assertSame(shadowOf(audioManager).lastAudioFocusRequest.audioFocusRequest, shadowOf(audioManager).lastAbandonedAudioFocusRequest)
    }

    /**
     * NO_WRAP keeps the base64 text on one line, so it matches the bridge's data URLs exactly.
     */
    private fun dataUrl(mime: String, vararg bytes: Byte) =
        "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * JSONObject.quote adds the quotes and escapes, giving a JavaScript string literal as the
     * argument.
     */
    private fun quote(text: String) = JSONObject.quote(text)

    /**
     * The window.x && guard means a page that has no such callback gets no call and no error.
     */
    private fun js(callback: String, args: String) = "window.$callback && window.$callback($args);"
}
