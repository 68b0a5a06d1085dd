/*
 * Tests TimetableFetcher against the local API server, which is started for each test instance and
 * stopped after each test: a known county's timetable, null for an unknown county, and the news
 * list.
 */
package ie.lorvirix.scrm

import app.prayertimes.PrayerUtils
import app.prayertimes.TimetableFetcher
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TimetableFetcherTest {
    private val server = startApi()

    @After
    fun stop() = server.stop()

    @Test
    fun fetchesTheCountysTimetableFromToday() {
        val timetable = runBlocking { TimetableFetcher("Dublin").fetchTimetable() }!!
        assertEquals("Dublin", timetable.county)
        // The server returns eight days, starting with today's UTC date.
        assertEquals(8, timetable.data.size)
        assertEquals(PrayerUtils.createUtcDateFormat().format(Date()), timetable.data[0].date)
        assertEquals("offset", timetable.config.method.fajr)
    }

    @Test
    fun unknownCountyGivesNull() {
        // An unknown county gives null rather than an exception, which MainActivity treats as a
        // failed fetch.
        assertNull(runBlocking { TimetableFetcher("Atlantis").fetchTimetable() })
    }

    @Test
    fun fetchesTheNews() {
        val news = runBlocking { TimetableFetcher("Dublin").fetchNews() }!!
        assertEquals(3, news.size)
        assertEquals("Winter timetable published", news[0].title)
        assertTrue(news[0].html.startsWith("<h1>Winter timetable</h1>"))
    }
}
