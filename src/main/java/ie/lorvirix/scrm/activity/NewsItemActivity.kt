package ie.lorvirix.scrm.activity

import android.os.Bundle
import android.util.Base64
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import ie.lorvirix.scrm.R

class NewsItemActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_item)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)


        val bundle = intent.extras

        if (bundle != null) {
            // A bundle without the key yields an empty string, so the WebView shows a blank page
            // rather than failing.
            val html = bundle.getString("HTML_KEY","")

            val webView = findViewById<WebView>(R.id.webview)
            // The charset in the MIME type makes non-ASCII text in the HTML display correctly.
            // Base64 keeps '#' and '%' in the HTML from being read as parts of a URL.
            webView.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
        } else {
            // Without extras there is nothing to show, so the user is told and the screen closes.
            Toast.makeText(applicationContext, "Sorry, something went wrong.", Toast.LENGTH_LONG).show()
            finish()
        }


    }
}
