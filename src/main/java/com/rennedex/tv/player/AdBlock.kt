package com.rennedex.tv.player

import android.content.SharedPreferences
import com.rennedex.tv.data.Api
import com.rennedex.tv.data.ApiException
import com.rennedex.tv.data.FiltersManifest
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object AdBlock {
    lateinit var sp: SharedPreferences

    var revision: Int = 0

    // Number of sync runs currently in progress
    var syncing: Int = 0

    suspend fun sync(force: Boolean): String = withContext(Dispatchers.IO) {
        syncing++
        try {
            val manifest = try {
                Api.get<FiltersManifest>("/api/tv/filters")
            } catch (e: ApiException) {
                sp.edit().putString("sync_error", e.message).apply()
                revision++
                return@withContext if (e.code == 404) {
                    "Сервер пока не раздаёт списки - обновите сайт"
                } else {
                    "Не удалось связаться с сервером: ${e.message}"
                }
            }
            // These settings are saved, and any previous error cleared, even when the lists turn
            // out disabled below.
            sp.edit()
                .putInt("refresh_hours", manifest.refreshHours)
                .putBoolean("report", manifest.report)
                .putStringSet("server_whitelist", manifest.whitelist.toSet())
                .putBoolean("skip_video_ads", manifest.skipVideoAds)
                .putStringSet("vast_hosts", manifest.vastHosts.toSet())
                .putLong("checked_at", System.currentTimeMillis())
                .remove("sync_error")
                .apply()
            if (!manifest.enabled || manifest.version.isEmpty()) {
                reloadUserSets()
                return@withContext "На сервере списки выключены или ещё не собраны"
            }
            // A matching version with the file on disk skips the download; force always downloads.
            if (!force && manifest.version == sp.getString("version", "") && serverFile().exists()) {
                reloadUserSets()
                return@withContext "Правила актуальны (версия ${manifest.version})"
            }
            // Download into a temporary file first, then swap it in
            val part = File(filtersDir(), "server.part")
            Api.http.newCall(Request.Builder().url(Api.abs(manifest.url)).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ApiException(response.code, "сервер ответил кодом ${response.code}")
                }
                val body = response.body ?: throw ApiException(0, "пустой ответ")
                body.byteStream().use { input ->
                    FileOutputStream(part).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            // Anything under 100 bytes is rejected here, before the current server file is
            // touched.
            if (part.length() < 100L) {
                throw ApiException(0, "список слишком короткий")
            }
            // The old file is deleted first so the rename is not blocked by an existing target.
            serverFile().delete()
            if (!part.renameTo(serverFile())) {
                throw ApiException(0, "не удалось сохранить список")
            }
            sp.edit()
                .putString("version", manifest.version)
                .putLong("server_updated", (manifest.updated * 1000).toLong())
                .putLong("downloaded_at", System.currentTimeMillis())
                .apply()
            rebuild()
            "Правила обновлены: ${manifest.rules} с сервера, всего в работе $ruleCount"
        } catch (e: Exception) {
            // Coroutine cancellation must propagate to the caller instead of being saved as a sync
            // error.
            if (e is CancellationException) {
                throw e
            }
            sp.edit().putString("sync_error", e.message ?: e.javaClass.simpleName).apply()
            revision++
            "Ошибка обновления: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs in finally, so early returns and failures still balance the counter.
            syncing--
        }
    }
}
