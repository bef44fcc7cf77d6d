/*
 * Robolectric tests of MainActivity. Each test launches it and then drives the WebView's shadow,
 * new intents, the back dispatcher and the window's bars. The tests check what was loaded, started
 * or requested: the first load and its settings, deep links, the file chooser, back handling, and
 * the bar colour, which is sampled with PixelCopy or else read from the page's theme-color.
 */
package org.selnerel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.view.PixelCopy
import android.view.ViewGroup
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * On launch, the site root loads with JavaScript and DOM storage on. The user agent drops ";
     * wv" and gains the app's suffix, PlayerService is started, and POST_NOTIFICATIONS is the only
     * permission requested.
     */
    @Test fun startLoadsTheSiteLikeABrowser() {
        val a = launch().get()
        val s = a.web.settings
        assertEquals("https://player.example", shadowOf(a.web).lastLoadedUrl)
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled)
        assertTrue(s.userAgentString.endsWith(" NoraApp/1.0") && "; wv" !in s.userAgentString)
        assertEquals(PlayerService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun deepLinksLoadOnlyThePlayerSite() {
        val c = launch(view("https://player.example/x"))
        val info = c.get().packageManager.resolveActivity(
            view("https://player.example/y").addCategory(Intent.CATEGORY_BROWSABLE), 0)!!.activityInfo
        // A browsable link must resolve to MainActivity in singleTask mode, so later links reach
        // the running instance through newIntent, which the loop below drives.
        assertEquals(MainActivity::class.java.name to ActivityInfo.LAUNCH_SINGLE_TASK, info.name to info.launchMode)
        val web = shadowOf(c.get().web)
        // Each pair is a link sent to the running activity and the URL expected afterwards.
        // ACTION_MAIN keeps the /x page loaded earlier. Plain http and foreign hosts load the site
        // root instead, and an https link on the site loads as given.
        for ((link, loaded) in listOf(null to "https://player.example/x",
                "http://player.example/y" to "https://player.example",
                "https://player.example/y" to "https://player.example/y",
                "https://other.example/y" to "https://player.example")) {
            if (link != null) c.newIntent(view(link)) else c.newIntent(Intent(Intent.ACTION_MAIN))
            assertEquals(loaded, web.lastLoadedUrl)
        }
    }

    @Test fun fileChooserAnswersEachCallbackOnce() {
        val a = launch().get()
        val params = object : FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val answers = mutableListOf<List<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        // Both calls return true. The second comes while the first picker is still pending.
        repeat(2) { assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, cb, params)) }
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("image/*", picker.type)
        for (f in listOf("content://f/1", "content://f/2"))
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse(f)))
        // The first callback is answered null when the second request arrives, the first result
        // goes to the second callback, and the second result answers nobody.
        assertEquals(listOf(null, listOf(Uri.parse("content://f/1"))), answers)
    }

    @Test fun backGoesBackInThePageThenLeavesTheAppRunning() {
        val a = launch().get()
        shadowOf(a.web).pushEntryToHistory("https://player.example")
        shadowOf(a.web).pushEntryToHistory("https://player.example/a")
        a.onBackPressedDispatcher.onBackPressed()
        // With history, the first back goes back inside the WebView and leaves the task in front.
        // The second back moves the task to the back rather than finishing the activity.
        assertEquals(1 to false, shadowOf(a.web).goBackInvocations to shadowOf(a).isTaskMovedToBack)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(true to false, shadowOf(a).isTaskMovedToBack to a.isFinishing)
    }

    /** Top and bottom colours of the root's gradient, and whether status bar icons are dark. */
    private fun bars(a: Activity) = (a.web.parent as ViewGroup).let { root ->
        (root.background as? GradientDrawable)?.colors?.toList() to
            WindowCompat.getInsetsController(a.window, root).isAppearanceLightStatusBars }

    @Test fun barsTakeTheColourSampledAtTheTopOfThePage() {
        val a = launch().get()
        (a.web.parent as ViewGroup).setBackgroundColor(Color.WHITE)   // what the page shows
        // Finishing a page starts the sampling. White must give a white top colour and dark status
        // bar icons, which is what isAppearanceLightStatusBars true means.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, "https://player.example")
        assertEquals(Color.WHITE to true, bars(a).first!![0] to bars(a).second)
    }

    /** A window without a surface, which PixelCopy can't sample. */
    @Implements(PixelCopy::class)
    class NoSurface {
        companion object {
            /**
             * Throws as PixelCopy does for a window with no surface, which sends the activity down
             * its fallback path.
             */
            @Implementation @JvmStatic
            fun request(w: Window, r: Rect, b: Bitmap, l: PixelCopy.OnPixelCopyFinishedListener, h: Handler): Unit =
                throw IllegalArgumentException("Window doesn't have a backing surface!")
        }
    }

    @Test @Config(shadows = [NoSurface::class])
    fun barsFallBackToTheColourThePageReports() {
        val a = launch().get()
        val web = shadowOf(a.web)
        // Once sampling fails, the activity asks the page for its theme-color through
        // evaluateJavascript.
        web.webViewClient.onPageFinished(a.web, "https://player.example")
        assertTrue(web.lastEvaluatedJavascript.contains("meta[name=theme-color]"))
        val light = Color.rgb(250, 240, 230)
        val dark = Color.rgb(16, 32, 48)
        // Each answer is JSON-quoted, as evaluateJavascript returns it. An rgb() or hex colour
        // fills both gradient stops, with dark icons only on the light colour. An empty or
        // malformed answer keeps the previous dark colour.
        for ((answer, expected) in listOf("\"rgb(250, 240, 230)\"" to (listOf(light, light) to true),
                "\"#102030\"" to (listOf(dark, dark) to false), "\"\"" to (listOf(dark, dark) to false),
                "\"#zz\"" to (listOf(dark, dark) to false))) {
            web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            assertEquals(expected, bars(a))
        }
    }
}
