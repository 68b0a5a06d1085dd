/*
 * Unit tests of the PrayerUtils helpers: Hijri formatting and its strict input shape, UTC parsing,
 * day offsets, the retry loop and the saved-timetable file.
 */
package ie.lorvirix.scrm

import app.prayertimes.PrayerUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.text.ParseException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.InputMismatchException
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PrayerUtilsTest {

    @Test
    fun formatsHijriDatesAndRejectsMalformedOnes() {
        // Month 09 shows as Ramadan; any other width of year, month or day, or missing dashes,
        // throws InputMismatchException.
        assertEquals("1 Ramadan, 1446", PrayerUtils.formatHijriDate("1446-09-01"))
        for (bad in listOf("1446-09-1", "1446090100", "14460-9-01", "1446-9-011")) {
            assertThrows(bad, InputMismatchException::class.java) { PrayerUtils.formatHijriDate(bad) }
        }
    }

    @Test
    fun parsesDatesAsUtc() {
        // Both forms are read as UTC whatever the device's zone, and a date alone is midnight.
        assertEquals(Date.from(Instant.parse("2026-12-18T00:00:00Z")), PrayerUtils.parseDate("2026-12-18"))
        assertEquals(Date.from(Instant.parse("2026-12-18T12:27:05Z")), PrayerUtils.parseDate("2026-12-18 12:27:05"))
        assertThrows(ParseException::class.java) { PrayerUtils.parseDate("18/12/2026 12:27") }
    }

    @Test
    fun offsetsByDaysUnlessNow() {
        // FLAG_DAY moves the date by days in the local zone, hence the comparison with
        // LocalDate.now.
        val inThreeDays = PrayerUtils.getDateOffset(3, PrayerUtils.FLAG_DAY).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        assertEquals(LocalDate.now().plusDays(3), inThreeDays)
        // With FLAG_NOW added, the offset is ignored and the result is the current time, within
        // five seconds.
        val now = PrayerUtils.getDateOffset(3, PrayerUtils.FLAG_DAY or PrayerUtils.FLAG_NOW)
        assertTrue(abs(now.time - Date().time) < 5000)
    }

    @Test
    fun retriesOnlyIoFailures() = runBlocking {
        var calls = 0
        // Two IOExceptions, then success on the third try.
        assertEquals("ok", PrayerUtils.retryWithBackoff(3, 1, 1, 2.0) { if (++calls < 3) throw IOException() else "ok" })
        calls = 0
        assertThrows(IOException::class.java) { runBlocking { PrayerUtils.retryWithBackoff(2, 1, 1, 2.0) { calls++; throw IOException() } } }
        // With a try count of 2, the IOException is rethrown after exactly two calls.
        assertEquals(2, calls)
        calls = 0
        assertThrows(IllegalStateException::class.java) { runBlocking { PrayerUtils.retryWithBackoff(3, 1, 1, 2.0) { calls++; error("bad") } } }
        // Any other exception is not retried: one call, then rethrown.
        assertEquals(1, calls)
    }

    @Test
    fun readsBackTheSavedTimetable() {
        val context = RuntimeEnvironment.getApplication()
        // Before anything is saved the read gives null, which MainActivity's !! turns into its
        // toast.
        assertNull(PrayerUtils.readTimetableFile(context))
        PrayerUtils.writeFile(context, "timetable.json", "{\"county\":\"Dublin\"}")
        assertEquals("{\"county\":\"Dublin\"}", PrayerUtils.readTimetableFile(context))
    }
}
