/*
 * Builds the settings screen as a lazy column and holds the logic that checks and saves the server
 * address. SettingsScreen keeps every editable value in remembered MutableStates and passes them
 * to the row composables and to saveServer. saveServer runs on the screen's coroutine scope and
 * writes its results back into those same states. On first run only the header and server rows are
 * emitted; the ad-blocking, cache, app-info and update sections appear after a server is set. One
 * FocusMemory instance is shared by all focusable items, each under its own string key.
 */
package com.rennedex.tv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.rennedex.tv.BuildConfig

import com.rennedex.tv.data.Api
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.data.TvConfig
import com.rennedex.tv.data.userMessage
import com.rennedex.tv.player.AdBlock

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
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
    val focusMemory = remember { FocusMemory().also { it.last = "field:server" } }
    FocusRestoreOnEnter(focusMemory)
    // The placeholder address is used only when Prefs reports no saved server; otherwise the field
    // starts with the saved value.
    val server = remember { mutableStateOf(if (Prefs.hasServer) Prefs.server else "http://kinoserver.example") }
    val serverStatus = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }
    val adBlock = remember { mutableStateOf(Prefs.adBlock) }
    val adStatus = remember { mutableStateOf<String?>(null) }
    val updateStatus = remember { mutableStateOf<String?>(null) }
    val updating = remember { mutableStateOf(false) }
    val fieldFocused = remember { mutableStateOf(false) }

    // Обновляем конфигурацию сервера; при первом запуске её не запрашиваем.
    LaunchedEffect(Unit) {
        // On first run there is no checked server yet, so the request is skipped. runCatching
        // swallows any failure and leaves app.config as it was.
        if (firstRun) return@LaunchedEffect
        runCatching { Api.config() }.onSuccess { app.config = it }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Заголовок.
        item { SettingsHeader(firstRun) }

        // --- подключение к сайту ---
        item { DimLabelItem("Адрес сервера (сайта)") }
        item {
            ServerRow(
                mem = focusMemory,
                scope = scope,
                app = app,
                firstRun = firstRun,
                fieldFocused = fieldFocused,
                keyboard = keyboard,
                server = server,
                checking = checking,
                serverStatus = serverStatus,
            )
        }
        // The status line exists only while serverStatus is non-null; saveServer fills it during
        // and after a check.
        serverStatus.value?.let { msg -> item { DimLabelItem(msg) } }

        // Returning from the LazyColumn content lambda stops emitting items, so on first run
        // nothing below the server section is built.
        if (firstRun) return@LazyColumn

        // --- адблок ---
        item { DimLabelItem("Блокировка рекламы в плеере") }
        item { AdBlockToggleItem(focusMemory, adBlock) }

        // The rules section depends on the same state that AdBlockToggleItem receives, so toggling
        // it recomposes the list and adds or removes these items.
        if (adBlock.value) {
            item { DimLabelItem("Правила блокировки") }
            item { SettingsAdBlockStatus(focusMemory, app, adStatus) }
            adStatus.value?.let { msg -> item { DimLabelItem(msg) } }
            item { DimLabelItem("Журнал показывает хосты, которые запрашивал плеер") }
        }

        // --- кэш ---
        item { SettingsClearCache(context, focusMemory) }
        item { DimLabelItem("О приложении") }

        // --- версия и обновление ---
        item { SettingsAppInfo(app) }
        // While app.config is still null (before the LaunchedEffect or saveServer fills it),
        // appInfo is null and the else branch runs.
        val appInfo = app.config?.app
        // The update item appears only when the config reports app info with versionCode above the
        // installed one.
        if (appInfo != null && appInfo.versionCode > BuildConfig.VERSION_CODE) {
            item {
                // UpdateButtonItem returns a lambda, which is invoked at once with this item's
                // scope as its argument.
                UpdateButtonItem(appInfo, focusMemory, scope, context, updating, updateStatus)(this)
            }
        } else {
            item { DimLabelItem("Установлена последняя версия") }
        }
        updateStatus.value?.let { msg -> item { DimLabelItem(msg) } }
    }
}

/** Проверить адрес сервера и сохранить его только после успешной проверки. */
internal fun saveServer(
    scope: CoroutineScope, checking: MutableState<Boolean>, server: MutableState<String>,
    serverStatus: MutableState<String?>, app: AppState, firstRun: Boolean,
) {
    // Ignores repeated submits while a check is in flight; the finally block below clears the
    // flag.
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
            // Candidates are tried in order and the loop stops at the first one that reports ok
            // with api of at least 1. A rejected or failing candidate only records lastError, and
            // the loop moves on.
            for (candidate in candidates) {
                try {
                    val config = Api.config(candidate)
                    // Проверяем, что по адресу есть API для ТВ нужной версии.
                    if (!config.ok || config.api < 1) {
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
            // With no match, the last candidate's error is thrown. Example: https fails with a
            // network error and http answers ok=false, so lastError is an IllegalStateException
            // and the "no TV API" message is shown. If the last candidate threw an exception
            // instead, its userMessage is shown.
            val (url, config) = found ?: throw (lastError ?: IllegalStateException())
            // Адрес сохраняем только после успешной проверки; при смене
            // сервера сбрасываем адблок и данные.
            val changed = !(Prefs.hasServer && Prefs.server == url)
            Prefs.server = url
            // Writes the chosen URL back so the field shows the scheme that actually worked.
            server.value = url
            if (changed) {
                AdBlock.onServerChanged()
                // Данные прежнего сервера к новому не подходят.
                app.resetData()
            }
            app.config = config
            serverStatus.value =
                "Подключено: ${config.site.title} (сервер ${config.serverVersion})"
            // On first run a successful check replaces the navigation stack with Home.
            if (firstRun) app.resetTo(Screen.Home)
        } catch (e: CancellationException) {
            throw e
        } catch (_: IllegalStateException) {
            serverStatus.value = "По этому адресу нет API для ТВ - обновите сайт"
        } catch (e: Exception) {
            serverStatus.value = e.userMessage()
        } finally {
            // Runs on success, failure and cancellation alike, so the button never stays locked.
            checking.value = false
        }
    }
}

@Composable
private fun SettingsHeader(firstRun: Boolean) {
    // The same composable serves both modes; only the title depends on firstRun.
    Text(
        if (firstRun) "Подключение к серверу" else "Настройки",
        color = textMain, style = MaterialTheme.typography.headlineMedium,
    )
}

/** Сводка блокировщика и действия с правилами: обновить, сбросить, открыть журнал. */
@Composable
private fun SettingsAdBlockStatus(memory: FocusMemory, app: AppState, adStatus: MutableState<String?>) {
    // revision растёт при каждой пересборке и синхронизации, сводка перечитывается
    AdBlock.revision
    Text(AdBlock.statusText(), color = textDim)
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The label switches while AdBlock.syncing is above zero. The callback passed to
        // syncInBackground writes each message into adStatus, which SettingsScreen shows under
        // this row.
        TvButton(if (AdBlock.syncing > 0) "Обновляем…" else "Обновить правила", {
            adStatus.value = "Обновляем правила…"
            AdBlock.syncInBackground(true) { adStatus.value = it }
        }, Modifier.rememberFocus(memory, "btn:sync"))
        TvButton("Сбросить правила", {
            // The confirmation is set right after resetServerRules returns, on the click's thread.
            AdBlock.resetServerRules()
            adStatus.value = "Правила сервера сброшены"
        }, Modifier.rememberFocus(memory, "btn:reset"))
        TvButton("Журнал рекламы", { app.push(Screen.AdLog) }, Modifier.rememberFocus(memory, "btn:adlog"))
    }
}

@Composable
private fun SettingsClearCache(context: Context, memory: FocusMemory) {
    TvButton("Очистить кэш", {
        // Deletes each entry inside cacheDir but keeps the directory itself. listFiles returns
        // null when the directory cannot be listed; in that case nothing is deleted, yet the toast
        // still appears. The work runs inside the click handler.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        Toast.makeText(context, "Кэш очищен", Toast.LENGTH_SHORT).show()
    }, Modifier.rememberFocus(memory, "btn:cache"))
}

@Composable
private fun SettingsAppInfo(app: AppState) {
    // A blank server version is turned into null so the suffix is dropped. Example: "" gives
    // "Версия 1.2 (12)", while "3.0" appends "  ·  сервер 3.0".
    val server = app.config?.serverVersion?.ifBlank { null }
    Text(
        "Версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})" +
            (server?.let { "  ·  сервер $it" } ?: ""),
        color = textMain,
    )
}
