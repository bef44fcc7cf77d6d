/*
 * Launches the activity, with the url system property as a VIEW link when it is set, starts the
 * service, and prints the loaded URL, the user agent and whether PlayerService.instance is set.
 */
package org.selnerel.app

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (README): mvn -q test -Dtest=Start [-Durl=https://player.example/...]; asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val url = System.getProperty("url")
        val a = if (url == null) launch().get() else launch(Intent(Intent.ACTION_VIEW, Uri.parse(url))).get()
        startService(a)
        println("Loaded: " + shadowOf(a.web).lastLoadedUrl)
        println("User agent: " + a.web.settings.userAgentString)
        println("PlayerService running: " + (PlayerService.instance != null))
    }
}
