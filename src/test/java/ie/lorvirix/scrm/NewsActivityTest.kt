/*
 * Robolectric tests of the news screens. The list fills from the local API, and a tap opens
 * NewsItemActivity with the item's HTML. A dead server gives the toast, and NewsItemActivity
 * without the extra finishes at once. The HTML reaches the WebView base64-encoded, byte for byte.
 */
package ie.lorvirix.scrm

import android.content.Intent
import android.util.Base64
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ie.lorvirix.scrm.activity.NewsActivity
import ie.lorvirix.scrm.activity.NewsItemActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listsTheNewsAndOpensAnItem() {
        val server = startApi()
        val activity = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.news_recycler_view)
        // The list fills after a background fetch, so the test waits for the three rows the API
        // serves.
        waitUntil { list.childCount == 3 }
        assertEquals("Winter timetable published", (list.getChildAt(0) as TextView).text.toString())
        assertEquals("Community iftar", (list.getChildAt(2) as TextView).text.toString())

        list.getChildAt(0).performClick()
        // Robolectric records the intent instead of starting the activity, so NewsItemActivity is
        // then built from that intent by hand.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(NewsItemActivity::class.java.name, opened.component!!.className)
        val item = Robolectric.buildActivity(NewsItemActivity::class.java, opened).setup().get()
        val loaded = shadowOf(item.findViewById<WebView>(R.id.webview)).lastLoadData
        // The WebView receives base64 data, so it is decoded before the comparison.
        assertTrue(String(Base64.decode(loaded.data, Base64.DEFAULT)).startsWith("<h1>Winter timetable</h1>"))
        server.stop()
    }

    @Test
    fun withoutServerShowsTheToast() {
        val server = startApi()
        server.stop()
        Robolectric.buildActivity(NewsActivity::class.java).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sorry, something went wrong.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newsItemWithoutExtrasFinishes() {
        val item = Robolectric.buildActivity(NewsItemActivity::class.java).setup().get()
        assertTrue(item.isFinishing)
    }

    @Test
    fun newsItemShowsHashAndPercentAsWritten() {
        // Loaded unencoded, '#' and '%' would be read as URL syntax; base64 keeps them as written,
        // so "%20" stays literal rather than becoming a space.
        val html = "<p>50% off #1 of 100%20</p>"
        val opened = Intent(context, NewsItemActivity::class.java).putExtra("HTML_KEY", html)
        val item = Robolectric.buildActivity(NewsItemActivity::class.java, opened).setup().get()
        val loaded = shadowOf(item.findViewById<WebView>(R.id.webview)).lastLoadData
        assertEquals("base64", loaded.encoding)
        assertEquals(html, String(Base64.decode(loaded.data, Base64.DEFAULT)))
    }
}
