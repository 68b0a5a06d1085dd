package ie.lorvirix.scrm.model

import java.util.Date

/** One prayer's adhaan or iqama at a point in time; its hashCode serves as the alarm id. */
data class PrayerEvent(
    val name: String,
    val time: Date?,
    val type: String
)
