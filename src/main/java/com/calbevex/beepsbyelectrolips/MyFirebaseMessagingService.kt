/*
 * Shows each incoming push message as a high-priority notification that opens MainActivity when
 * tapped, and re-registers the device whenever the messaging token changes. onMessageReceived
 * picks the title and body out of the data payload and hands them to showNotification.
 * showNotification ensures the channel exists, builds the tap intent, and gives each notification
 * an id taken from a persisted counter.
 */
package com.calbevex.beepsbyelectrolips

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("BeepsFCM", "New token received")
        // A new token makes the one the server holds stale, so registration is sent again;
        // PushRegistrar skips this until a pin and auth token have been saved.
        PushRegistrar.refreshRegistration(applicationContext)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Build the notification ourselves from data.title / data.body,
        // falling back to defaults when either is missing or blank.
        val title = remoteMessage.data["title"]?.trim().takeUnless { it.isNullOrEmpty() } ?: "Beeps Safe"
        val body = remoteMessage.data["body"]?.trim().takeUnless { it.isNullOrEmpty() } ?: "New page received"

        showNotification(title, body)
    }

    private fun showNotification(title: String, body: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "beeps_messages"

        // Channels exist only from API 26, and creating an existing channel on each message leaves
        // the user's own settings for it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Beeps Messages",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "Incoming Beeps pages"
            channel.enableVibration(true)
            channel.setShowBadge(true)
            manager.createNotificationChannel(channel)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // Together these flags bring an existing MainActivity on top of the task forward
            // instead of stacking a new copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // The fixed request code 1001 means all notifications share one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE is required on API 31 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        // Each page takes the next id, counted across restarts, so separate pages stack instead of
        // replacing each other.
        val prefs = getSharedPreferences("beeps_notifications", MODE_PRIVATE)
        // The first page gets id 0 and stores 1, so the next page gets id 1 and does not replace
        // it.
        val id = prefs.getInt("next_id", 0)
        prefs.edit().putInt("next_id", id + 1).apply()
        manager.notify(id, notification)
    }
}
