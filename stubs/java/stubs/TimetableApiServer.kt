// Stand-in for the maker's timetable API, which can't be reached from here. It serves
// GET /v2/api.get_timetable.php?county=X from stubs/data/timetable-X.json, with the rows dated
// one a day from today (UTC), and GET /v2/api.get_news.php from stubs/data/news.json.
package stubs

import app.prayertimes.PrayerUtils
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Calendar
import java.util.TimeZone

class TimetableApiServer(port: Int, private val dataDir: File = File("stubs/data")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val json = Moshi.Builder().build().adapter(Map::class.java)

    /** Scheme, host and port, as the app's "scrm.api" setting takes them. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v2/api.get_timetable.php") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val file = File(dataDir, "timetable-${query["county"]}.json")
            if (!file.isFile) return@createContext reply(exchange, 404, "Unknown county")
            val timetable = json.fromJson(file.readText())!!.toMutableMap()
            val day = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val format = PrayerUtils.createUtcDateFormat()
            timetable["data"] = (timetable["data"] as List<*>).map { row ->
                (row as Map<*, *>).toMutableMap().apply { put("date", format.format(day.time)) }
                    .also { day.add(Calendar.DAY_OF_MONTH, 1) }
            }
            reply(exchange, 200, json.toJson(timetable))
        }
        server.createContext("/v2/api.get_news.php") { reply(it, 200, File(dataDir, "news.json").readText()) }
        server.start()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
