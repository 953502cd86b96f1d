package com.rennedex.tv

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.player.AirActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AirActivityTest {
    private val air = Robolectric.buildActivity(AirActivity::class.java)

    private fun start(status: String): View {
        val srv = TestServer()
        srv.json("/api/air/status", status)
        Prefs.server = srv.url
        val root = air.setup().get().window.decorView
        val deadline = System.currentTimeMillis() + 10_000
        while (views(root).filterIsInstance<TextView>().any { it.text == "Подключаемся к эфиру…" } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return root
    }

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    @Test
    fun playsCurrentItemFromItsPosition() {
        val root = start("""{"success":true,"enabled":true,"has_videos":true,"is_playing":true,"current":{"id":1,"title":"Анонсы","duration":300,"position":42.5,"stream_url":"/media/a.mp4"}}""")
        assertTrue(texts(root).contains("В эфире: Анонсы"))
        val player = views(root).filterIsInstance<PlayerView>().first().player!!
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/media/a.mp4"))
        assertEquals(42_500L, player.currentPosition)
        // leaving the screen stops the sound; coming back plays again
        air.pause().stop()
        assertFalse(player.playWhenReady)
        air.start()
        assertTrue(player.playWhenReady)
    }

    @Test
    fun saysWhenBroadcastIsOff() {
        assertTrue(texts(start("""{"success":true,"enabled":false}""")).contains("Эфир выключен"))
    }
}
