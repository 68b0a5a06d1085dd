/*
 * Shows each NewsItem's title in a one-TextView row; a tap starts NewsItemActivity with that
 * item's HTML under "HTML_KEY". The inflated row's root must be a TextView, or the cast in
 * onCreateViewHolder throws.
 */
package adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ie.lorvirix.scrm.R
import ie.lorvirix.scrm.activity.NewsItemActivity
import ie.lorvirix.scrm.model.NewsItem

/** Lists the news titles; tapping one opens [NewsItemActivity] with its HTML. */
class NewsAdapter(private val items: List<NewsItem>) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.news_item_row, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        /**
         * Set anew at every bind, so a recycled row opens the item it now shows, not the one it
         * held before.
         */
        holder.title.setOnClickListener {
            val intent = Intent(it.context, NewsItemActivity::class.java).putExtra("HTML_KEY", item.html)
            it.context.startActivity(intent)
        }
    }

    override fun getItemCount() = items.size
}
