package com.rennedex.tv.player

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.rennedex.tv.data.Api
import com.rennedex.tv.data.userMessage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** Эфир сервера: текущий ролик плейлиста с той позиции, где он идёт сейчас. */
class AirActivity : ComponentActivity() {
    private lateinit var playerView: PlayerView
    private lateinit var info: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerView = PlayerView(this)
        info = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 20f
            setPadding(48, 32, 48, 32)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(info, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        })
        info.text = "Подключаемся к эфиру…"
        lifecycleScope.launch {
            info.text = try {
                val status = Api.airStatus()
                val current = status.current
                when {
                    !status.enabled -> "Эфир выключен"
                    !status.hasVideos || current == null || current.streamUrl.isBlank() -> "В эфире нет видео"
                    else -> {
                        playerView.player = ExoPlayer.Builder(this@AirActivity).build().apply {
                            setMediaItem(MediaItem.fromUri(Api.abs(current.streamUrl)), (current.position * 1000).toLong())
                            playWhenReady = true
                            prepare()
                        }
                        "В эфире: ${current.title}"
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.userMessage()
            }
        }
    }

    // без этого звук эфира продолжает играть в фоне
    override fun onStop() {
        playerView.player?.pause()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        playerView.player?.play()
    }

    override fun onDestroy() {
        playerView.player?.release()
        playerView.player = null
        super.onDestroy()
    }
}
