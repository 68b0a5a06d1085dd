/*
 * Runs when a scheduled adhaan alarm fires. If notification permission is held and the intent
 * names a prayer, it posts a high-priority notification titled with the capitalised prayer, naming
 * the county and timed at the alarm's trigger time. The sound comes from
 * NotificationScheduler.getSoundUri, and the channel is named after that sound's resource, so each
 * distinct sound gets a channel of its own.
 */
package ie.lorvirix.scrm.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import androidx.core.app.NotificationCompat
import app.prayertimes.NotificationScheduler
import app.prayertimes.PrayerUtils

/** Posts the adhaan notification of the alarm that [NotificationScheduler] set. */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!PrayerUtils.hasNotificationPermission(context)) return

        val scheduler = NotificationScheduler(context)
        val prayerName = intent.getStringExtra("ie.lorvirix.scrm.prayerName") ?: return
        val county = intent.getStringExtra("ie.lorvirix.scrm.countyName")
        val sound = scheduler.getSoundUri(prayerName)

        // From Android 8 the sound belongs to the channel, so each sound has a channel of its own.
        val channelId = context.resources.getResourceEntryName(sound.lastPathSegment!!.toInt())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            scheduler.notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Adhaan: ${prayerName.replaceFirstChar { it.uppercase() }}")
            .setContentText("Prayer time in $county")
            .setWhen(intent.getLongExtra("ie.lorvirix.scrm.triggerTime", System.currentTimeMillis()))
            .setShowWhen(true)
            .setSound(sound)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The messageId extra becomes the notification id; without it the id is 0, so such
        // notifications replace one another.
        scheduler.notificationManager.notify(intent.getIntExtra("ie.lorvirix.scrm.messageId", 0), notification)
    }
}
