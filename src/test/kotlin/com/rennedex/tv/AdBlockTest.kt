package com.rennedex.tv

import com.rennedex.tv.data.Prefs
import com.rennedex.tv.player.AdBlock
import com.rennedex.tv.player.FilterSet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdBlockTest {
    private val page = "https://player.example/embed"

    @Before
    fun rebuild() = runBlocking { AdBlock.rebuild() }

    @Test
    fun syncDownloadsServerRules() {
        val srv = TestServer()
        Prefs.server = srv.url
        val ad = "https://ads.fromserver.example/banner.js"
        assertFalse(AdBlock.shouldBlock(ad, page, null, false))
        val before = AdBlock.ruleCount
        srv.json("/api/tv/filters", """{"version":"v1","rules":2,"url":"/rules.txt","report":true}""")
        srv.json("/rules.txt", "! server rules\n||ads.fromserver.example^\n/some-long-ad-path/\n" + "! padding\n".repeat(10))
        assertTrue(runBlocking { AdBlock.sync(false) }.startsWith("Правила обновлены"))
        assertTrue(AdBlock.ruleCount > before)
        assertTrue(AdBlock.shouldBlock(ad, page, null, false))
        // the manifest asks for reports: flush sends the log
        AdBlock.flush()
        val deadline = System.currentTimeMillis() + 10_000
        while (srv.count("/api/tv/filters/report") == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1, srv.count("/api/tv/filters/report"))
        assertTrue(runBlocking { AdBlock.sync(false) }.startsWith("Правила актуальны"))
        srv.routes.remove("/api/tv/filters")
        assertEquals("Сервер пока не раздаёт списки - обновите сайт", runBlocking { AdBlock.sync(false) })
        assertTrue(AdBlock.statusText().contains("Последняя ошибка"))
        AdBlock.resetServerRules()
        runBlocking { AdBlock.rebuild() }
        assertFalse(AdBlock.shouldBlock(ad, page, null, false))
    }

    @Test
    fun blockPrecedenceAndLog() {
        val count = AdBlock.blockedCount
        // exception (raw whitelist) over own block
        AdBlock.blockDomain("youtube.com")
        assertFalse(AdBlock.shouldBlock("https://www.youtube.com/ad.js", page, null, false))
        // own block covers subdomains
        AdBlock.blockDomain("tracker.example")
        assertTrue(AdBlock.shouldBlock("https://a.tracker.example/p.gif", page, null, false))
        // a built-in host wins over the rule set's @@ exception
        assertTrue(AdBlock.shouldBlock("https://mc.yandex.ru/video/x.js", page, null, false))
        assertFalse(AdBlock.shouldBlock("https://yandex.ru/video/adframe.js", page, null, false))
        assertTrue(AdBlock.shouldBlock("https://cdn.example/adframe.js", page, null, false))
        // the page itself is never blocked; a user exception lifts an own block
        assertFalse(AdBlock.shouldBlock("https://a.tracker.example/", null, "text/html", true))
        AdBlock.addException("tracker.example")
        assertFalse(AdBlock.shouldBlock("https://a.tracker.example/p.gif", page, null, false))
        assertEquals(listOf("tracker.example"), AdBlock.getExceptions())
        assertEquals(count + 3, AdBlock.blockedCount)
        val logged = AdBlock.snapshotLog().first { it.host == "a.tracker.example" }
        assertEquals(2, logged.count)
        assertFalse(logged.blocked)
    }

    @Test
    fun vastRequests() {
        assertTrue(AdBlock.isVastRequest("https://ads.adfox.ru/getcode?p=1", null, false))
        assertFalse(AdBlock.isVastRequest("https://ads.adfox.ru/seg.ts?t=1", null, false))
        assertTrue(AdBlock.isVastRequest("https://cdn.example/ads/getvast?id=2", null, false))
        assertFalse(AdBlock.isVastRequest("https://cdn.example/ads/getvast?id=2", "text/html", false))
        assertFalse(AdBlock.isVastRequest("https://cdn.example/video/film.mp4", null, false))
    }

    @Test
    fun filterSetParsing() {
        val b = FilterSet.Builder()
        b.addText(
            """
            ! comment
            [Adblock Plus 2.0]
            /adframe.
            /adframe.
            @@||good.example/adframe.
            example.com#?#div:has(.ad)
            """.trimIndent()
        )
        val set = b.build()
        assertEquals(2, set.ruleCount)
        assertEquals(true, set.check("https://cdn.example/adframe.js", "cdn.example", null, true, false))
        assertEquals(false, set.check("https://good.example/adframe.js", "good.example", "good.example", false, false))
        assertNull(set.check("https://cdn.example/video.mp4", "cdn.example", null, true, false))
    }
}
