// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging). The FCM servers that
// issue tokens and deliver messages can't be had here: the token is one this stand-in makes for the install, and a
// message or a new token reaches MyFirebaseMessagingService only when its host (here, a test) calls it.
// Only the members this app calls are here; the Task is the real one from play-services-tasks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
