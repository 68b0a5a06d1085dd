/*
 * Holds one day's prayer timetable as strings and turns it into dated PrayerEvent values. Each
 * time is built by joining the day's date and a prayer time with a space and parsing the result
 * with PrayerUtils.parseDate. Iqama events depend on a TimetableResponseConfig, which gives either
 * a fixed iqama time or a minute offset that is added to the adhaan time.
 */
package ie.lorvirix.scrm.model

import app.prayertimes.PrayerUtils

import java.util.Date
import java.util.NoSuchElementException

data class TimetableResponseDataEntry(
    val fajr: String = "",
    val shurooq: String = "",
    val dhuhr: String = "",
    val asr: String = "",
    val maghrib: String = "",
    val isha: String = "",
    val hijriDate: String = "",
    val date: String = "",
    val weekdayEn: String = "",
    val weekdayAr: String = "",
    val monthEn: String = "",
    val monthAr: String = ""
) {
    /**
     * Builds the adhaan event of the given prayer from this day's timetable
     */
    fun getAdhaanEventByPrayerName(prayerName: String): PrayerEvent {
        // Only these six lowercase names match, and the match is case-sensitive, so "Fajr" throws.
        val prayerTime = when (prayerName) {
            "fajr" -> fajr
            "shurooq" -> shurooq
            "dhuhr" -> dhuhr
            "asr" -> asr
            "maghrib" -> maghrib
            "isha" -> isha
            else -> throw NoSuchElementException("The prayer name $prayerName doesn't exist in $this")
        }
        // The date and the time are joined with one space before parsing, so both must match the
        // format PrayerUtils.parseDate expects.
        return PrayerEvent(prayerName, PrayerUtils.parseDate("$date $prayerTime"), "adhaan")
    }

    /**
     * Builds the iqama event for a prayer, using the method and the timing that the config gives
     * for that same prayer name.
     */
    fun getIqamaEventByPrayerName(prayerName: String, timetableConfig: TimetableResponseConfig): PrayerEvent {
        val adjustmentMethod = when (prayerName) {
            "fajr" -> timetableConfig.method.fajr
            "shurooq" -> timetableConfig.method.shurooq
            "dhuhr" -> timetableConfig.method.dhuhr
            "asr" -> timetableConfig.method.asr
            "maghrib" -> timetableConfig.method.maghrib
            "isha" -> timetableConfig.method.isha
            else -> throw NoSuchElementException("The prayer name $prayerName doesn't exist in ${timetableConfig.method}")
        }
        // What the timing string means depends on the method: a time of day when the method is
        // "fixed", and a whole number of minutes when it is "offset".
        val timing = when (prayerName) {
            "fajr" -> timetableConfig.timing.fajr
            "shurooq" -> timetableConfig.timing.shurooq
            "dhuhr" -> timetableConfig.timing.dhuhr
            "asr" -> timetableConfig.timing.asr
            "maghrib" -> timetableConfig.timing.maghrib
            "isha" -> timetableConfig.timing.isha
            else -> throw NoSuchElementException("The prayer name $prayerName doesn't exist in ${timetableConfig.method}")
        }
        // Any method other than "fixed" or "offset" throws UnsupportedOperationException.
        return when (adjustmentMethod) {
            "fixed" -> PrayerEvent(prayerName, PrayerUtils.parseDate("$date $timing"), "iqama")
            "offset" -> {
                // The timing is an offset in minutes from the adhaan time
                val adhaanTime = this.getAdhaanEventByPrayerName(prayerName).time
                // A non-integer timing throws NumberFormatException, and a negative value places
                // the iqama before the adhaan.
                val offsetMinutes = timing.toInt()
                // For example, an offset of "15" adds 15 * 60000 = 900000 ms to the adhaan time.
                PrayerEvent(prayerName, Date(adhaanTime!!.time + offsetMinutes * 60000), "iqama")
            }
            else -> throw UnsupportedOperationException("Config has unsupported method $adjustmentMethod")
        }
    }

    /**
     * Parses all six times on every call, so one bad time string makes the whole call fail.
     */
    fun mapOfNameToDate(): Map<String, Date> {
        return mapOf(
            "fajr" to PrayerUtils.parseDate("$date $fajr"),
            "shurooq" to PrayerUtils.parseDate("$date $shurooq"),
            "dhuhr" to PrayerUtils.parseDate("$date $dhuhr"),
            "asr" to PrayerUtils.parseDate("$date $asr"),
            "maghrib" to PrayerUtils.parseDate("$date $maghrib"),
            "isha" to PrayerUtils.parseDate("$date $isha")
        )
    }

    /**
     * Leaves out the hijri date, weekday and month fields, so the not-found message in
     * getAdhaanEventByPrayerName shows only the date and the six times.
     */
    override fun toString(): String {
        return "TimetableResponseDataEntry($date, $fajr, $shurooq, $dhuhr, $asr, $maghrib, $isha)"
    }
}
