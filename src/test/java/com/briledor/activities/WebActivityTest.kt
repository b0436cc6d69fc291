/*
 * Tests the WebView wrapper. It loads the saved host with JavaScript and DOM storage on, keeps
 * links on that host inside and hands others to an ACTION_VIEW intent, and shows
 * loadingFailedLayout only for main-frame or HTTP errors. It also exposes a "wrapperApp" bridge
 * for reading and changing the host, and lets Back walk the WebView history before it closes.
 */
package com.briledor.activities

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.briledor.R
import com.briledor.entities.Connection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The host is saved before building because without one the activity goes to host selection
     * and finishes, as withoutAHostOpensHostSelection checks.
     */
    private fun start(): WebActivity {
        Connection.saveHost(context, "http://home.test")
        return Robolectric.buildActivity(WebActivity::class.java).setup().get()
    }

    /**
     * Only the URL and the main-frame flag vary between calls; the other request fields are fixed.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun assertStarted(activity: WebActivity, started: Class<*>) {
        assertEquals(started.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun loadsTheSavedHostAndChangeUrlForcesHostSelection() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("http://home.test", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(activity.findViewById<TextView>(R.id.urlText).text.contains("http://home.test"))

        activity.findViewById<View>(R.id.changeUrl).performClick()
        assertTrue(Connection.shouldShowHostSelection(context))
        assertStarted(activity, HostSelectionActivity::class.java)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAHostOpensHostSelection() {
        // There is no saveHost here, and Robolectric gives each test fresh shared preferences, so
        // no host is stored.
        val activity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        assertStarted(activity, HostSelectionActivity::class.java)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOnTheHostStayAndOthersOpenOutside() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://home.test/rooms", true)))
        // Both the request overload and the older string overload are checked, since the platform
        // calls either one depending on the API level.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://home.test/rooms"))

        // true tells the WebView not to load the page itself. The activity is expected to open it
        // with ACTION_VIEW instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.test/a", true)))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://other.test/a"), intent.data)
    }

    @Test
    fun mainFrameAndHttpErrorsShowLoadingFailed() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val failed = activity.findViewById<View>(R.id.loadingFailedLayout)
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        assertEquals(View.GONE, failed.visibility)
        // A failed subresource that is not the main frame must leave the page shown.
        client.onReceivedError(webView, request("http://home.test/icon.png", false), error)
        assertEquals(View.GONE, failed.visibility)
        client.onReceivedError(webView, request("http://home.test", true), error)
        assertEquals(View.VISIBLE, failed.visibility)

        // The layout is hidden again so that the HTTP error path is shown to set VISIBLE on its
        // own.
        failed.visibility = View.GONE
        client.onReceivedHttpError(webView, request("http://home.test", true), WebResourceResponse("text/html", "utf-8", 500, "Error", null, null))
        assertEquals(View.VISIBLE, failed.visibility)
    }

    @Test
    fun pageBridgeAndBack() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // "wrapperApp" is the name page scripts use for this object. Here its methods are called
        // directly from Kotlin.
        val bridge = shadowOf(webView).getJavascriptInterface("wrapperApp") as WebActivity.JsInterface
        assertEquals("http://home.test", bridge.getHost())
        bridge.setHost("http://other.test")
        assertEquals("http://other.test", Connection.getHost(context))
        bridge.reload()
        assertEquals("http://other.test", shadowOf(webView).lastLoadedUrl)
        // A null host is expected to raise the forced host-selection flag.
        bridge.setHost(null)
        assertTrue(Connection.shouldShowHostSelection(context))

        shadowOf(webView).setCanGoBack(true)
        // With history, Back must go back one page in the WebView and keep the activity open.
        // Without history, Back finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
