package ie.lorvirix.scrm.model

/** One item of the news API: its title and its body as HTML. */
data class NewsItem(
    val title: String = "",
    val html: String = ""
)
