/*
 * Launcher screen: it wires the News and Qibla buttons, then on an IO coroutine fetches Dublin's
 * timetable and saves it to timetable.json, or falls back to the copy saved earlier. That
 * timetable goes first to NotificationScheduler and then, on the main thread, to showToday, which
 * adds one checkbox per prayer of today's row. Each checkbox writes its flag to the scheduler's
 * prefs under ADHAAN_NOTIFICATION_ENABLED_<name> and then reschedules.
 */
package ie.lorvirix.scrm.activity

import android.Manifest.permission
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import app.prayertimes.NotificationScheduler
import app.prayertimes.PrayerUtils
import app.prayertimes.TimetableFetcher

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import ie.lorvirix.scrm.R
import ie.lorvirix.scrm.model.TimetableResponse

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.SimpleDateFormat
import java.util.Locale

/** The launcher: today's timetable with an adhaan switch per prayer, and the way to News and Qibla. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(mToolbar)

        findViewById<Button>(R.id.btnNews).setOnClickListener { startActivity(Intent(this, NewsActivity::class.java)) }
        findViewById<Button>(R.id.btnQibla).setOnClickListener { startActivity(Intent(this, QiblaActivity::class.java)) }

        // Catches whatever the launch below throws, such as the !! when no timetable was ever
        // saved; the toast needs the main thread.
        val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            runOnUiThread {
                Toast.makeText(applicationContext, "Sorry, something went wrong.", Toast.LENGTH_LONG).show()
            }
        }

        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            val json = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(TimetableResponse::class.java)
            // Without a reply, the timetable saved by the last good fetch is used; with neither, the toast.
            val fetched = runCatching {
                // The tests show that the first argument is the try count and that only
                // IOExceptions are retried; runCatching turns a final failure into null, the same
                // as a null reply.
                PrayerUtils.retryWithBackoff(3, 500, 2000, 2.0) { TimetableFetcher("Dublin").fetchTimetable() }
            }.getOrNull()
            // Only a good fetch overwrites the saved copy, so a failed one leaves the last good
            // timetable in place.
            if (fetched != null) PrayerUtils.writeFile(this@MainActivity, "timetable.json", json.toJson(fetched))
            val response = fetched ?: json.fromJson(PrayerUtils.readTimetableFile(this@MainActivity)!!)!!

            NotificationScheduler(this@MainActivity).scheduleNotifications(response)
            withContext(Dispatchers.Main) { showToday(response) }
        }
    }

    private fun showToday(response: TimetableResponse) {
        // Today's row by UTC date; with no row from today on, nothing is shown.
        val today = response.getAllSubsetsFromCurrentDate(1).firstOrNull() ?: return
        findViewById<TextView>(R.id.tvHijriDate).text = PrayerUtils.formatHijriDate(today.hijriDate)

        val scheduler = NotificationScheduler(this)
        val prefs = scheduler.prefs
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val prayerList = findViewById<LinearLayout>(R.id.prayerList)
        // Rows give fajr through isha in a fixed order, so the boxes do too; the time is printed
        // in the device's zone, e.g. "fajr 06:40".
        for ((name, date) in today.mapOfNameToDate()) {
            val checkBox = CheckBox(this)
            checkBox.text = "$name ${timeFormat.format(date)}"
            checkBox.isChecked = prefs.getBoolean("ADHAAN_NOTIFICATION_ENABLED_$name", false)
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                prefs.edit().putBoolean("ADHAAN_NOTIFICATION_ENABLED_$name", isChecked).apply()
                // Prompts appear only when ticking; the alarms are rescheduled straight away,
                // without waiting for the user's answer.
                if (isChecked && !PrayerUtils.hasNotificationPermission(this)) {
                    ActivityCompat.requestPermissions(this, arrayOf(permission.POST_NOTIFICATIONS), 1)
                }
                if (isChecked && !PrayerUtils.canScheduleExactAlarms(this)) {
                    startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
                }
                // Reschedules every prayer, which also cancels the alarms of a prayer just turned
                // off.
                scheduler.scheduleNotifications(response)
            }
            prayerList.addView(checkBox)
        }
    }
}
