package com.rennedex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.rennedex.tv.data.Prefs
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here: the server address from -Dkghd.server is saved
 * as the Setup screen would save it (none: Setup shows), MainActivity is launched and what it
 * shows once loaded goes to target/screenshot.png. Run by tools/run-app.sh (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        System.getProperty("kghd.server")?.takeIf { it.isNotBlank() }?.let { Prefs.server = it }
        var activity: MainActivity? = null
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Загружаем…").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        val view = activity!!.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
