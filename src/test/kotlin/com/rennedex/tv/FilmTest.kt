package com.rennedex.tv

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.player.WebPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilmTest {
    @get:Rule val compose = AppComposeRule()
    private val srv = TestServer()

    @Before
    fun start() {
        srv.json("/api/tv/config", TestServer.CONFIG)
        srv.json("/api/tv/home", """{"rows":[{"id":"new","title":"Новинки","items":[{"id":"7","title":"Амели"}]}]}""")
        srv.json("/api/tv/film/7", FILM)
        Prefs.server = srv.url
    }

    private fun openFilm() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Новинки")
        compose.onAllNodesWithText("Амели")[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun startedPlayers(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedActivity }
            .filter { it.component?.className == WebPlayerActivity::class.java.name }.toList()
    }

    @Test
    fun detailsShowFieldsAndRetryAfterError() {
        srv.json("/api/tv/film/7", """{"error":"Нет ответа"}""", 502)
        openFilm()
        compose.waitForText("Нет ответа")
        srv.json("/api/tv/film/7", FILM)
        click("Повторить")
        compose.waitForText("Le Fabuleux Destin")
        for (text in listOf("2001  ·  фильм  ·  Франция, Германия  ·  16+", "КП 7.9", "комедия · мелодрама",
            "Жизнь официантки", "Сезонов: 2, серий: 10", "Озвучки: A, B, C, D, E, F и ещё 1", "Звук: 5.1")) {
            compose.onNodeWithText(text).assertExists()
        }
        compose.onNodeWithText("Трейлер").assertExists()
    }

    @Test
    fun watchStartsFirstSourceAndPickerStartsChosen() {
        srv.json("/api/tv/film/7/sources", """{"referer":"https://site.example/","sources":[{"name":"A","url":"https://a.example/e","ok":true},{"name":"B","url":"https://b.example/e","ok":true}]}""")
        openFilm()
        compose.waitForText("Le Fabuleux Destin")
        click("Смотреть")
        compose.waitUntil(10_000) { Prefs.history.isNotEmpty() }
        assertEquals("7", Prefs.history[0].id)
        assertEquals(listOf(0), startedPlayers().map { it.getIntExtra("index", -1) })
        click("Выбрать плеер")
        compose.waitForText("B · отвечает")
        click("B · отвечает")
        assertEquals(listOf(1), startedPlayers().map { it.getIntExtra("index", -1) })
    }

    @Test
    fun noSourcesStartsNothing() {
        srv.json("/api/tv/film/7/sources", """{"sources":[],"error":"Плееров нет"}""")
        openFilm()
        compose.waitForText("Le Fabuleux Destin")
        click("Смотреть")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Плееров нет", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Intent>(), startedPlayers())
        assertNull(Prefs.history.firstOrNull())
    }

    companion object {
        const val FILM = """{"id":"7","title":"Амели","originalTitle":"Le Fabuleux Destin","year":"2001","type":"фильм",
            "age":"16+","genres":["комедия","мелодрама"],"countries":["Франция","Германия"],"audio":"5.1",
            "ratings":[{"label":"КП","rating":"7.9"}],"description":"Жизнь официантки","seasonsCount":2,"episodesCount":10,
            "voices":[{"name":"A"},{"name":"B"},{"name":"C"},{"name":"D"},{"name":"E"},{"name":"F"},{"name":"G"}],
            "trailer":"https://video.example/t","similar":[{"id":"8","title":"Похожий"}]}"""
    }
}
