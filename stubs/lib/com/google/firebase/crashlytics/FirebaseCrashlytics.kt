// Stand-in for Firebase Crashlytics: the served artifact's dependencies do not resolve. It keeps what the
// app gives it (user id, custom keys) in the log (android.util.Log, tag "Crashlytics").
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun setUserId(id: String) {
        Log.i(TAG, "userId=$id")
    }

    fun setCustomKey(key: String, value: Long) {
        Log.i(TAG, "$key=$value")
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
