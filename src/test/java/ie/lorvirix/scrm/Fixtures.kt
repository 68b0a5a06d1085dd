package ie.lorvirix.scrm

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.TimetableApiServer

/** Starts the stand-in API on a free port and points the app's "scrm.api" setting at it. */
fun startApi() = TimetableApiServer(0).also { System.setProperty("scrm.api", it.url) }

/** Runs the main looper until [done] holds, while the screens' background jobs go on. */
fun waitUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out")
}
