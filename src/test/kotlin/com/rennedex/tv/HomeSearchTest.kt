package com.rennedex.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSearchTest {
    @get:Rule val compose = AppComposeRule()
    private val srv = TestServer()

    @Before
    fun start() {
        srv.json("/api/tv/config", TestServer.CONFIG)
        srv.json("/api/tv/home", HOME)
        Prefs.server = srv.url
    }

    @Test
    fun homeShowsRowsHistoryAndFavorites() {
        Prefs.touchHistory(Item("h1", "Смотрю сейчас"))
        Prefs.toggleFavorite(Item("f1", "Любимый"))
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Новинки")
        compose.onNodeWithText("Избранное").assertExists()
        compose.onNodeWithText("Продолжить просмотр").assertExists()
        compose.onAllNodesWithText("Смотрю сейчас")[0].performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitUntil { Prefs.history.isEmpty() }
        compose.onNodeWithText("Продолжить просмотр").assertDoesNotExist()
    }

    @Test
    fun failedHomeShowsErrorAndRetryLoads() {
        srv.json("/api/tv/home", """{"error":"Сервер занят"}""", 503)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Сервер занят")
        srv.json("/api/tv/home", HOME)
        compose.onNodeWithText("Повторить").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Новинки")
    }

    @Test
    fun searchDebouncesAndKeepsOrClearsResults() {
        srv.json("/api/tv/search", """{"query":"Дюна","items":[{"id":"1","title":"Дюна"},{"id":"2","title":"Дюна 2","available":false}],"hidden":1}""")
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Новинки")
        compose.onNodeWithText("Поиск").performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("Дюна")
        compose.waitForText("Найдено: 2 · скрыто недоступных: 1")
        assertEquals(1, srv.count("/api/tv/search"))
        field.performTextClearance()
        field.performTextInput("Дюна")
        compose.mainClock.advanceTimeBy(2000)
        compose.waitForIdle()
        assertEquals(1, srv.count("/api/tv/search"))
        // another error keeps the results, 451 clears them
        srv.json("/api/tv/search", """{"error":"Поиск недоступен"}""", 500)
        compose.onNodeWithText("Найти").performClick()
        compose.waitForText("Поиск недоступен")
        compose.onAllNodesWithText("Дюна 2")[0].assertExists()
        srv.json("/api/tv/search", """{"error":"Заблокировано"}""", 451)
        compose.onNodeWithText("Найти").performClick()
        compose.waitForText("Заблокировано")
        compose.onNodeWithText("Дюна 2").assertDoesNotExist()
        compose.onNodeWithText("Хит").assertExists()
    }

    @Test
    fun searchResultOpensDetails() {
        srv.json("/api/tv/search", """{"query":"Дюна","items":[{"id":"1","title":"Дюна"}]}""")
        srv.json("/api/tv/film/1", """{"id":"1","title":"Дюна","description":"Пески Арракиса"}""")
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Новинки")
        compose.onNodeWithText("Поиск").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Дюна")
        compose.waitForText("Найдено: 1")
        compose.onAllNodesWithText("Дюна")[1].performClick()
        compose.waitForText("Пески Арракиса")
    }

    companion object {
        const val HOME = """{"rows":[{"id":"new","title":"Новинки","items":[{"id":"1","title":"Дюна"}]}],"hints":["Хит"]}"""
    }
}
