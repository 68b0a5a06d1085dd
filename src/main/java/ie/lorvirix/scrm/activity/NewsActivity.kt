/*
 * Shows the news list: on creation it sets up the layout and a toolbar with an up button, then a
 * background IO coroutine fetches the news and wraps it in a NewsAdapter. The adapter reaches the
 * recycler view only after the coroutine switches back to the main thread. Any exception thrown in
 * that job ends in a toast instead.
 */
package ie.lorvirix.scrm.activity

import adapter.NewsAdapter
import app.prayertimes.TimetableFetcher

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import ie.lorvirix.scrm.R
import ie.lorvirix.scrm.databinding.ActivityNewsBinding

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private var adapter: NewsAdapter? = null

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityNewsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        recyclerView = findViewById(R.id.news_recycler_view)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(mToolbar)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Reports failures of the background job to the user
        val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            runOnUiThread {
                Toast.makeText(applicationContext, "Sorry, something went wrong.", Toast.LENGTH_LONG).show()
            }
        }

        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            // The news is the same for every county. A failed fetch, or a reply that doesn't parse
            // (null), throws and so ends in the toast.
            adapter = NewsAdapter(TimetableFetcher("Dublin").fetchNews()!!)
            // Views may only be touched on the main thread, so the adapter is built on the IO
            // thread but attached to the list here.
            withContext(Dispatchers.Main) {
                recyclerView.adapter = adapter
            }
        }


    }

}
