package com.rennedex.tv

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.rennedex.tv.data.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = AppComposeRule()

    @Test
    fun withoutServerShowsSetup() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Подключение к серверу").assertExists()
        compose.onNodeWithText("http://kinoserver.example").assertExists()
    }

    @Test
    fun withServerShowsHomeRows() {
        val srv = TestServer()
        srv.json("/api/tv/config", TestServer.CONFIG)
        srv.json("/api/tv/home", """{"rows":[{"id":"new","title":"Новинки","items":[{"id":"1","title":"Дюна"}]}],"hints":["Хит"]}""")
        Prefs.server = srv.url
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Новинки")
        compose.onNodeWithText("Хит").assertExists()
        compose.waitForText("Тестовый сайт")
    }
}
