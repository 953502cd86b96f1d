/*
 * Plays one of several source pages for a catalogue item inside a WebView and drives it from a TV
 * remote, loading the chosen source URL into an iframe on a generated wrapper page. start passes
 * the item, the source list and an index as intent extras, which onCreate reads back before
 * building the views and loading the source. Where document-start scripts and web message
 * listeners are supported, an injected script in every frame posts the longest video's time,
 * duration and paused flag once a second. onBridgeMessage keeps that as state, resumes from
 * history and saves the position, while togglePlay and seek send commands back through command().
 * dispatchKeyEvent maps remote keys to these actions or to a cursor that sends synthetic touch and
 * hover events, and request interception plus injected CSS and scripts suppress ads when
 * Prefs.adBlock is on.
 */
package com.rennedex.tv.player

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.rennedex.tv.R
import com.rennedex.tv.data.Api
import com.rennedex.tv.data.Item
import com.rennedex.tv.data.Prefs
import com.rennedex.tv.data.Sources
import com.rennedex.tv.ui.formatTime

import java.io.ByteArrayInputStream

import org.json.JSONObject

/**
 * Плеер сайтов-источников в WebView с управлением с пульта.
 *
 * Управление:
 *  - OK: пауза/продолжить; удержать - выбор другого плеера;
 *  - ↑: название фильма и позиция;
 *  - ↓: курсор;
 *  - ←/→: перемотка 10/30/60 с с ускорением при удержании;
 *  - MENU: другой плеер;
 *  - Назад: убрать курсор, выйти из полноэкранного видео или закрыть плеер.
 *
 * Позицию видео и команды передаёт мост [BRIDGE_JS], который внедряется
 * во все фреймы и шлёт сообщения через kghdNative.
 */
class WebPlayerActivity : ComponentActivity() {
    /**
     * Decoded from the item extra; its id is the key for the history lookup on resume and for
     * every saved position.
     */
    private lateinit var item: Item
    /**
     * The list of players for this item plus the referer that load uses as the wrapper page's base
     * URL.
     */
    private lateinit var sources: Sources
    /**
     * Position of the current player in sources.sources; clamped in onCreate and changed only by
     * load.
     */
    private var index = 0

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var cursor: ImageView
    private lateinit var osd: TextView
    /**
     * The page's fullscreen view and its callback are set together in onShowCustomView and cleared
     * together in hideCustomView; while customView is non-null, synthetic events go to it and Back
     * closes it before closing the player.
     */
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * True only after the message listener and document-start scripts were registered; togglePlay
     * and seek send commands only when this is set.
     */
    private var bridge = false
    /**
     * Read once when the activity is constructed, so a change to Prefs.adBlock applies to the next
     * player opened; request filtering, script injection and the KGApp interface all test this
     * same value.
     */
    private val adBlockOn = Prefs.adBlock
    /**
     * The last accepted bridge report; load resets it to null until a report with a positive
     * duration arrives.
     */
    private var state: VideoState? = null
    /**
     * Makes the resume check run once per load, on the first report of film length.
     */
    private var resumeDone = false
    /**
     * Uptime of the last periodic write; also moved forward after a resume seek.
     */
    private var lastSaveAt = 0L

    private var cursorMode = false
    /**
     * A value of -1 means the cursor was never shown, so the first setCursorMode(true) centres it;
     * afterwards the position is kept between cursor sessions and player switches.
     */
    private var cursorX = -1f
    private var cursorY = -1f
    /**
     * Set once autorepeat of a held OK has opened the picker, so that releasing the key does not
     * also toggle playback.
     */
    private var okLongHandled = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted and cancelled by showOsd and the cursor functions; onDestroy drops both with every
     * other pending message.
     */
    private val hideOsd = Runnable { osd.visibility = View.GONE }
    private val hideCursor = Runnable { setCursorMode(false) }

    /**
     * t and d are seconds as reported by the page, and at is the uptime in milliseconds when the
     * report arrived or when seek last moved t; stateFresh judges age by at.
     */
    private data class VideoState(
        val t: Double,
        val d: Double,
        val paused: Boolean,
        val at: Long,
    )

    /**
     * Any missing extra ends the activity before views exist, which is why onDestroy checks
     * whether webView was initialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val raw = intent.getStringExtra(EXTRA_ITEM)
            ?: return finish()
        item = Api.json.decodeFromString(Item.serializer(), raw)
        val rawSources = intent.getStringExtra(EXTRA_SOURCES)
            ?: return finish()
        sources = Api.json.decodeFromString(Sources.serializer(), rawSources)
        /**
         * With 3 sources, an index extra of 5 becomes 2; with none, the upper bound is forced to 0
         * so coerceIn cannot throw, and the next line then finishes.
         */
        index = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(
            0,
            (sources.sources.size - 1).coerceAtLeast(0),
        )
        if (sources.sources.isEmpty()) return finish()

        /**
         * Keeps the screen awake during playback, which the page itself cannot request.
         */
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        buildViews()
        hideSystemBars()
        setupWebView()
        load(index)
        showOsd(
            "OK - пауза  ·  ◀ ▶ - перемотка  ·  ▼ - курсор  ·  " +
                "MENU или долгое OK - другой плеер",
            7000,
        )
    }

    /**
     * Truncates to whole pixels; at density 1.5, 36 dp gives 54 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Child order matters: webView is at index 0, then cursor and osd, so a fullscreen view
     * inserted at index 1 covers the page but stays under the cursor and OSD, which also carry
     * elevation 20.
     */
    private fun buildViews() {
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        webView = WebView(this)
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        cursor = ImageView(this).apply {
            setImageResource(R.drawable.cursor)
            visibility = View.GONE
            elevation = 20f
        }
        root.addView(cursor, FrameLayout.LayoutParams(dp(36), dp(36)))

        osd = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(dp(22), dp(12), dp(22), dp(12))
            background = GradientDrawable().apply {
                setColor(0xCC000000.toInt())
                cornerRadius = dp(12).toFloat()
            }
            visibility = View.GONE
            elevation = 20f
        }
        root.addView(
            osd,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = dp(48)
            },
        )

        setContentView(root)
    }

    /** Полноэкранный режим: системные панели скрыты и появляются только по свайпу. */
    private fun hideSystemBars() {
        // Lets the content draw behind the hidden bars, so the root coordinates used for taps
        // cover the whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        ctrl.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            // новые окна и попапы не открываем
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // убираем из User-Agent маркер WebView
            userAgentString = userAgentString.replace("; wv", "")
        }
        // Third-party cookies are needed because the player lives in an iframe whose domain
        // differs from the wrapper page's base URL.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.setBackgroundColor(Color.BLACK)
        webView.isFocusable = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is shown is refused at once through its
                // own callback.
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                customCallback = callback
                // Index 1 places the video above the WebView and below the cursor and OSD.
                root.addView(view, 1, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }

            override fun onHideCustomView() {
                hideCustomView()
            }

            // пустой постер 1×1 вместо стандартной заглушки
            override fun getDefaultVideoPoster(): Bitmap =
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        webView.webViewClient = object : WebViewClient() {
            // On the old path, where only this URL form is called, every navigation is refused,
            // including navigation inside iframes.
            @Deprecated("Для Android 5-6")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = true

            // переходы главного фрейма запрещены, внутри iframe - разрешены
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = request.isForMainFrame

            // Headers are looked up case-insensitively. An ad-server request is answered with an
            // empty VAST document, a blocked request with an empty text/plain body, and null lets
            // the WebView load the resource normally.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                if (!adBlockOn) return null
                val headers = request.requestHeaders
                val referer = headers.entries.firstOrNull {
                    it.key.equals("Referer", true)
                }?.value
                val accept = headers.entries.firstOrNull {
                    it.key.equals("Accept", true)
                }?.value
                val origin = headers.entries.firstOrNull {
                    it.key.equals("Origin", true)
                }?.value
                val url = request.url.toString()
                if (AdBlock.isVastRequest(url, accept, request.isForMainFrame)) {
                    // The Origin header is preferred; otherwise the origin is derived from
                    // Referer, so the player script's cross-origin read of the empty VAST
                    // succeeds.
                    return emptyVast(origin ?: referer?.let { originOf(it) })
                }
                if (AdBlock.shouldBlock(url, referer, accept, request.isForMainFrame)) {
                    return WebResourceResponse(
                        "text/plain", "utf-8",
                        ByteArrayInputStream(ByteArray(0)),
                    )
                }
                return null
            }

            // Returning true reports the crash as handled, so only this player closes; the dead
            // WebView is detached and destroyed before finish.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // упавший процесс рендеринга не должен ронять приложение
                Toast.makeText(
                    this@WebPlayerActivity, "Плеер упал, попробуйте ещё раз",
                    Toast.LENGTH_LONG,
                ).show()
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                finish()
                return true
            }
        }

        // Мост и анти-реклама: скрипты на стадии загрузки во всех фреймах,
        // включая кросс-доменные iframe.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            // The origin rule "*" accepts posts from every frame, including cross-domain iframes;
            // only data is used and is passed on as a JSON string.
            WebViewCompat.addWebMessageListener(
                webView,
                "kghdNative",
                setOf("*"),
            ) { _, message, _, _, _ ->
                message.data?.let { onBridgeMessage(it) }
            }
            WebViewCompat.addDocumentStartJavaScript(webView, BRIDGE_JS, setOf("*"))
            if (adBlockOn) {
                WebViewCompat.addDocumentStartJavaScript(webView, ANTI_AD_JS, setOf("*"))
            }
            // авто-пропуск рекламы включается отдельным переключателем
            if (adBlockOn && AdBlock.skipVideoAds) {
                WebViewCompat.addDocumentStartJavaScript(webView, AD_SKIP_JS, setOf("*"))
            }
            // Set only inside this branch, so on WebViews without these features OK falls back to
            // a centre tap and seeking only shows a hint.
            bridge = true
        }
        if (adBlockOn) {
            // Exposes CosmeticBridge to pages as window.KGApp; the injected anti-ad script calls
            // KGApp.cosmeticCss with the frame's hostname.
            webView.addJavascriptInterface(CosmeticBridge(), "KGApp")
        }
    }

    /** Отдаёт странице косметические CSS-правила AdBlock для её хоста. */
    class CosmeticBridge {
        /**
         * Called from page JavaScript rather than the UI thread; a null host is passed to AdBlock
         * as an empty string.
         */
        @JavascriptInterface
        fun cosmeticCss(host: String?): String = AdBlock.cosmeticCss(host ?: "")
    }

    /** origin вида https://host - для CORS-шапки подставного ответа */
    private fun originOf(url: String): String? = try {
        val u = Uri.parse(url)
        if (u.scheme != null && u.host != null) {
            "${u.scheme}://${u.host}" + if (u.port > 0) ":${u.port}" else ""
        } else null
    } catch (_: Throwable) {
        null
    }

    /** Экранирование URL под HTML-атрибут. */
    private fun String.htmlAttr(): String =
        replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    /** Пустой VAST с CORS-заголовками для origin страницы. */
    private fun emptyVast(origin: String?): WebResourceResponse {
        val headers = HashMap<String, String>()
        if (origin != null && origin.isNotBlank() && origin != "null") {
            headers["Access-Control-Allow-Origin"] = origin
            headers["Access-Control-Allow-Credentials"] = "true"
        } else {
            headers["Access-Control-Allow-Origin"] = "*"
        }
        headers["Cache-Control"] = "no-store"
        val body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"></VAST>"
        return WebResourceResponse(
            "application/xml", "utf-8", 200, "OK", headers,
            ByteArrayInputStream(body.toByteArray(Charsets.UTF_8)),
        )
    }

    /**
     * Clearing state and resumeDone makes the new player go through resume again; lastSaveAt is
     * kept, so the periodic write schedule carries over.
     */
    private fun load(i: Int) {
        index = i
        state = null
        resumeDone = false
        val src = sources.sources[i]
        // базовый адрес страницы-обёртки: referer источников или сервер приложения
        val ownOrigin = sources.referer.ifBlank {
            Prefs.server.trimEnd('/') + "/"
        }
        val html = """
            <!doctype html><html><head>
            <meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
            <style>html,body{margin:0;height:100%;background:#000;overflow:hidden}
            iframe{position:fixed;left:0;top:0;width:100%;height:100%;border:0}</style>
            </head><body>
            <iframe src="${src.url.htmlAttr()}" allow="autoplay; fullscreen; encrypted-media; picture-in-picture"
                    allowfullscreen referrerpolicy="origin"></iframe>
            </body></html>
        """.trimIndent()
        // The wrapper page takes the base URL as its origin, and referrerpolicy="origin" on the
        // iframe sends only that origin as the Referer to the source.
        webView.loadDataWithBaseURL(ownOrigin, html, "text/html", "utf-8", null)
        // The player name is shown only when there is a choice of players.
        if (sources.sources.size > 1) {
            showOsd("Плеер: ${src.name}  (${i + 1} из ${sources.sources.size})", 3000)
        }
    }

    /** Команда мосту: напрямую, если мост есть во фрейме, иначе рассылкой по iframe. */
    private fun command(json: String) {
        webView.evaluateJavascript(
            "(function(c){if(window.__kghdCmd){window.__kghdCmd(c);return;}" +
                "var f=document.querySelectorAll('iframe');" +
                "for(var i=0;i<f.length;i++){try{f[i].contentWindow.postMessage(" +
                "{__kghd:c},'*');}catch(e){}}})($json)",
            null,
        )
    }

    /**
     * A report older than 3000 ms counts as absent; since the bridge posts every second, this
     * means about three reports were missed.
     */
    private fun stateFresh(): VideoState? =
        state?.takeIf { SystemClock.uptimeMillis() - it.at < 3000 }

    /**
     * Malformed JSON and other message types are ignored, as are reports whose duration is NaN,
     * zero or negative.
     */
    private fun onBridgeMessage(data: String) {
        val obj = try {
            JSONObject(data)
        } catch (e: Throwable) {
            return
        }
        if (obj.optString("type") != "state") return
        val d = obj.optDouble("d", 0.0)
        if (d.isNaN() || d <= 0) return
        val prev = state
        // Заметно более короткая длительность вскоре после отчёта о фильме -
        // посторонний ролик, такой отчёт отбрасываем.
        if (prev != null &&
            SystemClock.uptimeMillis() - prev.at < 2500 &&
            d < prev.d - 1 &&
            prev.d >= MIN_FILM_SEC
        ) return
        val s = VideoState(
            t = obj.optDouble("t", 0.0),
            d = d,
            paused = obj.optBoolean("paused", false),
            at = SystemClock.uptimeMillis(),
        )
        state = s
        // для коротких роликов позицию не ведём
        if (s.d < MIN_FILM_SEC) return

        // Первый отчёт о фильме: возвращаемся к сохранённой позиции,
        // если длительность совпадает с сохранённой.
        if (!resumeDone) {
            resumeDone = true
            val saved = Prefs.history.firstOrNull { it.id == item.id }
            if (saved != null &&
                saved.positionSec > 30 &&
                kotlin.math.abs(saved.durationSec - d) < 5 &&
                saved.positionSec < d - 60 &&
                s.t < 15
            ) {
                command("{cmd:'seekTo',pos:${saved.positionSec}}")
                showOsd("Продолжаем с ${formatTime(saved.positionSec)}", 3000)
                // The next write waits 10 s, so the position from before the seek does not
                // replace the saved one.
                lastSaveAt = SystemClock.uptimeMillis()
            }
        }
        // Writes at most once per 10 s; because lastSaveAt starts at 0, the first film-length
        // report is usually written at once unless a resume just happened.
        val now = SystemClock.uptimeMillis()
        if (now - lastSaveAt > 10_000) {
            lastSaveAt = now
            Prefs.savePosition(item.id, s.t, s.d)
        }
    }

    /**
     * Uses the last state even if it is stale. Called from onPause and before switching players,
     * so the position reached in the old player is written before load clears state.
     */
    private fun savePosition() {
        val s = state ?: return
        // короткие ролики позиций не пишут
        if (s.d >= MIN_FILM_SEC && s.t > 5) {
            Prefs.savePosition(item.id, s.t, s.d)
        }
    }

    /**
     * s.paused is the state before the toggle: resuming shows the OSD for 1.5 s, and pausing keeps
     * the position on screen for 60 s.
     */
    private fun togglePlay() {
        val s = stateFresh()
        if (bridge && s != null) {
            command("{cmd:'toggle'}")
            val intro = if (s.paused) "▶  " else "❚❚  Пауза  ·  "
            showOsd(
                intro + "${formatTime(s.t)} / ${formatTime(s.d)}",
                if (s.paused) 1500 else 60_000,
            )
        } else {
            // без моста - тап в центр плеера
            tap(root.width / 2f, root.height / 2f)
        }
    }

    /**
     * The local clamp keeps t within 0..d, so t=100 and delta=-300 give 0. Refreshing at makes the
     * next keypress before the next report build on the new t, so repeated presses add up.
     */
    private fun seek(delta: Int) {
        val s = stateFresh()
        if (bridge && s != null) {
            command("{cmd:'seek',delta:$delta}")
            val t = (s.t + delta).coerceIn(0.0, s.d)
            // позиция обновляется сразу, не дожидаясь следующего отчёта
            state = s.copy(t = t, at = SystemClock.uptimeMillis())
            showOsd(
                (if (delta > 0) "⏩ +" else "⏪ −") + "${kotlin.math.abs(delta)} с  ·  " +
                    "${formatTime(t)} / ${formatTime(s.d)}",
                1500,
            )
        } else {
            // Without a fresh report there is no duration to clamp against, so nothing is sent.
            showOsd("Перемотка заработает, когда начнётся видео. Курсор - кнопка ▼", 2500)
        }
    }

    /**
     * The year is added in parentheses only when it is not blank, and the position only while the
     * state is fresh.
     */
    private fun showInfo() {
        val s = stateFresh()
        val src = sources.sources[index]
        val pos = if (s != null) {
            "  ·  ${formatTime(s.t)} / ${formatTime(s.d)}"
        } else {
            ""
        }
        showOsd(
            "${item.title}${if (item.year.isBlank()) "" else " (${item.year})"}" +
                "  ·  ${src.name}$pos",
            4000,
        )
    }

    /**
     * Playback is paused before the dialog opens. src.ok gives three labels: answering, not
     * answering, or nothing when unknown.
     */
    private fun showSourcePicker() {
        if (sources.sources.size < 2) {
            showOsd("Для этого фильма есть только один плеер", 2500)
            return
        }
        command("{cmd:'pause'}")
        val labels = sources.sources.map { src ->
            src.name + when (src.ok) {
                true -> " · отвечает"
                false -> " · не отвечает"
                null -> ""
            }
        }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Другой плеер")
            .setSingleChoiceItems(labels, index) { d, which ->
                d.dismiss()
                // Choosing the current player only closes the dialog; otherwise the old position
                // is saved before load clears the state.
                if (which != index) {
                    savePosition()
                    load(which)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Any pending auto-hide is always cancelled first; turning the cursor on starts a new 15 s
     * timer.
     */
    private fun setCursorMode(on: Boolean) {
        cursorMode = on
        handler.removeCallbacks(hideCursor)
        if (on) {
            if (cursorX < 0) {
                cursorX = root.width / 2f
                cursorY = root.height / 2f
            }
            placeCursor()
            cursor.visibility = View.VISIBLE
            handler.postDelayed(hideCursor, 15_000)
        } else {
            cursor.visibility = View.GONE
        }
    }

    /**
     * At density 1, repeat 0 moves 14 px, repeat 5 moves 34 px, and from repeat 20 on it moves 94
     * px; the result is clamped inside root.
     */
    private fun moveCursor(dx: Int, dy: Int, repeat: Int) {
        // ускорение при удержании
        val step = dp(14) + repeat.coerceAtMost(20) * dp(4)
        cursorX = (cursorX + dx * step).coerceIn(0f, root.width - 1f)
        cursorY = (cursorY + dy * step).coerceIn(0f, root.height - 1f)
        placeCursor()
        // наведение, как у мыши: элементы, реагирующие на :hover, проявляются
        hover(cursorX, cursorY)
        handler.removeCallbacks(hideCursor)
        handler.postDelayed(hideCursor, 15_000)
    }

    /**
     * Places the image so that (cursorX, cursorY) falls 6 dp right of and 3 dp below its top-left
     * corner.
     */
    private fun placeCursor() {
        cursor.translationX = cursorX - dp(6)
        cursor.translationY = cursorY - dp(3)
    }

    /** Куда слать события: полноэкранное видео живёт отдельным View вне WebView. */
    private fun target(): View = customView ?: webView

    /**
     * Builds a touchscreen down and up 60 ms apart at root coordinates, which match the target
     * because it fills root; both events are recycled after dispatch.
     */
    private fun tap(x: Float, y: Float) {
        val t = target()
        val now = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
        down.source = InputDevice.SOURCE_TOUCHSCREEN
        val up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0)
        up.source = InputDevice.SOURCE_TOUCHSCREEN
        t.dispatchTouchEvent(down)
        t.dispatchTouchEvent(up)
        down.recycle()
        up.recycle()
    }

    /** Наведение мышью без нажатия. */
    private fun hover(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, x, y, 0)
        hover.source = InputDevice.SOURCE_MOUSE
        target().dispatchGenericMotionEvent(hover)
        hover.recycle()
    }

    /**
     * Each call replaces the text and restarts the timer, so a new message cuts short a 60 s pause
     * message.
     */
    private fun showOsd(text: String, ms: Int) {
        osd.text = text
        osd.visibility = View.VISIBLE
        handler.removeCallbacks(hideOsd)
        handler.postDelayed(hideOsd, ms.toLong())
    }

    /**
     * The view is removed before the page is told; with no custom view, only the fields are reset.
     */
    private fun hideCustomView() {
        customView?.let { root.removeView(it) }
        customView = null
        customCallback?.onCustomViewHidden()
        customCallback = null
    }

    /**
     * Back, MENU and media keys are handled first in every mode, then the cursor, OK and arrows.
     * Handled keys return true on both down and up so the page never sees them, and any other key
     * goes to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        val up = event.action == KeyEvent.ACTION_UP
        val repeat = event.repeatCount
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                // Back acts on release, closing the cursor first, then fullscreen, then the
                // player.
                if (up) {
                    when {
                        cursorMode -> setCursorMode(false)
                        customView != null -> hideCustomView()
                        else -> finish()  // onPause сохранит позицию
                    }
                }
                return true
            }
            KeyEvent.KEYCODE_MENU -> {
                if (up) showSourcePicker()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (down) seek(-30)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (down) seek(30)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            -> {
                // repeat == 0 stops a held key from toggling repeatedly.
                if (down && repeat == 0) togglePlay()
                return true
            }
        }
        val ok = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        // In cursor mode, keys other than the arrows and OK reach super.
        if (cursorMode) when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (down) moveCursor(0, -1, repeat)
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (down) moveCursor(0, 1, repeat)
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (down) moveCursor(-1, 0, repeat)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (down) moveCursor(1, 0, repeat)
                return true
            }
            else -> if (ok) {
                if (down && repeat == 0) {
                    tap(cursorX, cursorY)
                    handler.removeCallbacks(hideCursor)
                    handler.postDelayed(hideCursor, 15_000)
                }
                return true
            }
        } else if (ok) {
            // A short press toggles on release. When held, the first autorepeat opens the picker
            // once and the release then does nothing.
            if (down && repeat == 0) okLongHandled = false
            // долгое OK: автоповтор зажатой кнопки открывает выбор другого плеера
            if (down && repeat > 0 && !okLongHandled) {
                okLongHandled = true
                showSourcePicker()
            }
            if (up && !okLongHandled) togglePlay()
            return true
        } else when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (up) showInfo()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (up) {
                    setCursorMode(true)
                    showOsd(
                        "Курсор: стрелки - двигать, OK - нажать, Назад - убрать",
                        3000,
                    )
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Repeats 0 to 5 step 10 s, 6 to 15 step 30 s, and above 15 step 60 s.
                if (down) {
                    val step = when {
                        repeat > 15 -> 60
                        repeat > 5 -> 30
                        else -> 10
                    }
                    seek(if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -step else step)
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        super.onPause()
        // The position is saved before the pause command, from the last report.
        savePosition()
        command("{cmd:'pause'}")
        // без этого звук сайта продолжает играть в фоне
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Hides the system bars again after returning, since they can reappear while the activity
        // is away.
        hideSystemBars()
    }

    override fun onDestroy() {
        // Drops the pending OSD and cursor hides so they cannot run after destruction.
        handler.removeCallbacksAndMessages(null)
        AdBlock.flush()
        // onCreate can finish before buildViews, leaving webView uninitialized.
        if (::webView.isInitialized) {
            webView.loadUrl("about:blank")
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * The same keys are written by start and read by onCreate.
         */
        private const val EXTRA_ITEM = "item"
        private const val EXTRA_SOURCES = "sources"
        private const val EXTRA_INDEX = "index"

        /** Фильмом считается видео от двух минут; для более коротких позиция не ведётся. */
        private const val MIN_FILM_SEC = 120.0

        /** Авто-пропуск рекламы: нажимает видимые кнопки «Пропустить»/«Skip»/
         *  «Закрыть рекламу» (кроме кнопок с обратным отсчётом), а короткие
         *  рекламные <video> глушит, ускоряет и перематывает к концу. */
        private const val AD_SKIP_JS = """(function () {
  if (window.__kghdSkip) return;
  window.__kghdSkip = true;
  var SKIP = /^(пропустить|skip|закрыть рекламу|отключить рекламу)/i;
  var MARK = /(^|[\s_-])(ad|ads|adv|advert|advertising|vast|vpaid|vmap|preroll|pre-roll|midroll|reklama|реклама)([\s_-]|${'$'})/i;
  function visible(e) {
    var r = e.getBoundingClientRect();
    if (r.width < 4 || r.height < 4) return false;
    var cs = getComputedStyle(e);
    return cs.visibility !== 'hidden' && cs.display !== 'none' && cs.pointerEvents !== 'none';
  }
  function adVideo(v) {
    for (var p = v, k = 0; p && k < 7; p = p.parentElement, k++) {
      var cls = typeof p.className === 'string' ? p.className : '';
      if (MARK.test((p.id || '') + ' ' + cls)) return true;
    }
    return /vast|vpaid|preroll|\/ads?\//i.test(v.currentSrc || '');
  }
  setInterval(function () {
    try {
      var els = document.querySelectorAll('button, a, div, span');
      for (var i = 0; i < els.length && i < 4000; i++) {
        var e = els[i];
        if (e.children.length > 2) continue;
        var t = (e.textContent || '').trim();
        if (t.length && t.length < 40 && SKIP.test(t) && !/через|\d\s*(с|сек|s)(\s|$)/i.test(t) && visible(e)) e.click();
      }
    } catch (x) {}
    try {
      var vs = document.querySelectorAll('video');
      for (var j = 0; j < vs.length; j++) {
        var v = vs[j], d = v.duration;
        if (d > 0 && isFinite(d) && d <= 180 && adVideo(v)) {
          v.muted = true;
          try { v.playbackRate = 16; } catch (y) {}
          if (v.currentTime < d - 0.5) v.currentTime = d - 0.3;
        }
      }
    } catch (x) {}
  }, 500);
})();"""

        /** Мост: шлёт приложению состояние <video> и принимает команды. */
        private const val BRIDGE_JS = """(function () {
  if (window.__kghdBridge) return;
  window.__kghdBridge = true;
  function mainVideo() {
    var list = document.querySelectorAll('video'), best = null;
    for (var i = 0; i < list.length; i++) {
      var v = list[i];
      if (!best || (v.duration || 0) > (best.duration || 0)) best = v;
    }
    return best;
  }
  function post(o) { try { kghdNative.postMessage(JSON.stringify(o)); } catch (e) {} }
  function handle(c) {
    var v = mainVideo();
    if (v && (v.currentSrc || v.readyState > 0)) {
      try {
        if (c.cmd === 'toggle') { if (v.paused) v.play(); else v.pause(); }
        else if (c.cmd === 'play') v.play();
        else if (c.cmd === 'pause') v.pause();
        else if (c.cmd === 'seek') {
          var max = isFinite(v.duration) ? v.duration - 1 : 1e9;
          v.currentTime = Math.max(0, Math.min(max, v.currentTime + c.delta));
        }
        else if (c.cmd === 'seekTo') v.currentTime = c.pos;
      } catch (e) {}
    }
    var frames = document.querySelectorAll('iframe');
    for (var j = 0; j < frames.length; j++) {
      try { frames[j].contentWindow.postMessage({ __kghd: c }, '*'); } catch (e) {}
    }
  }
  window.__kghdCmd = handle;
  window.addEventListener('message', function (e) {
    if (e.data && e.data.__kghd) handle(e.data.__kghd);
  });
  setInterval(function () {
    var v = mainVideo();
    if (v && v.duration > 0 && isFinite(v.duration)) {
      post({ type: 'state', t: v.currentTime, d: v.duration, paused: v.paused });
    }
  }, 1000);
})();"""

        /** Анти-реклама: глушит window.open и popunder-клики по невставленным
         *  ссылкам, прячет типовые рекламные блоки и подключает косметические
         *  правила из [CosmeticBridge]. */
        private const val ANTI_AD_JS = """try { window.open = function () { return null; }; } catch (e) {}
try {
  // «Невидимая ссылка»: скрипт создаёт <a target=_blank>, не добавляет в документ
  // и вызывает click() - классический приём popunder
  var kgOrigClick = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (!this.isConnected) { return; }
    return kgOrigClick.apply(this, arguments);
  };
} catch (e) {}
var kgAddStyle = function (css) {
  var apply = function () {
    try {
      var st = document.createElement('style');
      st.textContent = css;
      (document.head || document.documentElement).appendChild(st);
    } catch (e) {}
  };
  if (document.documentElement) { apply(); }
  else { document.addEventListener('DOMContentLoaded', apply); }
};
try {
  kgAddStyle('ins.adsbygoogle,.adsbygoogle,[id^="div-gpt-ad"],[id^="google_ads_"],' +
    '[id^="yandex_rtb_"],[id^="adfox_"],[class*="popunder"],[id*="popunder"],' +
    'iframe[src*="doubleclick.net"],iframe[src*="googlesyndication.com"],' +
    'iframe[src*="an.yandex.ru"]{display:none!important}');
} catch (e) {}
try {
  // Правила из списков фильтров (EasyList и др.) для этого фрейма
  if (window.KGApp && window.KGApp.cosmeticCss) {
    var kgCss = window.KGApp.cosmeticCss(location.hostname || '');
    if (kgCss) { kgAddStyle(kgCss); }
  }
} catch (e) {}"""

        /**
         * The item and sources travel as JSON strings in the intent; index is passed unchecked and
         * clamped on arrival.
         */
        fun start(ctx: Context, item: Item, sources: Sources, index: Int) {
            ctx.startActivity(
                Intent(ctx, WebPlayerActivity::class.java)
                    .putExtra(
                        EXTRA_ITEM,
                        Api.json.encodeToString(Item.serializer(), item),
                    )
                    .putExtra(
                        EXTRA_SOURCES,
                        Api.json.encodeToString(Sources.serializer(), sources),
                    )
                    .putExtra(EXTRA_INDEX, index),
            )
        }
    }
}
