/*
 * Shows a web page in a title bar plus WebView layout. The bar shows the "title" extra, or the
 * page's own title when that extra is empty. With a "data" extra, that HTML is loaded with the URL
 * as base; otherwise the URL itself is loaded. Back steps through the page history first.
 */
package com.syvonix.lib.applet.modules.webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.modules.base.AppBaseActivity

/**
 * A plain web page outside the applet: extras "url", "title" (else the page title), and "data",
 * HTML shown in place of the URL's content with the URL as base.
 */
class WebViewActivity : AppBaseActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URL becomes an empty string.
        val url = intent.getStringExtra("url").orEmpty()
        val title = intent.getStringExtra("title")
        val data = intent.getStringExtra("data")

        // Converts the dp paddings to pixels, so at density 2 the bar gets 32 px at the sides and
        // 24 px above and below.
        val density = resources.displayMetrics.density
        val titleView = TextView(this).apply {
            textSize = 17f
            setPadding((16 * density).toInt(), (12 * density).toInt(), (16 * density).toInt(), (12 * density).toInt())
            text = title.orEmpty()
        }
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, pageTitle: String?) {
                // A page title is used only when no title extra was given.
                if (title.isNullOrEmpty()) titleView.text = pageTitle.orEmpty()
            }
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 lets the WebView fill the space below the title bar.
        root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        if (data != null) {
            // An empty URL passes a null base.
            webView.loadDataWithBaseURL(url.ifEmpty { null }, data, "text/html", "utf-8", null)
        } else {
            webView.loadUrl(url)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Leaves the screen only when the WebView has no page to go back to.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy().
        webView.destroy()
        super.onDestroy()
    }
}
