/*
 * Wraps the site in a full-screen WebView and connects its media player to the foreground
 * PlayerService. At each page start, onCreate's WebViewClient injects a script that defines
 * __noraState and __noraAct in the page. mediaPoll then reads the player state every second and
 * pushes it to PlayerService.instance, while PlayerService.onAction sends notification actions
 * back into the page. While the activity is resumed, barPoll samples the colors at the top and
 * bottom of the WebView and tints the system bars and the root background to match. Google sign-in
 * links go through Credential Manager, with an in-WebView fallback; both pollers share one
 * main-thread Handler.
 */
package org.selnerel.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.json.JSONTokener

/** Enveloppe native : WebView sur le site + état du player persistant. */
class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate; syncBars checks isInitialized before touching it because it can be
     * reached from posted callbacks.
     */
    private lateinit var web: WebView
    private lateinit var rootView: android.widget.FrameLayout
    /**
     * Last sampled edge colors: written by the sample and syncBarsJs callbacks, read together by
     * applyBars.
     */
    private var topColor = Color.parseColor("#080205")
    private var bottomColor = Color.parseColor("#080205")
    private val barHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 1500 ms; onResume starts it and onPause removes it, so sampling
     * only runs while the activity is visible.
     */
    private val barPoll = object : Runnable {
        override fun run() { syncBars(); barHandler.postDelayed(this, 1500) }
    }
    /**
     * Condition for the splash screen; the first of onPageFinished, a main-frame error or the 4000
     * ms timer sets it to true.
     */
    private var ready = false
    // Lit l'état du lecteur dans la page et le transmet au service
    private val mediaPoll = object : Runnable {
        override fun run() {
            // evaluateJavascript returns the result JSON-encoded, and __noraState itself returns a
            // string, so raw is a quoted JSON string; nextValue unwraps it once before parsing.
            // When there is no player the result is "null" and nothing is sent.
            web.evaluateJavascript("window.__noraState?__noraState():null") { raw ->
                try {
                    if (raw != null && raw != "null") {
                        val j = JSONObject(JSONTokener(raw).nextValue() as String)
                        // pos and dur arrive in seconds and are sent as milliseconds, e.g. 12.5
                        // becomes 12500. The update is skipped while the service has no instance,
                        // and parse errors are swallowed so the poll keeps running.
                        PlayerService.instance?.update(
                            j.optString("t"), j.optString("a"), j.optString("art"),
                            j.optBoolean("p"), (j.optDouble("pos", 0.0) * 1000).toLong(),
                            (j.optDouble("dur", 0.0) * 1000).toLong())
                    }
                } catch (_: Exception) {}
            }
            // Toutes les secondes
            barHandler.postDelayed(this, 1000)
        }
    }
    /**
     * Holds the page's file-chooser callback until the picker returns; each callback is answered
     * exactly once, either with the result or with null when a newer request replaces it.
     */
    private var pendingFiles: ValueCallback<Array<Uri>>? = null
    /**
     * Set in the Credential Manager onError handler; it stays true until a site page finishes
     * loading.
     */
    private var webFallback = false   // repli web pour la connexion Google
    /**
     * parseResult turns the result code and data into the Uri array, or null on cancel; the
     * callback is then cleared.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
        pendingFiles?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        pendingFiles = null
    }

    /**
     * Only https with a host equal to an allowed host or ending in "." plus it passes:
     * "m.player.example" is accepted, "xplayer.example" is not. A null Uri or missing host is
     * rejected.
     */
    private fun isAllowed(u: Uri?): Boolean {
        val host = u?.host ?: return false
        if (u.scheme != "https") return false
        return ALLOWED_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    // Lien https://player.example/... ouvert dans l'app (deep link)
    private fun startUrl(i: Intent?): String {
        val d = i?.data
        return if (d != null && d.scheme == "https" && d.host == "player.example") d.toString()
        else "https://player.example"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash stays up while ready is false, and the 4000 ms timer caps that wait if the
        // page never reports.
        val splash = installSplashScreen()
        splash.setKeepOnScreenCondition { !ready }
        Handler(Looper.getMainLooper()).postDelayed({ ready = true }, 4000)
        super.onCreate(savedInstanceState)
        val surface = Color.parseColor("#080205")
        window.statusBarColor = surface
        window.navigationBarColor = surface
        val root = android.widget.FrameLayout(this).apply {
            setBackgroundColor(surface)
        }
        rootView = root
        web = WebView(this).apply { setBackgroundColor(surface) }
        root.addView(web, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)
        // False keeps light icons over the dark surface until applyBars recomputes it from the
        // sampled colors.
        WindowCompat.getInsetsController(window, root).isAppearanceLightStatusBars = false
        // Safe area manuelle : le contenu ne passe pas sous les barres système ni le clavier.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
            val b = ins.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars() or
                androidx.core.view.WindowInsetsCompat.Type.ime())
            // Padding the root shrinks the WebView to the safe area, and returning CONSUMED stops
            // the children from applying the same insets again.
            v.setPadding(b.left, b.top, b.right, b.bottom)
            androidx.core.view.WindowInsetsCompat.CONSUMED
        }

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // UA façon navigateur : sans le "; wv" ni le "Version/x.x" du WebView.
        web.settings.userAgentString = web.settings.userAgentString
            .replace("; wv", "").replace(Regex("Version/\\d+(\\.\\d+)* "), "") + " NoraApp/1.0"
        CookieManager.getInstance().setAcceptCookie(true)

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                // Injected at page start and again at commit so the hook exists as early as
                // possible; the script's own guard makes the second run a no-op.
                view?.evaluateJavascript(HOOK_JS, null)
            }
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                view?.evaluateJavascript(HOOK_JS, null)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                // Releases the splash and resamples the bars as soon as a page loads, without
                // waiting for the next barPoll tick.
                ready = true
                syncBars()
                // Navigation normale de retour sur le site → sortir du mode repli Google
                if (url?.startsWith("https://player.example") == true) webFallback = false
            }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL is blocked. Otherwise the Google check runs before the
                // allowlist, because accounts.google.com is itself allowed and would otherwise
                // load in the WebView.
                val u = request?.url ?: return true
                // Connexion Google : Credential Manager
                if (!webFallback &&
                    !"YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".startsWith("TON_") &&
                    u.host == "accounts.google.com") {
                    // Only the /o/oauth2 and /signin paths trigger native sign-in; other
                    // accounts.google.com pages pass through to the allowlist and load in the
                    // WebView.
                    if (u.path?.startsWith("/o/oauth2") == true ||
                        u.path?.startsWith("/signin") == true) {
                        googleSignIn(); return true
                    }
                }
                if (isAllowed(u)) return false            // reste dans l'app
                // Links outside the allowlist open in another app only for http(s); other schemes
                // are dropped, and a missing handler is ignored. True is returned in both cases,
                // so the WebView never loads them.
                if (u.scheme == "http" || u.scheme == "https")
                    try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?,
                                         error: WebResourceError?) {
                // Only main-frame failures replace the page; failed subresources are left to the
                // site.
                if (request?.isForMainFrame == true) {
                    // Hors-ligne : page locale stylée, avec la cause de l'erreur.
                    val why = error?.description?.toString().orEmpty().replace("<", "")
                    view?.loadDataWithBaseURL(
                        null,
                        OFFLINE_HTML.replace(
                            "</p>", "</p><p style=\"font-size:12px;opacity:.6\">$why</p>"),
                        "text/html", "utf-8", null)
                    ready = true
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, cb: ValueCallback<Array<Uri>>?,
                                           params: FileChooserParams?): Boolean {
                if (cb == null || params == null) return false
                // The previous callback gets null before being replaced. If launching fails,
                // returning false tells the WebView that no chooser was shown.
                pendingFiles?.onReceiveValue(null); pendingFiles = cb
                return try { picker.launch(params.createIntent()); true }
                catch (_: Exception) { pendingFiles = null; false }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With no history left, the task moves to the back instead of finishing, so the
                // activity and playback stay alive.
                if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        })

        // Only intents that carry data reload the page; startUrl still sends links for other hosts
        // to the home page.
        addOnNewIntentListener { i -> if (i.data != null) web.loadUrl(startUrl(i)) }

        // Android 13+ : notif nécessaire → permission à l'exécution
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        // The service supplies an action name and a position in ms, which are converted to seconds
        // for __noraAct, e.g. 90500 becomes 90.5. runOnUiThread is needed because the WebView must
        // be used from the UI thread.
        PlayerService.onAction = { a, posMs ->
            runOnUiThread { web.evaluateJavascript(
                "window.__noraAct&&__noraAct('$a',${posMs / 1000.0})", null) }
        }
        // The service and mediaPoll start before the first load, so early polls simply read null
        // until the hook and a player exist.
        ContextCompat.startForegroundService(this, Intent(this, PlayerService::class.java))
        barHandler.post(mediaPoll)
        web.loadUrl(startUrl(intent))
    }

    private fun googleSignIn() {
        // The server client ID becomes the aud of the returned ID token.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)   // liste TOUS les comptes du téléphone
            .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com") // Web client ID → aud du token
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val cm = CredentialManager.create(this)
        // Executor qui poste sur le main thread
        val main = ContextCompat.getMainExecutor(this)
        // Results are delivered on the main executor, so the callbacks can call web.loadUrl and
        // evaluateJavascript directly.
        cm.getCredentialAsync(this, request, null, main,
            object : androidx.credentials.CredentialManagerCallback<GetCredentialResponse,
                GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    // Credentials of any other type are ignored without feedback.
                    if (cred is CustomCredential && cred.type ==
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        val idToken = GoogleIdTokenCredential.createFrom(cred.data).idToken
                        sendTokenToSite(idToken)
                    }
                }
                override fun onError(e: GetCredentialException) {
                    // Annulation : rien. Sinon repli sur la connexion web dans la WebView.
                    if (e is GetCredentialCancellationException) return
                    // NoCredentialException falls back silently; other errors show the type and
                    // message first. The flag then lets the accounts.google.com pages load in the
                    // WebView until a site page finishes.
                    if (e !is NoCredentialException) Toast.makeText(this@MainActivity,
                        "Google : ${e.type} ${e.message ?: ""}", Toast.LENGTH_LONG).show()
                    webFallback = true
                    web.loadUrl("https://player.example/auth/google")
                }
            })
    }

    private fun sendTokenToSite(idToken: String) {
        // The fetch runs in the current page, so the relative path resolves against its origin,
        // and credentials:'include' lets the response set the session cookie. JSONObject.quote
        // escapes the token into a JS string literal. The redirect home fires on any HTTP
        // response, whatever its status.
        val js = "fetch('/auth/google/native',{method:'POST',credentials:'include'," +
                "headers:{'Content-Type':'application/json'}," +
                "body:JSON.stringify({idToken:" + JSONObject.quote(idToken) + "})})" +
                ".then(function(){location.href='https://player.example'})"
        web.evaluateJavascript(js, null)
    }

    /**
     * On API 26+ the colors come from screen pixels via PixelCopy; if setting up the copy throws,
     * or on older versions, they are read from the DOM instead.
     */
    private fun syncBars() {
        // WebView pas encore créée ou pas encore mesurée → rien.
        if (!::web.isInitialized || web.width == 0) return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val loc = IntArray(2); web.getLocationInWindow(loc)
            // The 16-pixel strip is centered horizontally, e.g. window x 0 and width 1080 give x =
            // 532, covering 532 to 547.
            val x = loc[0] + web.width / 2 - 8
            try {
                sample(x, loc[1]) { c -> topColor = c; applyBars() }
                // Starting 4 px above the bottom edge puts the 4-row strip exactly on the
                // WebView's last rows.
                sample(x, loc[1] + web.height - 4) { c -> bottomColor = c; applyBars() }
                return
            } catch (_: Exception) {}
        }
        syncBarsJs()
    }

    // Couleur moyenne d'une bande 16×4 de la fenêtre à partir de (x, y)
    private fun sample(x: Int, y: Int, done: (Int) -> Unit) {
        // All 64 pixels are summed per channel, at most 64 × 255 = 16320, and then divided by 64.
        // The rectangle is clamped at 0, and the callback runs on barHandler, which is the main
        // thread.
        val bmp = android.graphics.Bitmap.createBitmap(16, 4, android.graphics.Bitmap.Config.ARGB_8888)
        android.view.PixelCopy.request(window,
            android.graphics.Rect(x.coerceAtLeast(0), y.coerceAtLeast(0),
                x.coerceAtLeast(0) + 16, y.coerceAtLeast(0) + 4), bmp, { res ->
            if (res == android.view.PixelCopy.SUCCESS) {
                var r = 0; var g = 0; var b = 0
                for (px in 0 until 16) for (py in 0 until 4) {
                    val c = bmp.getPixel(px, py)
                    r += Color.red(c)
                    g += Color.green(c)
                    b += Color.blue(c)
                }
                done(Color.rgb(r / 64, g / 64, b / 64))
            }
        }, barHandler)
    }

    // Auto : couleur du HAUT de la page, lue dans le DOM, à défaut la theme-color
    private fun syncBarsJs() { web.evaluateJavascript(JS_TOP_COLOR) { raw ->
        val nums = Regex("\\d+").findAll(raw ?: "").map { it.value.toInt() }.toList()
        val c = when {
            nums.size >= 3 && (raw ?: "").contains("rgb") ->
                Color.rgb(nums[0], nums[1], nums[2])
            (raw ?: "").contains("#") ->
                try { Color.parseColor(raw!!.trim('"')) } catch (_: Exception) { return@evaluateJavascript }
            else -> return@evaluateJavascript
        }
        // A single DOM color is known here, so both bars get it.
        topColor = c; bottomColor = c; applyBars()
    } }

    private fun applyBars() {
        window.statusBarColor = topColor
        window.navigationBarColor = bottomColor
        // The WebView becomes transparent, so the gradient shows through and fills the padded
        // inset areas behind the system bars.
        rootView.background = android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(topColor, bottomColor))
        web.setBackgroundColor(Color.TRANSPARENT) // laisser voir le fond natif
        val c = WindowCompat.getInsetsController(window, rootView)
        // Dark icons are used when the background luminance is above 0.5, so that they stay
        // readable.
        c.isAppearanceLightStatusBars = androidx.core.graphics.ColorUtils.calculateLuminance(topColor) > 0.5
        c.isAppearanceLightNavigationBars = androidx.core.graphics.ColorUtils.calculateLuminance(bottomColor) > 0.5
    }

    // Auto : le JS lit le fond du HAUT de la page, sinon la theme-color.
    private val JS_TOP_COLOR =
        "(function(){\n" +
        "  var e=document.elementFromPoint(window.innerWidth/2,2);\n" +
        "  while(e){\n" +
        "    var c=getComputedStyle(e).backgroundColor;\n" +
        "    if(c&&c!=='transparent'&&!/rgba\\(\\s*\\d+,\\s*\\d+,\\s*\\d+,\\s*0\\s*\\)/.test(c))return c;\n" +
        "    e=e.parentElement;\n" +
        "  }\n" +
        "  var m=document.querySelector('meta[name=theme-color]');\n" +
        "  return m?m.content:'';\n" +
        "})()"

    // Hôtes chargés dans la WebView (et leurs sous-domaines) ; le reste part vers une autre app.
    private val ALLOWED_HOSTS = listOf("player.example", "accounts.google.com")

    // Page locale hors-ligne : un seul paragraphe, la cause de l'erreur vient après.
    private val OFFLINE_HTML =
        "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>\n" +
        "<body style=\"background:#080205;color:#f2e8ec;font-family:sans-serif;text-align:center;padding-top:35vh\">\n" +
        "<p>Pas de connexion Internet.</p>\n" +
        "<a href=\"https://player.example\" style=\"color:#f06292\">Réessayer</a>\n" +
        "</body></html>"

    // Pont avec le lecteur de la page (Media Session API) : __noraState() lit l'état en JSON
    // {t,a,art,p,pos,dur} (null sans lecteur), __noraAct(a,pos) joue l'action du service.
    // Injecté deux fois par document : la seconde fois ne fait rien.
    private val HOOK_JS =
        "(function(){\n" +
        "  if(window.__noraAct)return;\n" +
        "  var h={},ms=navigator.mediaSession;\n" +
        "  if(ms&&ms.setActionHandler){var set=ms.setActionHandler.bind(ms);\n" +
        "    ms.setActionHandler=function(a,f){h[a]=f;return set(a,f);};}\n" +
        "  var cur=null,play=HTMLMediaElement.prototype.play;\n" +
        "  HTMLMediaElement.prototype.play=function(){cur=this;return play.apply(this,arguments);};\n" +
        "  function el(){return cur||document.querySelector('audio,video');}\n" +
        "  window.__noraState=function(){\n" +
        "    var e=el(),m=(ms&&ms.metadata)||{},art=m.artwork||[];\n" +
        "    if(!e)return null;\n" +
        "    return JSON.stringify({t:m.title||'',a:m.artist||'',art:art.length?art[art.length-1].src:'',\n" +
        "      p:!e.paused,pos:e.currentTime||0,dur:isFinite(e.duration)?e.duration:0});\n" +
        "  };\n" +
        "  window.__noraAct=function(a,pos){\n" +
        "    if(h[a])return h[a]({action:a,seekTime:pos});\n" +
        "    var e=el();if(!e)return;\n" +
        "    if(a==='play')e.play();else if(a==='pause')e.pause();\n" +
        "    else if(a==='seekto')e.currentTime=pos;\n" +
        "  };\n" +
        "})()"

    /**
     * Posted on each resume and removed on each pause, so only one barPoll loop runs at a time.
     */
    override fun onResume() { super.onResume(); barHandler.post(barPoll) }
    override fun onPause() { barHandler.removeCallbacks(barPoll); super.onPause() }

    /**
     * Writes cookies to persistent storage so the session survives if the process is killed while
     * stopped.
     */
    override fun onStop() { super.onStop(); CookieManager.getInstance().flush() }

    override fun onDestroy() {
        // mediaPoll is removed first so it cannot call into the WebView after destroy; barPoll has
        // already been removed in onPause.
        barHandler.removeCallbacks(mediaPoll)
        stopService(Intent(this, PlayerService::class.java))
        web.destroy()
        super.onDestroy()
    }
}
