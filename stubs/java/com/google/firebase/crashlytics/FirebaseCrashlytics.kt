// Stand-in for Firebase Crashlytics, Google's crash-report service, which can't be had here:
// it writes each recorded exception, with the custom keys set so far, to the Android log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private val customKeys = linkedMapOf<String, String>()

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", "recorded exception, keys $customKeys", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
