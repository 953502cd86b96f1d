package com.rennedex.tv

import android.app.Application
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.player.AdBlock

/** Процесс приложения: настройки и блокировщик готовы до первого экрана. */
class TvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        AdBlock.init(this)
    }
}
