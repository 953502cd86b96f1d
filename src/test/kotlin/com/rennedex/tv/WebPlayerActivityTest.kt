/*
 * Checks WebPlayerActivity under Robolectric. It is launched through its start helper from a plain
 * host activity and built from the intent that host recorded, so it reads the same extras a real
 * launch carries. The test then checks three things: the page handed to the WebView, how the
 * WebViewClient answers a few third-party requests, and the hint shown for a D-pad key before any
 * video state has arrived.
 */
package com.rennedex.tv

import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Source
import com.rennedex.tv.data.Sources
import com.rennedex.tv.player.WebPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPlayerActivityTest {
    /**
     * A bare GET request with the given headers, so the client's interception can be called
     * directly without a page making real requests.
     */
    private fun request(url: String, headers: Map<String, String>) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun loadsSourceAndFiltersRequests() {
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val sources = Sources(listOf(Source("A", "https://a.example/e?x=1&y=2"), Source("B", "https://b.example/e")), referer = "https://site.example/")
        // Index 1 picks source B. The assertions below expect B's URL in the loaded markup and the
        // Sources referer as the base URL.
        WebPlayerActivity.start(host, Item("7", "Амели"), sources, 1)
        val activity = Robolectric.buildActivity(WebPlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val root = activity.window.decorView
        val web = views(root).filterIsInstance<WebView>().first()
        val loaded = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("https://site.example/", loaded.baseUrl)
        assertTrue(loaded.data.contains("src=\"https://b.example/e\""))

        val client = shadowOf(web).webViewClient
        // For this host the client answers with a response whose body has zero bytes instead of
        // letting the request go out.
        val blocked = client.shouldInterceptRequest(web, request("https://mc.yandex.ru/watch.js", mapOf("Referer" to "https://b.example/e")))!!
        assertEquals(0, blocked.data.readBytes().size)
        // Here the client builds the reply itself: an XML body with a VAST element, plus a CORS
        // header that echoes the request's Origin.
        val vast = client.shouldInterceptRequest(web, request("https://an.yandex.ru/meta/1", mapOf("Origin" to "https://b.example")))!!
        assertEquals("application/xml", vast.mimeType)
        assertTrue(vast.data.readBytes().decodeToString().contains("<VAST"))
        assertEquals("https://b.example", vast.responseHeaders["Access-Control-Allow-Origin"])
        // A null result leaves the request to the WebView's own loading, which the video file must
        // get.
        assertEquals(null, client.shouldInterceptRequest(web, request("https://b.example/video.mp4", emptyMap())))

        // no video state from the page yet: an arrow key only explains itself
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(views(root).filterIsInstance<TextView>().any { it.text.startsWith("Перемотка заработает") })
    }
}
