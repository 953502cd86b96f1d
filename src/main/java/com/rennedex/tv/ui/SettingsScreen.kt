package com.rennedex.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.rennedex.tv.data.Api
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.data.TvConfig
import com.rennedex.tv.data.userMessage
import com.rennedex.tv.player.AdBlock

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Экран настроек. При первом запуске показывает только ввод адреса сервера.
 */
@Composable
fun SettingsScreen(app: AppState, firstRun: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Контроллер клавиатуры берём на уровне экрана и передаём полю ввода.
    val keyboard = LocalSoftwareKeyboardController.current
    // Пока фокус нигде не запоминался, при входе на экран он встаёт на поле сервера.
    val focusMemory = remember { FocusMemory().also { it.setLast("field:server") } }
    FocusRestoreOnEnter(focusMemory)
    val server = remember { mutableStateOf(if (Prefs.hasServer) Prefs.server else "http://kinoserver.example") }
    val serverStatus = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }
    val adBlock = remember { mutableStateOf(Prefs.adBlock) }
    val adStatus = remember { mutableStateOf<String?>(null) }
    val updateStatus = remember { mutableStateOf<String?>(null) }
    val updating = remember { mutableStateOf(false) }
    val serverSaved = remember { mutableStateOf(false) }

    // Обновляем конфигурацию сервера; при первом запуске её не запрашиваем.
    LaunchedEffect(Unit) {
        // A failed refresh is ignored and the previous app.config stays in place.
        if (firstRun) return@LaunchedEffect
        runCatching { Api.config() }.onSuccess { app.config = it }
    }

    fun saveServer() {
        // Ignore repeat presses while a check is running; the finally block below always clears
        // the flag, including on cancellation.
        if (checking.value) return
        val entered = server.value.trim().trimEnd('/')
        if (entered.isBlank()) return
        // Если ввели адрес без схемы, перебираем кандидатов: сначала https, затем http.
        val candidates = if (entered.startsWith("http://") || entered.startsWith("https://")) {
            listOf(entered)
        } else {
            listOf("https://$entered", "http://$entered")
        }
        checking.value = true
        serverStatus.value = "Проверяем $entered …"
        scope.launch {
            try {
                var found: Pair<String, TvConfig>? = null
                var lastError: Exception? = null
                for (candidate in candidates) {
                    try {
                        val config = Api.config(candidate)
                        // Проверяем, что по адресу есть API для ТВ нужной версии.
                        if (!config.ok || config.api < 1) {
                            // An IllegalStateException marks an address that answered but has no
                            // usable TV API. The catch below turns it into its own message.
                            lastError = IllegalStateException()
                            continue
                        }
                        found = candidate to config
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
                // The candidate list is never empty, because blank input returned early. If every
                // candidate failed, the error from the last one is reported.
                val (url, config) = found ?: throw (lastError ?: IllegalStateException())
                // Адрес сохраняем только после успешной проверки; при смене
                // сервера сбрасываем адблок и данные.
                val changed = !(Prefs.hasServer && Prefs.server == url)
                Prefs.server = url
                server.value = url
                if (changed) {
                    AdBlock.onServerChanged()
                    // Данные прежнего сервера к новому не подходят.
                    app.resetData()
                }
                app.config = config
                serverStatus.value =
                    "Подключено: ${config.site.title} (сервер ${config.serverVersion})"
                // On first run, leave for Home only after a successful check. On failure the user
                // stays here to edit the address.
                if (firstRun) app.resetTo(Screen.Home)
            } catch (e: CancellationException) {
                throw e
            } catch (_: IllegalStateException) {
                serverStatus.value = "По этому адресу нет API для ТВ - обновите сайт"
            } catch (e: Exception) {
                serverStatus.value = e.userMessage()
            } finally {
                checking.value = false
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Заголовок.
        item { SettingsHeader(firstRun) }

        // --- подключение к сайту ---
        item { SettingsItem1() }
        item {
            SettingsServerField(
                focusMemory = focusMemory,
                scope = scope,
                app = app,
                firstRun = firstRun,
                serverSaved = serverSaved,
                keyboard = keyboard,
                server = server,
                checking = checking,
                serverStatus = serverStatus,
                onSave = { saveServer() },
            )
        }
        serverStatus.value?.let { msg -> item { SettingsStatus(msg) } }

        // On first run, the list ends after the server field and its status.
        if (firstRun) return@LazyColumn

        // --- адблок ---
        item { SettingsItem2() }
        item { SettingsAdBlock(focusMemory, adBlock) }

        if (adBlock.value) {
            item { SettingsItem3() }
            item { SettingsAdBlockStatus(focusMemory, app, adStatus) }
            adStatus.value?.let { msg -> item { SettingsAdStatus(msg) } }
            item { SettingsItem4() }
        }

        // --- кэш ---
        item { SettingsClearCache(context, focusMemory) }
        item { SettingsItem5() }

        // --- версия и обновление ---
        item { SettingsAppInfo(app) }
        val appInfo = app.config?.app
        // The update item appears only when the config reports app info with versionCode above 7.
        if (appInfo != null && appInfo.versionCode > 7) {
            item {
                SettingsUpdate(appInfo, focusMemory, scope, context, updating, updateStatus)
            }
        } else {
            item { SettingsItem6() }
        }
        updateStatus.value?.let { msg -> item { SettingsUpdateStatus(msg) } }
    }
}
