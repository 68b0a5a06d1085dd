/*
 * Robolectric tests of the launcher against the local API server from startApi. They cover today's
 * row and checkboxes, a ticked fajr scheduling alarms, the saved-timetable fallback when the
 * server is down, and the toast when there is neither. launch waits for six checkboxes, because
 * the fetch runs on an IO coroutine and the UI is filled only after it.
 */
package ie.lorvirix.scrm

import android.app.AlarmManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.prayertimes.NotificationScheduler
import ie.lorvirix.scrm.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<LinearLayout>(R.id.prayerList).childCount == 6 }
        return activity
    }

    private fun hijriDate(activity: MainActivity) = activity.findViewById<TextView>(R.id.tvHijriDate).text.toString()

    @Test
    fun showsTodayAndTickingFajrSchedulesIt() {
        // Lets the exact-alarm check pass, so ticking a box does not also open the settings
        // screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val server = startApi()
        val activity = launch()
        assertEquals("27 Jumada al-Thani, 1448", hijriDate(activity))
        val boxes = activity.findViewById<LinearLayout>(R.id.prayerList)
        val labels = (0 until 6).map { (boxes.getChildAt(it) as CheckBox).text.toString() }
        assertEquals(listOf("fajr", "shurooq", "dhuhr", "asr", "maghrib", "isha"), labels.map { it.substringBefore(" ") })
        assertTrue(labels.all { it.matches(Regex("\\w+ \\d\\d:\\d\\d")) })

        (boxes.getChildAt(0) as CheckBox).performClick()
        assertTrue(NotificationScheduler(context).prefs.getBoolean("ADHAAN_NOTIFICATION_ENABLED_fajr", false))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Only fajr is ticked, so every alarm is fajr's, set over several coming days of the
        // fetched timetable.
        assertTrue(alarms.size >= 6)
        assertTrue(alarms.all { shadowOf(it.operation).savedIntent.getStringExtra("ie.lorvirix.scrm.prayerName") == "fajr" })
        server.stop()
    }

    @Test
    fun showsTheSavedTimetableWhenTheServerIsDown() {
        // The first launch saves timetable.json; the second, after the server stops, must show the
        // same date from that file.
        val server = startApi()
        launch()
        server.stop()
        assertEquals("27 Jumada al-Thani, 1448", hijriDate(launch()))
    }

    @Test
    fun withNeitherReplyNorSavedTimetableShowsTheToast() {
        // A server started and then stopped leaves a URL that refuses connections, and this fresh
        // test app has no saved timetable.
        startApi().stop()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sorry, something went wrong.", ShadowToast.getTextOfLatestToast())
    }
}
