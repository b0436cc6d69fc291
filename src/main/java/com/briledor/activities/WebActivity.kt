/*
 * Shows the stored server's page in a WebView with JavaScript and DOM storage on. onCreate first
 * redirects to HostSelectionActivity when Connection has no host or asks for the selection screen;
 * otherwise it loads the host and wires a link that reopens selection. JsInterface, exposed to
 * page script as wrapperApp, lets the page read or replace the host and reload it. MyWebViewClient
 * keeps links to the stored host inside the WebView, sends other links to outside apps, and
 * reveals loadingFailedLayout when the main page fails.
 */
package com.briledor.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.briledor.R
import com.briledor.entities.Connection

class WebActivity : Activity() {
    /**
     * Both views are assigned only in onCreate's else branch, after setContentView.
     */
    lateinit var webView : WebView
    lateinit var loadingFailedLayout : ConstraintLayout

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Connection.getHost(applicationContext) == null || Connection.shouldShowHostSelection(applicationContext)) {
            openHostSelection()
        } else {
            setContentView(R.layout.activity_main)

            loadingFailedLayout = findViewById(R.id.loadingFailedLayout)
            webView = findViewById(R.id.webview)

            // The failure layout starts hidden, and only the client's error callbacks make it
            // visible.
            loadingFailedLayout.setVisibility(View.GONE)

            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            // Hardware layers are used on KitKat and later, and software layers on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            } else {
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
            }
            webView.webViewClient = MyWebViewClient()
            webView.addJavascriptInterface(JsInterface(), "wrapperApp")
            val host = Connection.getHost(applicationContext)
            webView.loadUrl(host)

            val urlTextView = findViewById<TextView>(R.id.urlText)
            // The changeUrl string is a format pattern, and the stored host is inserted into it.
            urlTextView.text = String.format(getString(R.string.changeUrl), host)

            val changeUrlTextView = findViewById<TextView>(R.id.changeUrl)
            changeUrlTextView.setOnClickListener {
                // Setting the flag first makes HostSelectionActivity show its form instead of
                // sending the user straight back here.
                Connection.doShowHostSelection(this)

                val intent = Intent(this, HostSelectionActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Back steps through the WebView's page history first, and only leaves the activity when
        // there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    inner class JsInterface {
        @JavascriptInterface
        fun getHost(): String? {
            return Connection.getHost(applicationContext)
        }

        @JavascriptInterface
        fun setHost(host: String?) {
            // A null host from the page saves nothing. It only sets the flag, so the next start of
            // either activity shows the selection form.
            if (host == null) {
                Connection.doShowHostSelection(applicationContext)
            } else {
                Connection.saveHost(applicationContext, host)
            }
        }

        @JavascriptInterface
        fun reload() {
            // JavaScript interface calls arrive off the UI thread, but loadUrl must run on it, so
            // the load is posted there with the host read fresh.
            this@WebActivity.runOnUiThread { webView.loadUrl(getHost()) }
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            val host = uri.host
            val hostUri = Uri.parse(Connection.getHost(applicationContext))

            if (host == hostUri.host) {
                // This is your web site, so do not override; let your WebView
                // load the page.
                return false
            }

            // Otherwise, this is an external site/host.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app opens this link, so it stays unopened.
            }

            // Returning true stops the WebView from loading the URL, whether or not an outside app
            // opened it.
            return true
        }

        @SuppressLint("NewApi")
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Required for Android 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // request.url exists only from Lollipop on, which is why this branch is
                // version-gated.
                val url = request.url
                val host = url.host
                val hostUrl = Uri.parse(Connection.getHost(applicationContext))

                if (host == hostUrl.host) {
                    // This is your web site, so do not override; let your WebView
                    // load the page.
                    return false
                }

                // Otherwise, this is an external site/host.
                val intent = Intent(Intent.ACTION_VIEW, url)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No installed app opens this link, so it stays unopened.
                }

                return true
            }

            // Before Lollipop the request is not inspected, and false lets the WebView load the
            // URL itself.
            return false;
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)

            // Before Lollipop every error shows the failure layout. From Lollipop on, only
            // main-frame failures do, so a failed image or script leaves the page visible.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || request.isForMainFrame) {
                loadingFailedLayout.setVisibility(View.VISIBLE)
            }
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, response)

            // A null request never shows the failure layout. Otherwise the same main-frame rule as
            // onReceivedError applies.
            if (request != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || request.isForMainFrame)) {
                loadingFailedLayout.setVisibility(View.VISIBLE)
            }
        }
    }

    private fun openHostSelection() {
        val intent = Intent(this, HostSelectionActivity::class.java)

        // Clear the stack, so when we press back we do not go back to this
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
    }
}
