// Stand-in for Firebase Cloud Messaging (the real package resolves, but it needs a Firebase project,
// google-services configuration and Google's servers, which this app can't have): a token request
// fails the way it does on a device without the messaging service.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
