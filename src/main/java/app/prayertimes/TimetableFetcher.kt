package app.prayertimes

import android.os.Build
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.metrics.Trace
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ie.lorvirix.scrm.model.NewsItem
import ie.lorvirix.scrm.model.TimetableResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import java.util.Locale

/**
 * This class fetches the timetable and the news from the server through coroutines,
 * with a Firebase Performance trace around each request.
 */
class TimetableFetcher(
    /** The county whose timetable is fetched. */
    var county: String
) {
    /** Ktor HTTP client. */
    val client = HttpClient()

    /** Scheme and host of the API: the system property "scrm.api" where a run sets one. */
    private fun apiBase() = System.getProperty("scrm.api")
        // We explicitly call the server with HTTP when the Android version is Nougat or below.
        ?: ((if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) "http" else "https") + "://timetable-api.example")

    /**
     * Fetches the timetable for [county] from the server.
     * @return The parsed timetable, or null if the response couldn't be parsed.
     */
    suspend fun fetchTimetable(): TimetableResponse? {
        // Monitor metrics for the call.
        val trace = Trace.create("fetchTimetable")
        trace.start()

        val response = try {
            val timetableUrl =
                apiBase() +
                        "/v2/api.get_timetable.php?county=" +
                        county.lowercase(Locale.ROOT)

            client.get {
                url(timetableUrl)
            }.bodyAsText()
        } finally {
            // Stop metrics compilation.
            trace.stop()
        }

        try {
            return Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build().adapter(TimetableResponse::class.java)
                .fromJson(response)
        } catch (e: Exception) {
            val fireLogger = FirebaseCrashlytics.getInstance()
            fireLogger.setCustomKey("requested_county", county)
            fireLogger.setCustomKey("api_version", "v2")
            fireLogger.recordException(e)
        }

        return null
    }

    suspend fun fetchNews(): List<NewsItem>? {
        // Monitor metrics for the call.
        val trace = Trace.create("fetchNews")
        trace.start()

        val response = try {
            val newsUrl = apiBase() +
                    "/v2/api.get_news.php"

            client.get {
                url(newsUrl)
            }.bodyAsText()
        } finally {
            // Stop metrics compilation.
            trace.stop()
        }

        try {
            return Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build().adapter<List<NewsItem>>(Types.newParameterizedType(List::class.java, NewsItem::class.java)).fromJson(response)
        } catch (e: Exception) {
            val fireLogger = FirebaseCrashlytics.getInstance()
            fireLogger.setCustomKey("api_version", "v2")
            fireLogger.recordException(e)
        }

        return null
    }

}
