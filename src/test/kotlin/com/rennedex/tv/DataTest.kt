package com.rennedex.tv

import com.rennedex.tv.data.Api
import com.rennedex.tv.data.ApiException
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.data.TvConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Test
    fun historyMovesToFrontResetsNearEndAndIsCapped() {
        Prefs.touchHistory(Item("a", "A"))
        Prefs.touchHistory(Item("b", "B"))
        Prefs.savePosition("a", 1000.0, 5400.0)
        Prefs.touchHistory(Item("a"))
        assertEquals(listOf("a", "b"), Prefs.history.map { it.id })
        assertEquals("A", Prefs.history[0].title)
        assertEquals(1000.0, Prefs.history[0].positionSec, 0.0)
        Prefs.savePosition("a", 5350.0, 5400.0)
        assertEquals(0.0, Prefs.history[0].positionSec, 0.0)
        Prefs.savePosition("unknown", 100.0, 5400.0)
        assertEquals(2, Prefs.history.size)
        repeat(45) { Prefs.touchHistory(Item("x$it")) }
        assertEquals(40, Prefs.history.size)
        assertEquals("x44", Prefs.history.first().id)
    }

    @Test
    fun favoriteToggles() {
        Prefs.toggleFavorite(Item("a", "A", available = false))
        Prefs.toggleFavorite(Item("b", "B"))
        assertEquals(listOf("b", "a"), Prefs.favorites.map { it.id })
        assertEquals(null, Prefs.favorites[1].available)
        assertTrue(Prefs.isFavorite("a"))
        Prefs.toggleFavorite(Item("a"))
        assertFalse(Prefs.isFavorite("a"))
    }

    @Test
    fun getMapsErrors() {
        val srv = TestServer()
        srv.json("/e", """{"error":"Сломалось"}""", 500)
        srv.json("/plain", "oops", 502)
        srv.json("/bad", "[1,2]")
        fun fail(path: String, server: String = srv.url) = runBlocking {
            runCatching { Api.get<TvConfig>(path, emptyMap(), server) }.exceptionOrNull() as ApiException
        }
        fail("/e").let { assertEquals(500, it.code); assertEquals("Сломалось", it.message) }
        assertEquals("Сервер ответил ошибкой 502", fail("/plain").message)
        assertTrue(fail("/bad").message!!.startsWith("Сервер вернул неожиданный ответ"))
        srv.server.shutdown()
        assertEquals("Нет связи с сервером", fail("/e").message)
    }
}
