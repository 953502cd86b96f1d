package com.rennedex.tv

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** MockWebServer that answers by path (the app's doubled slashes folded); unknown paths get 404. */
class TestServer {
    val routes = HashMap<String, MockResponse>()
    val paths = ArrayList<String>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath.replace(Regex("/+"), "/")
                synchronized(paths) { paths.add(path) }
                return routes[path] ?: MockResponse().setResponseCode(404).setBody("""{"error":"нет такого пути"}""")
            }
        }
        start()
    }
    val url: String get() = server.url("").toString().trimEnd('/')

    fun json(path: String, body: String, code: Int = 200) {
        routes[path] = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    }

    fun count(path: String) = synchronized(paths) { paths.count { it == path } }

    companion object {
        const val CONFIG = """{"ok":true,"api":1,"server_version":"2.0","site":{"title":"Тестовый сайт"},"features":{"air":true}}"""
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
