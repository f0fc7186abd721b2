package it.privodex

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * The main screen: a WebView on url_android when the launch carries one, else on
 * BuildConfig.baseUrl.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        findViewById<WebView>(R.id.webView)!!.loadUrl(intent.getStringExtra("url_android") ?: BuildConfig.baseUrl)
    }
}
