// Stand-in for Firebase Cloud Messaging, whose tokens come from Google's servers, which can't be
// had here: it makes a token of its own, one per process, with only the members that the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val ownToken = UUID.randomUUID().toString()

    val token: Task<String> get() = Task(ownToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
