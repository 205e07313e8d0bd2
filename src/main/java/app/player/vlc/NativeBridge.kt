/*
 * Bridges a WebView's JavaScript UI to native video playback, HTTP requests and device identity.
 * JavaScript calls arrive off the main thread and are posted to the main-thread handler, which
 * then drives the active Player engine (a fresh ExoEngine per play, or the single lazily created
 * VlcPlayer) inside videoBox. Results flow back to the page as scripts passed to
 * evaluateJavascript: request replies through RedcineNativeCallback, and state, engine switches
 * and errors through RedcineNativeEvent. currentEngine, currentUrl and vlcFallback are read and
 * written from main-thread tasks, and play() resets them before each new load.
 */
package app.player.vlc

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout

import app.redcine.tv.MainActivity

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ponte exposta ao JavaScript da UI. Respostas e eventos voltam por
 * `window.RedcineNativeCallback` e `window.RedcineNativeEvent`.
 *
 * Duas engines: ExoPlayer por padrão; VLC quando o usuário escolhe
 * (ou, no modo auto, quando o ExoPlayer reporta erro).
 */
class NativeBridge(
    private val activity: MainActivity,
    private val webView: WebView,
    private val videoBox: VideoBox,
) {
    /**
     * Methods annotated with JavascriptInterface run on a WebView background thread, so every
     * engine and view change is posted through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val prefs = activity.getSharedPreferences("redcine", Context.MODE_PRIVATE)
    /** User agent do app (`RedCine/<versão> (Android)`). */
    val userAgent = "RedCine/1.0.1 (Android)"

    // Criado só na primeira vez que a engine VLC é necessária.
    private val vlcEngine: VlcPlayer by lazy { VlcPlayer(activity, this) }
    /**
     * The engine that control calls, state and tracks go to; it stays null until the first play,
     * and stateJson reports idle while it is null.
     */
    private var currentEngine: Player? = null
    private var currentUrl: String? = null
    /**
     * Set once the auto-mode switch to VLC has happened for the current URL, so a VLC failure is
     * then reported instead of retried; play() clears it.
     */
    private var vlcFallback = false

    // ── Cliente HTTP nativo (httpGet) ──

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .addInterceptor { chain -> chain.proceed(chain.request()) }
        .build()

    @JavascriptInterface
    fun play(url: String, paramsJson: String?) {
        // The params JSON is parsed on the calling thread before posting, and a missing or blank
        // string means no params, so position defaults to 0.
        val params = if (paramsJson.isNullOrBlank()) {
            JSONObject()
        } else {
            JSONObject(paramsJson)
        }
        handler.post {
            currentUrl = url
            vlcFallback = false
            val startMs = params.optLong("position", 0L)
            // Only the stored value "vlc" picks VLC up front; "auto" and "exo" both start with a
            // newly built ExoEngine, and only auto can later fall back in reportError.
            when (prefs.getString("engine", "auto") ?: "auto") {
                "vlc" -> attachEngine(vlcEngine, url, startMs)
                else -> attachEngine(ExoEngine(activity, this), url, startMs)
            }
        }
    }

    @JavascriptInterface fun pause() { handler.post { currentEngine?.pause() } }
    @JavascriptInterface fun resume() { handler.post { currentEngine?.resume() } }
    @JavascriptInterface fun seekTo(ms: Long) { handler.post { currentEngine?.seekTo(ms) } }

    /**
     * Stops playback and hides the video container, then pushes the resulting state so the UI sees
     * the change.
     */
    @JavascriptInterface
    fun stop() {
        handler.post {
            currentEngine?.stop()
            videoBox.visibility = View.GONE
            pushState()
        }
    }

    /**
     * Does the same work as stop(): halts the engine, hides the container and pushes state.
     */
    @JavascriptInterface
    fun exit() {
        handler.post {
            currentEngine?.stop()
            videoBox.visibility = View.GONE
            pushState()
        }
    }

    /**
     * Blocks the JavaScript thread for up to TIMEOUT_MS while the main thread builds the state; on
     * timeout the caller gets "{}".
     */
    @JavascriptInterface
    fun getStateJson(): String = callOnMainThread { stateJson() }

    @JavascriptInterface
    fun getTracksJson(): String = callOnMainThread { tracksJson() }

    @JavascriptInterface
    fun selectTrack(type: String, id: Int) {
        handler.post {
            currentEngine?.selectTrack(type, id)
        }
    }

    /**
     * Modo de engine (`auto`, `exo` ou `vlc`), salvo nas preferências e
     * aplicado no próximo `play()`. Outros valores são ignorados.
     */
    @JavascriptInterface
    fun setEngine(mode: String) {
        // Unknown modes return without touching the stored preference.
        if (mode !in listOf("auto", "exo", "vlc")) return
        prefs.edit().putString("engine", mode).apply()
    }

    @JavascriptInterface
    fun getEngine(): String = prefs.getString("engine", "auto") ?: "auto"

    /**
     * Covers the whole parent area using the fractional coordinates of layoutVideo.
     */
    @JavascriptInterface
    fun fullscreen() { handler.post { layoutVideo(0.0, 0.0, 1.0, 1.0) } }

    /** Identidade do aparelho: MAC e secret derivados por SHA-256 do `android_id`. */
    @JavascriptInterface
    fun getDeviceJson(): String {
        // A null ANDROID_ID falls back to a fixed string so both hashes can still be computed.
        val androidId = Settings.Secure.getString(
            activity.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "redcine"
        val hashBytes = java.security.MessageDigest.getInstance("SHA-256")
            .digest(androidId.toByteArray(Charsets.UTF_8))
        // Locally-administered, unicast MAC derived from the hash.
        hashBytes[0] = ((hashBytes[0].toInt() and 0xfc) or 0x02).toByte()
        // The MAC is the first six hash bytes as colon-separated hex; the line above clears the
        // two low bits of the first byte and sets bit 1, so 0xff becomes 0xfe.
        val mac = hashBytes.take(6).joinToString(":") { "%02x".format(it) }
        // The secret is the hex SHA-256 of a prefixed ANDROID_ID, giving 64 hex characters after
        // "android:", and stays stable for the same ID.
        val secretBytes = java.security.MessageDigest.getInstance("SHA-256")
            .digest("redcine-secret:$androidId".toByteArray(Charsets.UTF_8))
        val hex = secretBytes.joinToString("") { "%02x".format(it) }
        val secret = "android:$hex"
        return JSONObject()
            .put("mac", mac)
            .put("model", "android")
            .put("os_version", "Android ${Build.VERSION.RELEASE} (${Build.MANUFACTURER} ${Build.MODEL})")
            .put("app_version", "1.0.1")
            .put("store", "direct")
            .put("secret", secret)
            .put("engines", JSONArray(listOf("exo", "vlc")))
            .toString()
    }

    @JavascriptInterface
    fun setRect(x: Double, y: Double, w: Double, h: Double) {
        handler.post { layoutVideo(x, y, w, h) }
    }

    /** GET por HTTP nativo; resposta chega em `window.RedcineNativeCallback`. */
    @JavascriptInterface
    fun httpGet(id: String, url: String, headersJson: String?) {
        // Any failure while building the request, such as a bad URL or bad headers JSON, is
        // reported right away with status 0 and no network call is made.
        val request = try {
            val b = Request.Builder().url(url)
            if (!headersJson.isNullOrBlank()) {
                val h = JSONObject(headersJson)
                val keys = h.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    b.header(k, h.getString(k))
                }
            }
            b.build()
        } catch (e: Exception) {
            postNativeCallback(0, id, e.message ?: "URL inválida")
            return
        }
        // Both callbacks run on OkHttp threads; postNativeCallback moves delivery to the main
        // thread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                postNativeCallback(0, id, e.message ?: "falha de rede")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val status = resp.code
                    // The full body is read into memory and passed through with the real HTTP
                    // status, including non-2xx codes; status 0 is kept for local and network
                    // failures.
                    val raw = resp.body?.string() ?: ""
                    postNativeCallback(status, id, raw)
                }
            }
        })
    }

    /**
     * The id and body are JSON-quoted so that arbitrary text becomes a valid JavaScript string
     * literal.
     */
    fun postNativeCallback(status: Int, id: String, body: String) {
        val quotedId = JSONObject.quote(id)
        // Se montar o script estourar a memória, a UI recebe só o erro.
        val fallback = "window.RedcineNativeCallback&&window.RedcineNativeCallback(" +
            quotedId + ",0,\"resposta grande demais\")"
        val script = try {
            "window.RedcineNativeCallback&&window.RedcineNativeCallback(" +
                quotedId + "," + status + "," + JSONObject.quote(body) + ")"
        } catch (e: OutOfMemoryError) {
            System.gc()
            fallback
        }
        handler.post {
            webView.evaluateJavascript(script, null)
        }
    }

    // ── internos ──

    fun attachEngine(engine: Player, url: String, startMs: Long) {
        // A VlcPlayer passed in again is the same instance and is not stopped; an old ExoEngine is
        // stopped and its view removed, because a new one is built for each play.
        val prev = currentEngine
        if (prev != null && prev !== engine) {
            prev.stop()
            // A ExoEngine serve a um só play: liberada, a view dela sai do container.
            if (prev is ExoEngine) videoBox.removeView(prev.getView())
        }
        currentEngine = engine
        val view = engine.getView()
        // Esconde as outras engines no container e mostra só a ativa.
        for (i in 0 until videoBox.childCount) {
            val child = videoBox.getChildAt(i)
            child.visibility = if (child === view) View.VISIBLE else View.GONE
        }
        if (view.parent == null) {
            videoBox.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        view.visibility = View.VISIBLE
        videoBox.visibility = View.VISIBLE
        // Loading is posted through the view, so it runs after the view has been added and
        // attached.
        engine.getView().post { engine.load(url, startMs, userAgent) }
    }

    /**
     * Engines call this on failure; in auto mode the first Exo error with a known URL switches to
     * VLC instead of reaching the UI.
     */
    fun reportError(code: String, message: String) {
        val url = currentUrl
        // Fallback Exo→VLC no modo auto. Só tenta VLC uma vez - se VLC
        // também falhar, manda o erro pra UI.
        if ((prefs.getString("engine", "auto") ?: "auto") == "auto" && currentEngine?.getName() == "exo" && !vlcFallback && url != null) {
            vlcFallback = true
            Log.w("RedCine", "ExoPlayer falhou ($code), tentando VLC")
            // Retoma na VLC a partir da mesma posição.
            val resumeMs = currentEngine?.state()?.optLong("position", 0L) ?: 0L
            currentEngine?.stop()
            attachEngine(vlcEngine, url, resumeMs)
            postNativeEvent("engine", JSONObject().put("engine", "vlc").put("reason", code))
            return
        }
        postNativeEvent("error", JSONObject().put("code", code).put("message", message).put("engine", currentEngine?.getName() ?: ""))
    }

    /** Executa [supplier] na main thread e devolve o resultado de forma síncrona.
     *  Retorna o fallback vazio se não der tempo, sem travar o WebView. */
    fun callOnMainThread(supplier: () -> String): String {
        // If the caller is already on the main thread the supplier runs directly, since posting
        // and then waiting would block until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) return supplier()
        val result = AtomicReference("{}")
        val lock = Object()
        val done = AtomicBoolean(false)
        handler.post {
            result.set(supplier.invoke())
            synchronized(lock) {
                done.set(true)
                lock.notify()
            }
        }
        synchronized(lock) {
            // The done flag is checked under the lock, so a notify that fires before this wait is
            // not missed.
            if (!done.get()) lock.wait(TIMEOUT_MS)
        }
        return result.get()
    }

    /**
     * Arguments are fractions of the parent's size; with a 1920-pixel-wide parent, x=0.25 and
     * w=0.5 give a left margin of 480 and a width of 960.
     */
    fun layoutVideo(x: Double, y: Double, w: Double, h: Double) {
        val parent = videoBox.parent as ViewGroup
        val lp = FrameLayout.LayoutParams(
            (parent.width * w).toInt(),
            (parent.height * h).toInt(),
        )
        lp.leftMargin = (parent.width * x).toInt()
        lp.topMargin = (parent.height * y).toInt()
        videoBox.layoutParams = lp
    }

    fun postNativeEvent(type: String, payload: JSONObject?) {
        // A null payload is sent as the JavaScript literal null.
        val body = payload?.toString() ?: "null"
        val script = "window.RedcineNativeEvent&&window.RedcineNativeEvent(${JSONObject.quote(type)},$body)"
        handler.post { webView.evaluateJavascript(script, null) }
    }

    fun pushState() = postNativeEvent("state", JSONObject(stateJson()))
    fun stateJson(): String = (currentEngine?.state() ?: JSONObject().put("state", "idle")).toString()
    /**
     * With no engine, this returns empty audio and text arrays so the UI always receives both
     * keys.
     */
    fun tracksJson(): String = (currentEngine?.getTracks() ?: JSONObject().put("audio", JSONArray()).put("text", JSONArray())).toString()

    companion object {
        // Upper bound on how long callOnMainThread blocks its caller.
        private const val TIMEOUT_MS = 500L
    }
}
