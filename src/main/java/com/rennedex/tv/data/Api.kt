/*
 * Wraps the server's TV JSON API behind one shared OkHttp client. Endpoint helpers go through get,
 * which resolves the path, adds query parameters, runs the blocking call on the IO dispatcher and
 * decodes the reply. Network, HTTP and decoding failures surface as ApiException with display
 * text, while postJson returns its failures inside a Result.
 */
package com.rennedex.tv.data

import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {
    /**
     * Lenient decoding: unknown keys are skipped, and nulls for non-null fields that have defaults
     * fall back to those defaults.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

    val userAgent = "" + Build.VERSION.RELEASE + "; " +
        Build.MANUFACTURER + " " + Build.MODEL + ")"

    /**
     * The interceptor overwrites User-Agent on every request made through this client.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
        }
        .build()

    // относительный путь дополняем адресом сервера, абсолютный оставляем как есть
    fun abs(path: String, server: String = Prefs.server) = when {
        // Absolute http or https URLs are used as given, and the server argument is ignored.
        path.startsWith("http://") || path.startsWith("https://") -> path
        else -> server.trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())
    }

    /**
     * Reified T lets decodeFromString pick the serializer for the caller's type at each call site.
     */
    suspend inline fun <reified T> get(
        path: String, params: Map<String, String> = emptyMap(), server: String = Prefs.server
    ): T = withContext(Dispatchers.IO) {
        val base = abs(path, server).toHttpUrlOrNull()
            ?: throw ApiException(0, "Неверный адрес сервера")
        val url = base.newBuilder().apply {
            // Empty values are left out, so a film without a year sends no year parameter.
            params.forEach { (k, v) -> if (v.isNotEmpty()) addQueryParameter(k, v) }
        }.build()
        // An ApiException thrown inside is rethrown as it is, and any IOException, timeouts
        // included, becomes code 0.
        val body = try {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // The body is read before the status check, so a JSON error field from the server
                // can become the message.
                if (!resp.isSuccessful) {
                    throw ApiException(resp.code, errorText(raw)
                        ?: "Сервер ответил ошибкой ${resp.code}")
                }
                raw
            }
        } catch (e: ApiException) { throw e
        } catch (e: IOException) { throw ApiException(0, "Нет связи с сервером") }
        // ошибки парсинга гасим в человеческий текст
        try {
            json.decodeFromString<T>(body)
        } catch (e: Exception) {
            throw ApiException(
                0, "Сервер вернул неожиданный ответ. " +
                "Обновите сайт до версии с API для ТВ"
            )
        }
    }

    /**
     * Failures are returned as Result.failure instead of being thrown, and the response body is
     * never read.
     */
    suspend fun postJson(path: String, body: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(abs(path))
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "HTTP ${resp.code}")
            }
        }
    }

    /**
     * Non-JSON input, a non-object, or a missing, non-primitive or blank error value all yield
     * null.
     */
    fun errorText(body: String): String? = runCatching {
        json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()?.takeIf { it.isNotBlank() }

    suspend fun search(q: String) = get<SearchResult>("/api/tv/search", mapOf("" to q))
    suspend fun film(item: Item) = get<Film>("/api/tv/film/${item.id}", mapOf("title" to item.title, "year" to item.year))
    suspend fun sources(item: Item) = get<Sources>("/api/tv/film/${item.id}/sources", mapOf("title" to item.title, "year" to item.year))
    suspend fun config(server: String = Prefs.server) = get<TvConfig>("/api/tv/config", emptyMap(), server)
    suspend fun home() = get<HomeData>("/api/tv/home")
    suspend fun airStatus() = get<AirStatus>("/api/air/status")
}

/**
 * Only ApiException text is shown as it is; any other error shows just its class name.
 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message ?: "Ошибка"
    else -> "Ошибка: ${this::class.java.simpleName}"
}
