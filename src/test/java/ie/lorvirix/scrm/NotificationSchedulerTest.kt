/*
 * Tests NotificationScheduler on a two-day timetable built in code. Enabled prayers get alarms
 * only for times still to come, and turning one off cancels its alarms and trims the saved request
 * codes. A fired alarm posts the adhaan through NotificationReceiver only once notification
 * permission is granted, on a channel carrying that prayer's own sound. The flags are written
 * straight to the scheduler's prefs.
 */
package ie.lorvirix.scrm

import android.Manifest.permission
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.prayertimes.NotificationScheduler
import app.prayertimes.PrayerUtils
import ie.lorvirix.scrm.model.TimetableResponse
import ie.lorvirix.scrm.model.TimetableResponseConfig
import ie.lorvirix.scrm.model.TimetableResponseDataEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NotificationSchedulerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scheduler = NotificationScheduler(context)
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Today's fajr is already past and its isha still to come; tomorrow's are all to come. */
    private val timetable = TimetableResponse("Dublin", listOf(row(0, "00:00:00", "23:59:59"), row(1, "06:40:00", "18:06:00")), TimetableResponseConfig())

    /**
     * Only fajr and isha vary per row; the date is today plus [day] days, formatted as the rows'
     * UTC dates.
     */
    private fun row(day: Int, fajr: String, isha: String) = TimetableResponseDataEntry(
        fajr, "08:30:00", "12:27:00", "13:52:00", "16:08:00", isha,
        date = PrayerUtils.createUtcDateFormat().format(PrayerUtils.getDateOffset(day, PrayerUtils.FLAG_DAY)))

    private fun prayerOf(alarm: ShadowAlarmManager.ScheduledAlarm) =
        shadowOf(alarm.operation).savedIntent.getStringExtra("ie.lorvirix.scrm.prayerName")

    private fun enable(name: String, enabled: Boolean) =
        scheduler.prefs.edit().putBoolean("ADHAAN_NOTIFICATION_ENABLED_$name", enabled).commit()

    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    fun schedulesEnabledPrayersAndCancelsOnesTurnedOff() {
        enable("fajr", true)
        enable("isha", true)
        scheduler.scheduleNotifications(timetable)
        // Fajr appears once, because today's 00:00:00 has passed, and isha twice, for today's
        // 23:59:59 and tomorrow's.
        assertEquals(listOf("fajr", "isha", "isha"), alarms.map(::prayerOf).sorted())
        assertTrue(alarms.all { it.triggerAtTime > Date().time })

        enable("isha", false)
        scheduler.scheduleNotifications(timetable)
        // After isha is turned off, only tomorrow's fajr alarm is left, so the existing isha
        // alarms were cancelled rather than merely not renewed.
        assertEquals(listOf("fajr"), alarms.map(::prayerOf))
        val kept = scheduler.prefs.getStringSet("SCHEDULED_NOTIFICATION_TASK_LIST", null)
        // The saved set holds exactly the request codes of the alarms still set, as strings.
        assertEquals(setOf(shadowOf(alarms[0].operation).requestCode.toString()), kept)
    }

    @Test
    fun firedAlarmPostsTheAdhaanOnlyWithPermission() {
        enable("fajr", true)
        scheduler.scheduleNotifications(timetable)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        // Without POST_NOTIFICATIONS the receiver returns at once, so nothing is posted.
        alarms[0].operation!!.send()
        // The broadcast is delivered on the main looper, which must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())

        shadowOf(context).grantPermissions(permission.POST_NOTIFICATIONS)
        alarms[0].operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val posted = notifications.allNotifications.single()
        assertEquals("Adhaan: Fajr", posted.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT)!!.contains("Dublin"))
        val channel = context.getSystemService(NotificationManager::class.java).getNotificationChannel(posted.channelId)
        // The channel's sound is fajr's, and fajr's and isha's sounds differ, so the two prayers
        // use different channels.
        assertEquals(scheduler.getSoundUri("fajr"), channel.sound)
        assertTrue(scheduler.getSoundUri("fajr") != scheduler.getSoundUri("isha"))
    }
}
