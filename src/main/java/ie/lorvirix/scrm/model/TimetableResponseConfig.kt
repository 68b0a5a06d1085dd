package ie.lorvirix.scrm.model

/**
 * How each prayer's iqama is found: [method] is "fixed" or "offset" per prayer, and [timing]
 * the fixed time ("HH:mm:ss") or the offset in minutes from the adhaan.
 */
data class TimetableResponseConfig(
    val method: PrayerValues = PrayerValues(),
    val timing: PrayerValues = PrayerValues()
) {
    /** One string per prayer. */
    data class PrayerValues(
        val fajr: String = "",
        val shurooq: String = "",
        val dhuhr: String = "",
        val asr: String = "",
        val maghrib: String = "",
        val isha: String = ""
    )
}
