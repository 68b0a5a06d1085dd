package app.prayertimes

import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.delay
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.InputMismatchException
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

object PrayerUtils {

    /** Offset the date in days. */
    const val FLAG_DAY = 1

    /** Ignore the offset amount and use the current time. */
    const val FLAG_NOW = 2

    /**
     * Checks whether app has the exact alarm (SCHEDULE_EXACT_ALARM) permission.
     * Below Android 12 the permission is treated as always granted.
     */
    fun canScheduleExactAlarms(cx: Context): Boolean {
        @Suppress("RedundantIf")
        return when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> true
            (cx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms() -> true
            else -> false
        }
    }

    // Hijri month numbers mapped to their English names.
    val hijriMonths = mapOf(
        "01" to "Muharram",
        "02" to "Safar",
        "03" to "Rabi al-Awwal",
        "04" to "Rabi al-Thani",
        "05" to "Jumada al-Awwal",
        "06" to "Jumada al-Thani",
        "07" to "Rajab",
        "08" to "Shaban",
        "09" to "Ramadan",
        "10" to "Shawwal",
        "11" to "Dhu al-Qadah",
        "12" to "Dhu al-Hijjah"
    )

    /**
     * This function formats a Hijri date to a more readable form.
     * @param hijriDate The date in the format "YYYY-MM-DD" to represent a year, month, and day.
     * @return The date as "D Month, YYYY" to display.
     */
    fun formatHijriDate(hijriDate: String): String {
        if (hijriDate.length != 10)
            throw InputMismatchException("The date string should be exactly 10 characters long.")
        val splitDate = hijriDate.split("-")
        if (splitDate.size != 3)
            throw InputMismatchException("The date string should be splittable to 3 parts.")
        if (splitDate[0].length != 4)
            throw InputMismatchException("The year should be a string of length 4.")
        if (splitDate[1].length != 2)
            throw InputMismatchException("The month should be a string of length 2.")
        if (splitDate[2].length != 2)
            throw InputMismatchException("The day should be a string of length 2.")

        val year = splitDate[0].toInt()
        splitDate[1].toInt()
        val monthEn = hijriMonths[splitDate[1]]
        val day = splitDate[2].toInt()

        return if (monthEn != null) "$day $monthEn, $year" else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("monthEn was null, possibly a badly parsed month value."))
            "$day , $year"
        }
    }

    /**
     * Get the current date offset by [offsetAmount] and with the amount unit specified
     * by [flags].
     * @param offsetAmount The amount to offset the date by. Positive (>0) values will move
     *      forward in time, negative (<0) values will move back in time.
     * @param flags Flags to specify how to offset the date. [FLAG_DAY] offsets by days,
     *      [FLAG_NOW] ignores [offsetAmount].
     */
    fun getDateOffset(offsetAmount: Int, flags: Int): Date {
        var timeUnit = 0
        var offAmount = offsetAmount
        if ((flags and FLAG_DAY) != 0) timeUnit = Calendar.DAY_OF_MONTH
        if ((flags and FLAG_NOW) != 0) offAmount = 0
        val cal = Calendar.getInstance()
        cal.add(timeUnit, offAmount)
        return cal.time
    }

    fun createUtcDateFormat(): SimpleDateFormat {
        val utcFmt = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        utcFmt.timeZone = TimeZone.getTimeZone("UTC")
        return utcFmt
    }

    @Throws(ParseException::class)
    fun parseDate(dateString: String): Date {
        // Match shorter dateString, e.g. 2021-01-01
        var matcher = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$").matcher(dateString)
        return if (matcher.matches()) {
            createUtcDateFormat().parse(dateString)
        } else {
            // Match longer dateString, e.g. 2021-01-01 12:34:56
            matcher = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$").matcher(dateString)
            if (matcher.matches()) {
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                fmt.parse(dateString)
            } else {
                throw ParseException("The provided dateString $dateString didn't match any known pattern.", 0)
            }
        }
    }

    /**
     * Checks whether the app has the POST_NOTIFICATIONS permission.
     */
    fun hasNotificationPermission(cx: Context): Boolean {
        return ContextCompat.checkSelfPermission(cx, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * This function reads in the timetable line by line from a file,
     * and constructs a string of results.
     */
    fun readTimetableFile(cx: Context): String? {
        try {
            val `is`: InputStream = cx.openFileInput("timetable.json")
            val isr = InputStreamReader(`is`)
            val reader = BufferedReader(isr)

            val sb = StringBuilder()

            var line: String?
            reader.use { r ->
                while (r.readLine().also { line = it } != null) {
                    sb.append(line)
                }
            }

            return sb.toString()
        } catch (e: FileNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

        return null
    }

    /**
     * Helper function to exponentially back off requests based on the IO exception class.
     * Useful for resuming connections to a data source after a brief period of downtime.
     */
    suspend fun <T> retryWithBackoff(
            times: Int,
            initialDelay: Long,
            maxDelay: Long,
            factor: Double,
            block: suspend () -> T): T {
        var currentDelay = initialDelay

        repeat(times - 1) {
            try {
                return block()
            } catch (e: IOException) {
                // Only catch IO exceptions to retry.
            }

            // Delay for an exponentially increasing amount of time before trying again.
            delay(currentDelay)

            // Update exponential backoff.
            currentDelay = (currentDelay * factor).toLong()

            // Do not exceed the maximum amount of delay.
            if (currentDelay > maxDelay) currentDelay = maxDelay
        }

        // This is the last attempt, so if it fails again, its exception is thrown.
        return block()
    }

    fun writeFile(cx: Context, path: String, contents: String?) {
        try {
            val fout = cx.openFileOutput(path, Context.MODE_PRIVATE)
            if (contents != null) fout.write(contents.toByteArray())
            fout.close()
        } catch (e: FileNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
