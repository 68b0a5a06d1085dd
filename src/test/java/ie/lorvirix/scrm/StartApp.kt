package ie.lorvirix.scrm

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import ie.lorvirix.scrm.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start (not one of the tests): the stand-in API on its data, then MainActivity
 * launched as its host would, printing what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = startApi()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prayerList = activity.findViewById<LinearLayout>(R.id.prayerList)
        waitUntil { prayerList.childCount > 0 }
        println(activity.findViewById<TextView>(R.id.tvHijriDate).text)
        for (i in 0 until prayerList.childCount) println((prayerList.getChildAt(i) as CheckBox).text)
        server.stop()
    }
}
