/*
 * Plain JUnit tests of a timetable row: adhaan times as UTC instants on the row's date, the fixed
 * and offset ways of finding the iqama, the exceptions for an unknown prayer or method, and
 * TimetableResponse's choice of rows from today on.
 */
package ie.lorvirix.scrm

import ie.lorvirix.scrm.model.TimetableResponse
import ie.lorvirix.scrm.model.TimetableResponseConfig
import ie.lorvirix.scrm.model.TimetableResponseConfig.PrayerValues
import ie.lorvirix.scrm.model.TimetableResponseDataEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

class TimetableResponseDataEntryTest {
    /**
     * The positional arguments are fajr, shurooq, dhuhr, asr, maghrib and isha, in that order.
     */
    private val entry = TimetableResponseDataEntry("06:40:00", "08:30:00", "12:27:00", "13:52:00", "16:08:00", "18:06:00", date = "2026-12-18")

    private fun utc(time: String) = Date.from(Instant.parse("2026-12-18T${time}Z"))

    private fun iqama(method: String, timing: String) =
        entry.getIqamaEventByPrayerName("fajr", TimetableResponseConfig(PrayerValues(fajr = method), PrayerValues(fajr = timing))).time

    @Test
    fun adhaanEventsAreTheDaysTimesInUtc() {
        assertEquals(utc("12:27:00"), entry.getAdhaanEventByPrayerName("dhuhr").time)
        assertEquals(listOf("fajr", "shurooq", "dhuhr", "asr", "maghrib", "isha"), entry.mapOfNameToDate().keys.toList())
        assertEquals(utc("18:06:00"), entry.mapOfNameToDate()["isha"])
    }

    @Test
    fun iqamaIsFixedOrOffsetFromTheAdhaan() {
        // Fixed takes the timing as a time of day; offset adds minutes to fajr's 06:40, so 20
        // gives 07:00 and -5 gives 06:35.
        assertEquals(utc("07:00:00"), iqama("fixed", "07:00:00"))
        assertEquals(utc("07:00:00"), iqama("offset", "20"))
        assertEquals(utc("06:35:00"), iqama("offset", "-5"))
    }

    @Test
    fun unknownPrayerOrMethodThrows() {
        assertThrows(NoSuchElementException::class.java) { entry.getAdhaanEventByPrayerName("jumuah") }
        assertThrows(NoSuchElementException::class.java) { entry.getIqamaEventByPrayerName("jumuah", TimetableResponseConfig()) }
        // An unknown method throws UnsupportedOperationException, while an unknown prayer throws
        // NoSuchElementException.
        assertThrows(UnsupportedOperationException::class.java) { iqama("sunset", "0") }
    }

    @Test
    fun timetableGivesTheRowsFromTodayOnAtMostN() {
        val days = (-1..2).map { LocalDate.now(ZoneOffset.UTC).plusDays(it.toLong()).toString() }
        val timetable = TimetableResponse("Dublin", days.map { TimetableResponseDataEntry(date = it) }, TimetableResponseConfig())
        // From yesterday to two days on, yesterday is dropped and the count of 2 keeps today and
        // tomorrow.
        assertEquals(days.subList(1, 3), timetable.getAllSubsetsFromCurrentDate(2).map { it.date })
    }
}
