/*
 * Schedules exact wake-up alarms that broadcast to NotificationReceiver for each enabled, upcoming
 * prayer time in the next seven days. It also cancels alarms from an earlier run that were not
 * scheduled again. Each PrayerEvent's hash code serves as both the PendingIntent request code and
 * the task ID saved under SCHEDULED_NOTIFICATION_TASK_LIST. The next call compares that saved set
 * with the new one and passes each leftover ID to cancelAlarm. getSoundUri picks one of two raw
 * adhaan sounds by prayer name.
 */
package app.prayertimes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ie.lorvirix.scrm.R
import ie.lorvirix.scrm.model.PrayerEvent
import ie.lorvirix.scrm.model.TimetableResponse
import ie.lorvirix.scrm.receiver.NotificationReceiver

class NotificationScheduler(val context: Context) {

    val notificationManager = NotificationManagerCompat.from(context)
    /**
     * Holds the ADHAAN_NOTIFICATION_ENABLED_<name> flags and the saved task ID set that links one
     * scheduling run to the next.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("ie.lorvirix.scrm", Context.MODE_PRIVATE)

    fun cancelAlarm(taskId: Int) {
        val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val notificationIntent = Intent(context, NotificationReceiver::class.java).apply {
            action = "android.media.action.DISPLAY_NOTIFICATION"
            addCategory(Intent.CATEGORY_DEFAULT)
        }

        // The action and category repeat those used when scheduling, and the request code is the
        // stored ID. PendingIntent matching ignores extras, so this identifies the alarm set for
        // that ID.
        val pendingIntent =
            PendingIntent.getBroadcast(context, taskId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        alarmService.cancel(pendingIntent)
    }

    fun getSoundUri(name: String): Uri {
        // The match ignores case: "Fajr" becomes "fajr" and gets the Fajr sound, while every other
        // name gets the standard one.
        return if (name.lowercase().contains("fajr"))
        // Instantiate the Uri instance with a custom media object.
            Uri.parse("android.resource://${context.packageName}/${R.raw.adhaanfajr}")
        else
            Uri.parse("android.resource://${context.packageName}/${R.raw.adhaan}")
    }

    fun scheduleNotifications(response: TimetableResponse) {
        val newNotificationTaskList: MutableSet<String> = mutableSetOf()

        val entries =
            response.getAllSubsetsFromCurrentDate(7)

        for (entry in entries) {
            val county = response.county
            // FLAG_NOW zeroes the offset, so this is the current time, and prayers already past
            // are skipped below.
            val now = PrayerUtils.getDateOffset(0, PrayerUtils.FLAG_DAY or PrayerUtils.FLAG_NOW)

            val notificationTaskList: MutableSet<String> = mutableSetOf()

            for ((name, date) in entry.mapOfNameToDate()) {
                if (now.after(date)) continue
                // If not set, the adhaan notification is treated as disabled.
                val adhaanNotificationEnabled = prefs.getBoolean("ADHAAN_NOTIFICATION_ENABLED_" + name, false)

                // If the prayer isn't enabled, skip it.
                if (!adhaanNotificationEnabled) continue

                val prayerEvent = PrayerEvent(name, date, "adhaan")

                // This value is both the request code and the stored task ID, so cancelAlarm can
                // rebuild a matching PendingIntent later.
                val messageId = prayerEvent.hashCode()
                val prayerName = prayerEvent.name

                notificationTaskList.add(messageId.toString())

                // Create the Intent wrapped by the PendingIntent that fires the notification.
                val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val notificationIntent = Intent(context, NotificationReceiver::class.java).apply {
                    action = "android.media.action.DISPLAY_NOTIFICATION"
                    addCategory(Intent.CATEGORY_DEFAULT)
                    putExtra("ie.lorvirix.scrm.prayerName", prayerName)
                    putExtra("ie.lorvirix.scrm.triggerTime", date.time)
                    putExtra("ie.lorvirix.scrm.messageId", messageId)
                    putExtra("ie.lorvirix.scrm.countyName", county)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }

                val pendingIntent =
                    PendingIntent.getBroadcast(context, messageId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                try {
                    // When exact alarms are not permitted, setExact can throw SecurityException;
                    // it is logged and the loop moves on to the next prayer.
                    alarmService.setExact(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
                } catch (e: SecurityException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            newNotificationTaskList.addAll(notificationTaskList)
        }

        var oldNotificationTaskList = prefs.getStringSet("SCHEDULED_NOTIFICATION_TASK_LIST", mutableSetOf())
        // Keep only the previously scheduled tasks that are no longer scheduled.
        oldNotificationTaskList = oldNotificationTaskList?.toMutableSet()
        // For example, old {"11","22"} and new {"22","33"} leave {"11"}, which is the only alarm
        // cancelled.
        oldNotificationTaskList?.removeAll(newNotificationTaskList)

        // Cancel the alarms that are no longer needed.
        if (oldNotificationTaskList != null)
            for (value in oldNotificationTaskList) {
                try {
                    // A stored ID that is not an integer is logged and nothing is cancelled for
                    // it.
                    this.cancelAlarm(value.toInt())
                } catch (nfe: NumberFormatException) {
                    FirebaseCrashlytics.getInstance().recordException(nfe)
                }
            }

        // Keep track of all outstanding jobs, so they can be cancelled in future.
        prefs.edit().putStringSet("SCHEDULED_NOTIFICATION_TASK_LIST", newNotificationTaskList).apply()
    }
}
