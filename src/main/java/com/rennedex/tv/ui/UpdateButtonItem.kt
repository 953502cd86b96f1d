/*
 * Shows an update button whose label follows a shared `updating` flag, and on click runs download
 * then install in a coroutine on the given scope. The caller owns `updating` and `updateStatus`.
 * This code clears the status when a run starts, then sets it either to an install prompt or to
 * the failure's message.
 */
package com.rennedex.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.rennedex.tv.data.AppUpdate
import com.rennedex.tv.data.Updater
import com.rennedex.tv.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Settings list row with the button that downloads the available update and hands it to the installer.
internal class UpdateButtonItem(
    private val update: AppUpdate,
    private val memory: FocusMemory,
    private val scope: CoroutineScope,
    private val context: Context,
    private val updating: MutableState<Boolean>,
    private val updateStatus: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading `updating.value` here makes recomposition swap the label while a download runs.
        val label = if (updating.value) {
            "Скачиваем…"
        } else {
            "Обновить до версии ${update.versionCode}"
        }
        TvButton(
            text = label,
            onClick = { launchUpdate() },
            modifier = Modifier.rememberFocus(memory, "btn:update"),
            enabled = true,
        )
    }

    private fun launchUpdate() {
        // A second press during a run returns early, so only one download runs at a time.
        if (updating.value) return
        updating.value = true
        // Clears the previous run's message so a stale error is not shown.
        updateStatus.value = null
        scope.launch {
            try {
                val apk = Updater.download(context, update)
                val launchedInstaller = Updater.install(context, apk)
                // When `install` returns false, the status stays null.
                if (launchedInstaller) {
                    updateStatus.value = "Подтвердите установку на экране"
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps scope cancellation from being shown as a user error.
                throw e
            } catch (t: Exception) {
                updateStatus.value = t.userMessage()
            } finally {
                // Resets the flag after success, failure or cancellation, which restores the
                // version label.
                updating.value = false
            }
        }
    }
}
