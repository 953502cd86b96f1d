package com.rennedex.tv

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.runner.Description
import org.junit.runners.model.Statement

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

/** The view and all views below it. */
fun views(v: View): Sequence<View> =
    sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

/**
 * Compose rule for the app's activities. Robolectric runs every test in one process, and Compose's
 * own dispatch of state written off the main thread (AdBlock's counters) can be left behind by an
 * earlier test; unapplied, that state keeps Compose from ever idling. Each such write is applied
 * on the main looper here instead.
 */
class AppComposeRule private constructor(private val rule: ComposeTestRule) : ComposeTestRule by rule {
    // effects resume on the main thread, as on a device, not on the thread that finished the work
    @OptIn(ExperimentalTestApi::class)
    constructor() : this(createEmptyComposeRule(StandardTestDispatcher()))

    override fun apply(base: Statement, description: Description): Statement {
        val inner = rule.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                val main = Handler(Looper.getMainLooper())
                val observer = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
                try { inner.evaluate() } finally { observer.dispose() }
            }
        }
    }
}
