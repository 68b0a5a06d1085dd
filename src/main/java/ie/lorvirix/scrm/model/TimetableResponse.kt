package ie.lorvirix.scrm.model

import app.prayertimes.PrayerUtils
import java.util.Date

/** The timetable API's reply for one county: its day rows and its iqama config. */
data class TimetableResponse(
    val county: String,
    val data: List<TimetableResponseDataEntry>,
    val config: TimetableResponseConfig
) {
    /**
     * The rows from today's date on (UTC, as the rows' dates are read), at most [count] of them.
     */
    fun getAllSubsetsFromCurrentDate(count: Int): List<TimetableResponseDataEntry> {
        val today = PrayerUtils.createUtcDateFormat().format(Date())
        return data.filter { it.date >= today }.take(count)
    }
}
