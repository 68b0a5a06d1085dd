package ie.lorvirix.scrm.databinding

import android.view.LayoutInflater
import android.view.View
import ie.lorvirix.scrm.R

/** What Android's view binding would generate for layout activity_news. */
class ActivityNewsBinding private constructor(val root: View) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityNewsBinding(inflater.inflate(R.layout.activity_news, null, false))
    }
}
