/*
 * Decides, per web request, whether an embedded player page's request is blocked as an ad, using
 * cached host sets, a rule set and a VAST detector, and keeps a per-host log and a running block
 * count. init must run first because every other member reads ctx or sp. Preference edits go
 * through editSet, which re-reads all cached sets via reloadUserSets, so shouldBlock and
 * isVastRequest only read volatile fields that are replaced whole. Sync, rebuild and scheduled
 * work run on one supervisor scope, with mutexes so that only one sync and one rebuild run at a
 * time.
 */
package com.rennedex.tv.player

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.edit
import com.rennedex.tv.R
import com.rennedex.tv.data.Api
import com.rennedex.tv.data.ApiException
import com.rennedex.tv.data.FiltersManifest
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import okhttp3.Request
import com.rennedex.tv.data.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Встроенный блокировщик рекламы: правила из приложения и с сервера, исключения и свои
 * блокировки пользователя, отсев VAST-запросов и журнал запрошенных хостов.
 */
@SuppressLint("StaticFieldLeak") // ctx — applicationContext (живёт весь процесс), утечки Activity нет
object AdBlock {

    /**
     * Cap on distinct hosts in the log; record trims it once this is exceeded.
     */
    private const val LOG_MAX = 400

    /**
     * Both are lateinit, so any call before init throws instead of returning a default.
     */
    internal lateinit var ctx: Context
    internal lateinit var sp: SharedPreferences

    /**
     * Held so that startSchedule can cancel the previous loop and only one schedule runs.
     */
    private var scheduleJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * withLock suspends a second caller until the first finishes, so calls queue rather than being
     * dropped.
     */
    private val rebuildLock = Mutex()
    private val syncLock = Mutex()

    /** Текущий набор правил фильтрации. */
    @Volatile internal var set: FilterSet = FilterSet.EMPTY
    /**
     * Checked with its parent domains in shouldBlock ahead of the rule set, and counted into
     * ruleCount.
     */
    @Volatile internal var builtinHosts: HashSet<String> = hashSetOf()

    // Кэши из prefs для горячего пути: shouldBlock не зовёт SharedPreferences.getStringSet на каждом запросе.
    @Volatile private var whitelist: HashSet<String> = hashSetOf()
    @Volatile private var userBlocked: HashSet<String> = hashSetOf()
    /**
     * Hosts whose requests, or those of their subdomains, count as VAST in isVastRequest.
     */
    @Volatile private var vastHosts: HashSet<String> = hashSetOf()

    // хосты VAST-рекламы, если в prefs нет своего списка (ключ vast_hosts)
    private val DEFAULT_VAST_HOSTS: Set<String> = setOf(
        "an.yandex.ru", "ads.adfox.ru", "adfox.ru", "ad.mail.ru", "ads.vk.com", "betweendigital.com",
        "otm-r.com", "videoroll.net", "adriver.ru", "buzzoola.com", "videonow.ru", "hybrid.ai",
        "adhigh.net", "mediasniper.ru", "doubleclick.net", "googlesyndication.com"
    )

    /** Ссылки на статические файлы и медиасегменты — такие запросы не считаются VAST. */
    private val STATIC_FILE =
        Regex("""(?i)\.(js|mjs|css|png|jpe?g|gif|webp|svg|woff2?|ttf|ico|mp4|m3u8|ts|m4s|webm|mpd)(\?|$)""")

    /** Признаки рекламного VAST/VMAP-запроса в URL. */
    private val VAST_URL =
        Regex("""(?i)(?:[/?&=._-](?:vast|vmap|vpaid)(?:\d|[/?&=._-]|$))|/getvast|/vastxml|/preroll|/adfox/[^?]*getcode|doubleclick\.net/gampad/ads""")

    /**
     * Compose state, so UI that reads revision or syncing recomposes when these change.
     */
    private val revisionState = mutableIntStateOf(0)  // растёт при перечитывании наборов — сигнал для UI
    private val syncingState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        internal set(v) { revisionState.intValue = v }
    var syncing: Int
        get() = syncingState.intValue
        internal set(v) { syncingState.intValue = v }

    /**
     * Keyed by lowercase host; concurrent because requests are recorded from several threads.
     */
    private val log = ConcurrentHashMap<String, LogEntry>()

    /** Пропускать рекламу в видео (по умолчанию включено). */
    val skipVideoAds: Boolean get() = sp.getBoolean("skip_video_ads", true)

    fun init(context: Context) {
        // Taking applicationContext keeps the Activity from being held by this process-wide
        // object.
        ctx = context.applicationContext
        sp = ctx.getSharedPreferences("kghd_adblock", Context.MODE_PRIVATE)
        // The counter resumes from the last saved value, which may trail the real total by up to
        // 19 blocks.
        blockedTotal.set(sp.getLong("blocked_total", 0L))
        scope.launch { initTask() }
        startSchedule()
    }

    private fun startSchedule() {
        // Cancelling first keeps a restart from leaving two schedule loops running.
        scheduleJob?.cancel()
        scheduleJob = scope.launch { scheduleTask() }
    }

    /** Смена сервера: забыть версию и серверные исключения, удалить файл правил сервера. */
    fun onServerChanged() {
        // Prefs are cleared and the file deleted synchronously, before the background task starts,
        // so the task never sees the old server's version.
        sp.edit { remove("version"); remove("server_whitelist") }
        serverFile().delete()
        scope.launch { onServerChangedTask() }
        startSchedule()
    }

    /** Синхронизация правил с сервером (одновременно идёт только одна). */
    suspend fun sync(force: Boolean): String =
        syncLock.withLock { withContext(Dispatchers.IO) { syncTask(force) } }

    /** Синхронизация в фоне с колбэком [onDone]. */
    fun syncInBackground(force: Boolean, onDone: (String) -> Unit) {
        scope.launch { syncInBackgroundTask(force, onDone) }
    }

    /** Сбросить серверные правила: удалить файл правил сервера и забыть версию и время обновления. */
    fun resetServerRules() {
        serverFile().delete()
        sp.edit { remove("version"); remove("downloaded_at"); remove("server_updated") }
        scope.launch { resetServerRulesTask() }
    }

    /** Сводка состояния: число правил, их источник, время проверки, число блокировок, последняя ошибка. */
    fun statusText(): String {
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        val f = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))
        val hasServer = serverFile().exists()
        val srv = if (hasServer) {
            val lu = sp.getLong("server_updated", 0L)
            "правила с сервера" + (if (lu > 0) " (списки от ${f.format(Date(lu))})" else "")
        } else "правила из приложения (с сервера ещё не получены)"
        val checked = sp.getLong("checked_at", 0L)
        val ch = if (checked > 0) "  •  проверено ${f.format(Date(checked))}" else ""
        val err = sp.getString("sync_error", null)
        return "Правил в работе: $ruleCount  •  $srv$ch  •  заблокировано запросов: $blockedCount" +
            (err?.let { "\nПоследняя ошибка: $it" } ?: "")
    }

    /** Исключения пользователя (отсортированы). */
    fun getExceptions(): List<String> =
        (sp.getStringSet("exceptions", emptySet()) ?: emptySet()).sorted()

    /** Домены, заблокированные пользователем (отсортированы). */
    fun getOwnBlocked(): List<String> =
        (sp.getStringSet("own_blocked", emptySet()) ?: emptySet()).sorted()

    /**
     * Sum of the rule set's own count and the built-in host list.
     */
    val ruleCount: Int get() = set.ruleCount + builtinHosts.size

    /** Всего заблокировано запросов за всё время (в prefs пишется раз в 20 блокировок и при [flush]). */
    private val blockedTotal = AtomicLong(0)
    val blockedCount: Long get() = blockedTotal.get()

    /** Домен → в исключения (и убрать из своих блокировок). */
    fun addException(host: String) { editSet("exceptions") { it.add(host) }; removeOwn(host) }
    fun removeException(host: String) { editSet("exceptions") { it.remove(host) } }

    /** Домен → в свои блокировки (и убрать из исключений). */
    fun blockDomain(host: String) { editSet("own_blocked") { it.add(host) }; removeException(host) }
    fun removeOwn(host: String) { editSet("own_blocked") { it.remove(host) } }

    private fun editSet(key: String, change: (MutableSet<String>) -> Unit) {
        // The set is copied, since Android does not allow the instance returned by getStringSet to
        // be modified.
        val s = HashSet(sp.getStringSet(key, emptySet()) ?: emptySet()); change(s)
        sp.edit { putStringSet(key, s) }
        // Each edit bumps revision, so addException, which also calls removeOwn, bumps it twice.
        reloadUserSets()
    }

    /**
     * Перечитать whitelist/user-blocked/vast-hosts в volatile-кэш для горячего пути. Поля
     * перезаписываются целиком по текущим источникам (raw-ресурс + prefs + хост сервера).
     */
    internal fun reloadUserSets() {
        whitelist = HashSet<String>().apply {
            readRaw(R.raw.ad_whitelist).lineSequence()
                .map { it.substringBefore('#').trim().lowercase() }.filter { it.isNotEmpty() }.forEach(::add)
            Uri.parse(Prefs.server).host?.lowercase()?.let { add(it.removePrefix("www.")) }
            addAll(sp.getStringSet("server_whitelist", emptySet()) ?: emptySet())   // исключения с сервера
            addAll(sp.getStringSet("exceptions", emptySet()) ?: emptySet())
        }
        userBlocked = HashSet(sp.getStringSet("own_blocked", emptySet()) ?: emptySet())
        // A stored vast_hosts set is used as is, even if empty; the defaults apply only when the
        // key is absent.
        vastHosts = HashSet(sp.getStringSet("vast_hosts", null) ?: DEFAULT_VAST_HOSTS)
        revision++
    }

    /** Прочитать сырой ресурс в строку (с запасным пустым при ошибке). */
    internal fun readRaw(id: Int): String =
        runCatching { ctx.resources.openRawResource(id).bufferedReader().use { it.readText() } }.getOrDefault("")

    /**
     * Walks parent domains: for a.b.example.com it tests a.b.example.com, b.example.com, then
     * example.com, and returns false once no dot is left.
     */
    fun isException(host: String): Boolean {
        var d = host
        while (d !in whitelist) { val dot = d.indexOf('.'); if (dot < 0) return false; d = d.substring(dot + 1) }
        return true
    }

    /** Блокировать ли запрос: исключения, свои и встроенные хосты (с родительскими доменами), затем набор правил. */
    fun shouldBlock(url: String, referer: String?, accept: String?, isMainFrame: Boolean): Boolean {
        // Top-level page loads are never blocked.
        if (isMainFrame) return false
        if (!url.startsWith("http")) return false
        // An unparsable URL or one with no host is let through.
        val host = runCatching { Uri.parse(url).host }.getOrNull()?.lowercase() ?: return false
        val refHost = referer?.let { r -> runCatching { Uri.parse(r).host }.getOrNull()?.lowercase() }
        if (isException(host)) { record(host, false); return false }
        val thirdParty = refHost == null || baseDomain(refHost) != baseDomain(host)
        // Flags requests that accept HTML, which check treats as document loads.
        val isDocument = accept != null && accept.startsWith("text/html")
        var blocked: Boolean
        var d = host
        while (true) {
            // User and built-in hosts match on the host or any parent domain and win over the rule
            // set.
            if (d in userBlocked || d in builtinHosts) { blocked = true; break }
            val dot = d.indexOf('.')
            // Reached only after every parent fails; a null result from check counts as not
            // blocked.
            if (dot < 0) { blocked = set.check(url, host, refHost, thirdParty, isDocument) == true; break }
            d = d.substring(dot + 1)
        }
        record(host, blocked)
        if (blocked) {
            val n = blockedTotal.incrementAndGet()
            // The total goes to prefs only at 20, 40 and so on, to avoid a write on every block;
            // flush stores the exact value.
            if (n % 20 == 0L) sp.edit { putLong("blocked_total", n) }
        }
        return blocked
    }

    /** Запрос рекламы VAST/VMAP: хост из списка VAST-хостов или характерный путь (статика не в счёт). */
    fun isVastRequest(url: String, accept: String?, isMainFrame: Boolean): Boolean {
        // HTML documents and page loads are never treated as VAST.
        if (isMainFrame || (accept != null && accept.startsWith("text/html"))) return false
        val host = runCatching { Uri.parse(url).host }.getOrNull()?.lowercase() ?: return false
        if (isException(host)) return false
        val path = "/" + url.substringAfter("://").substringAfter('/', "")
        // Static files and media segments are excluded first, so /seg.ts?t=1 is not VAST even on a
        // VAST host.
        if (STATIC_FILE.containsMatchIn(path.substringBefore('#'))) return false
        var vast: Boolean
        var d = host
        while (true) {
            // A VAST host or any parent decides at once; only if none matches is the path tested.
            if (d in vastHosts) { vast = true; break }
            val dot = d.indexOf('.')
            if (dot < 0) { vast = VAST_URL.containsMatchIn(path); break }
            d = d.substring(dot + 1)
        }
        if (vast) {
            record(host, true)
            // Counts in the total without saving to prefs; the next flush or 20th block writes it.
            blockedTotal.incrementAndGet()
        }
        return vast
    }

    fun cosmeticCss(host: String): String =
        runCatching { set.cosmeticCss(host) }.getOrDefault("")

    /** Регистрируемый домен: две последние метки, три — для зон вида co.uk / msk.ru. */
    private fun baseDomain(host: String): String {
        // Hosts of two labels or fewer are already registrable and returned unchanged.
        val parts = host.split('.')
        if (parts.size <= 2) return host
        val second = parts[parts.size - 2]
        // news.bbc.co.uk has a two-letter last label and second label co, so three labels are
        // kept: bbc.co.uk; cdn.example.com keeps example.com.
        val n = if (parts.last().length == 2 &&
            second in setOf("co", "com", "net", "org", "gov", "edu", "ac", "msk", "spb")) 3 else 2
        return parts.takeLast(n).joinToString(".")
    }

    private fun record(host: String, blocked: Boolean) {
        // The count grows on every request, blocked or not; blocked reflects only the latest
        // decision.
        val e = log.getOrPut(host) { LogEntry(host) }
        e.count = e.count + 1
        e.blocked = blocked
        e.last = System.currentTimeMillis()
        // переполнение: выкинуть 80 самых давних записей
        if (log.size > LOG_MAX) {
            // When the 401st host arrives, the 80 with the oldest last time are removed, leaving
            // 321.
            log.values.sortedWith(LastSeenAscending()).take(80).forEach { log.remove(it.host) }
        }
    }

    /** Снимок журнала без хоста самого сервера. */
    fun snapshotLog(): List<LogEntry> {
        // The server's own host is hidden, as it is always an exception.
        val own = Uri.parse(Prefs.server).host?.lowercase()
        return log.values.filter { it.host != own }.sortedWith(LastSeenDescending())
    }

    fun clearLog() { log.clear() }

    /** Сохранить счётчик блокировок и, если включён отчёт, отправить новые записи журнала. */
    fun flush() {
        // Saved even when reporting is off, so the exact total survives restarts.
        sp.edit { putLong("blocked_total", blockedTotal.get()) }
        if (!sp.getBoolean("report", false)) return
        val own = Uri.parse(Prefs.server).host?.lowercase()
        // Only hosts with requests not yet reported, at most 300 with the most unreported hits, go into a report.
        val batch = log.values.filter { it.count > it.reported && it.host != own }
            .sortedWith(ReportedCountComparator()).take(300)
        if (batch.isEmpty()) return
        val arr = JSONArray()
        // счётчик фиксируется на момент снимка, чтобы отметить отправленное
        val counted = batch.map { it to it.count }
        for ((e, n) in counted) {
            arr.put(JSONObject().put("h", e.host).put("n", n - e.reported).put("b", e.blocked))
        }
        scope.launch { reportTask(arr, counted) }
    }

    // Файлы фильтров: правила сервера хранятся в filters/server.txt.
    internal fun filtersDir(): File = File(ctx.filesDir, "filters").apply { mkdirs() }
    /**
     * filtersDir creates the folder on each call, so callers can write the file without checking.
     */
    internal fun serverFile(): File = File(filtersDir(), "server.txt")

    /** Пересобрать набор правил (одновременно идёт только одна сборка). */
    suspend fun rebuild(): Unit = rebuildLock.withLock { withContext(Dispatchers.Default) { rebuildTask() } }

    /** Тело синхронизации; [sync] зовёт его под замком. */
    private suspend fun syncTask(force: Boolean): String = withContext(Dispatchers.IO) {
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

    /**
     * Fields are volatile because record updates them off the main thread while snapshotLog and
     * flush read them.
     */
    class LogEntry(val host: String) {
        @Volatile var count: Int = 0
        /**
         * The count already sent; flush reports only count minus this.
         */
        @Volatile var reported: Int = 0
        @Volatile var blocked: Boolean = false
        @Volatile var last: Long = 0L
    }
}
