package com.rennedex.tv

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.player.AdBlock
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = AppComposeRule()

    private fun click(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun server(row: String, config: String = TestServer.CONFIG) = TestServer().apply {
        json("/api/tv/config", config)
        json("/api/tv/home", """{"rows":[{"id":"r","title":"$row","items":[{"id":"1","title":"Фильм"}]}]}""")
    }

    private fun openSettings(srv: TestServer): ActivityScenario<MainActivity> {
        Prefs.server = srv.url
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Ряд", substring = true)
        click("Настройки")
        compose.waitForText("Проверить и сохранить")
        return scenario
    }

    @Test
    fun firstRunSavesOnlyACheckedServer() {
        val bad = server("Ряд", """{"ok":false}""")
        ActivityScenario.launch(MainActivity::class.java)
        type(bad.url)
        click("Проверить и сохранить")
        compose.waitForText("По этому адресу нет API для ТВ - обновите сайт")
        assertFalse(Prefs.hasServer)
        val good = server("Ряд")
        type(good.url)
        click("Проверить и сохранить")
        compose.waitForText("Ряд")
        assertEquals(good.url, Prefs.server)
    }

    @Test
    fun changedServerReloadsHome() {
        val scenario = openSettings(server("Ряд A"))
        type(server("Ряд B").url)
        click("Проверить и сохранить")
        compose.waitForText("Подключено: Тестовый сайт (сервер 2.0)")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Ряд B")
        compose.onNodeWithText("Ряд A").assertDoesNotExist()
    }

    @Test
    fun updateRulesShowsSyncResult() {
        openSettings(server("Ряд"))
        click("Обновить правила")
        compose.waitForText("Сервер пока не раздаёт списки - обновите сайт")
    }

    @Test
    fun adLogAddsExceptionsAndBlocks() {
        AdBlock.clearLog()
        AdBlock.shouldBlock("https://cdn.tracker.example/x.js", "https://player.example/", null, false)
        openSettings(server("Ряд"))
        click("Журнал рекламы")
        compose.waitForText("cdn.tracker.example")
        type("localhost")
        click("В исключения")
        assertEquals(emptyList<String>(), AdBlock.getExceptions())
        type("https://Ads.Example.com/path")
        click("В исключения")
        assertEquals(listOf("ads.example.com"), AdBlock.getExceptions())
        click("Заблокировать", 1)
        assertEquals(listOf("cdn.tracker.example"), AdBlock.getOwnBlocked())
    }

    @Test
    fun updateDownloadsAndStartsInstaller() {
        val srv = server("Ряд", """{"ok":true,"api":1,"app":{"version_code":9,"url":"/app.apk"}}""")
        srv.routes["/app.apk"] = okhttp3.mockwebserver.MockResponse().setBody("новая версия")
        openSettings(srv)
        click("Обновить до версии 9")
        compose.waitForText("Подтвердите установку на экране")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val install = generateSequence { app.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.rennedex.tv.files", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(RuntimeEnvironment.getApplication().cacheDir, "update/update.apk")
        assertEquals("новая версия", apk.readText())
    }
}
