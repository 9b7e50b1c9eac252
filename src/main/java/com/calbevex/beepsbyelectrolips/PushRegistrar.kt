/*
 * Keeps the user's pin, auth token and API base in private preferences and posts them with the
 * current FCM token to the backend's device/register endpoint. Registration does nothing until
 * saveIdentity has stored a pin and token. After that, saving the identity or rotating the
 * messaging token triggers it again. The token fetch is asynchronous, and the request runs on its
 * own thread with only the outcome logged.
 */
package com.calbevex.beepsbyelectrolips

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object PushRegistrar {
    private const val TAG = "PushRegistrar"
    private const val PREFS = "beeps_push"
    private const val KEY_PIN = "pin"
    private const val KEY_AUTH = "auth"
    private const val KEY_API = "api"
    private const val DEFAULT_API_BASE = "https://pager-service.example/api"

    fun saveIdentity(context: Context, pin: String, authToken: String, apiBase: String) {
        // Surrounding spaces and one trailing slash are stripped, and blank input falls back to
        // DEFAULT_API_BASE.
        val cleanApi = apiBase.trim().removeSuffix("/").ifEmpty { DEFAULT_API_BASE }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PIN, pin.trim())
            .putString(KEY_AUTH, authToken.trim())
            .putString(KEY_API, cleanApi)
            .apply()
        // Registers right away so the new identity reaches the server without waiting for a token
        // change.
        refreshRegistration(context)
    }

    fun refreshRegistration(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // getString returns a nullable type, so the elvis keeps these non-null even though
        // defaults are given.
        val pin = prefs.getString(KEY_PIN, "")?.trim() ?: ""
        val authToken = prefs.getString(KEY_AUTH, "")?.trim() ?: ""
        val apiBase = prefs.getString(KEY_API, DEFAULT_API_BASE)?.trim() ?: ""
        // With no identity there is nothing to register, so the token is not even fetched.
        if (pin.isEmpty() || authToken.isEmpty()) return

        // Task listeners run on the main thread by default, where Android forbids network I/O,
        // hence the separate Thread below.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e(TAG, "FCM token fetch failed", task.exception)
                return@addOnCompleteListener
            }

            val fcmToken = task.result?.trim().orEmpty()
            if (fcmToken.isEmpty()) return@addOnCompleteListener

            Thread {
                var con: HttpURLConnection? = null
                try {
                    // Removing the suffix again guarantees exactly one slash before the path.
                    val endpoint = URL("${apiBase.removeSuffix("/")}/device/register")
                    con = endpoint.openConnection() as HttpURLConnection
                    con.requestMethod = "POST"
                    con.connectTimeout = 15000
                    con.readTimeout = 15000
                    con.doOutput = true
                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                    val payload = JSONObject()
                        .put("pin", pin)
                        .put("authToken", authToken)
                        .put("fcmToken", fcmToken)
                        .put("platform", "android")
                        .toString()

                    // Closing the writer flushes the JSON body before the response code is read.
                    OutputStreamWriter(con.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(payload)
                    }

                    // Reading responseCode sends the request and waits for the status, which is
                    // only logged; nothing is retried.
                    Log.d(TAG, "device/register -> ${con.responseCode}")
                } catch (e: Exception) {
                    Log.e(TAG, "device/register failed", e)
                } finally {
                    // Disconnect runs on success and failure alike, releasing the connection.
                    con?.disconnect()
                }
            }.start()
        }
    }
}
