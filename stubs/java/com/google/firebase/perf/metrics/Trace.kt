// Stand-in for a Firebase Performance trace, Google's timing service, which can't be had here:
// it writes the trace's name and how long it ran to the Android log.
package com.google.firebase.perf.metrics

import android.os.SystemClock
import android.util.Log

class Trace private constructor(private val name: String) {
    private var startedAt = 0L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop() {
        Log.i("FirebasePerformance", "trace $name ran ${SystemClock.elapsedRealtime() - startedAt} ms")
    }

    companion object {
        @JvmStatic
        fun create(name: String) = Trace(name)
    }
}
