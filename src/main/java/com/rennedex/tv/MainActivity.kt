package com.rennedex.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.rennedex.tv.data.Api
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.ui.AdLogScreen
import com.rennedex.tv.ui.AppState
import com.rennedex.tv.ui.FilmScreen
import com.rennedex.tv.ui.HomeScreen
import com.rennedex.tv.ui.KghdTheme
import com.rennedex.tv.ui.Screen
import com.rennedex.tv.ui.SearchScreen
import com.rennedex.tv.ui.SettingsScreen
import com.rennedex.tv.ui.bg

/** Единственная активити интерфейса: стек экранов [AppState], «Назад» идёт по стеку. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = AppState(if (Prefs.hasServer) Screen.Home else Screen.Setup) { finish() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = app.back()
        })
        setContent {
            KghdTheme {
                // Конфиг сервера: заголовок, кнопки «Эфир» и «Обновление» на главной.
                LaunchedEffect(Unit) {
                    if (Prefs.hasServer) runCatching { Api.config() }.onSuccess { app.config = it }
                }
                Box(Modifier.fillMaxSize().background(bg)) {
                    val top = app.top
                    key(top.key) {
                        when (top) {
                            Screen.Setup -> SettingsScreen(app, firstRun = true)
                            Screen.Settings -> SettingsScreen(app, firstRun = false)
                            Screen.AdLog -> AdLogScreen()
                            is Screen.Details -> FilmScreen(app, top.item)
                            Screen.Search -> SearchScreen(app)
                            Screen.Home -> HomeScreen(app)
                        }
                    }
                }
            }
        }
    }
}
