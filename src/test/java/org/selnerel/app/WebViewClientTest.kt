/*
 * Tests MainActivity's WebViewClient through the WebView shadow: which links stay in the WebView
 * and which leave as ACTION_VIEW, the offline page shown on errors, and Google sign-in through the
 * CredentialManager shadow. override idles the main looper after each call, so a sign-in answer
 * posted there is handled before the assertions run.
 */
package org.selnerel.app

import android.content.Intent
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialResponse
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ShadowCredentialManager

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {
    private val a = launch().get()
    private val web = shadowOf(a.web)
    private val app = shadowOf(a.application)
    private val oauth = "https://accounts.google.com/o/oauth2/v2/auth"

    private fun request(url: String?, mainFrame: Boolean = true) = object : WebResourceRequest {
        // A null url gives a request whose getUrl is null.
        override fun getUrl() = url?.let(Uri::parse)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Whether the link is kept out of the WebView, once the sign-in that it may start has answered. */
    private fun override(url: String?) = web.webViewClient.shouldOverrideUrlLoading(a.web, request(url))
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun linksStayInTheAppOnlyOnAllowedHttpsHosts() {
        app.clearNextStartedActivities()
        // HTTPS on the site host, on its subdomains and on the Google accounts host returns false,
        // so the link loads in the WebView.
        for (url in listOf("https://player.example/a", "https://cdn.player.example/a", "https://accounts.google.com/x"))
            assertEquals(url, false, override(url))
        // evilplayer.example shows that the host must match at a dot boundary. Plain http is
        // refused even on the site host. Each of these links opens through an ACTION_VIEW intent.
        for (url in listOf("https://other.example/", "https://evilplayer.example/", "http://player.example/")) {
            assertEquals(true, override(url))
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), app.nextStartedActivity.let { it.action to it.data })
        }
        // A mailto link and a null URL are both kept out of the WebView, yet neither starts an
        // activity.
        assertEquals(true to true, override("mailto:a@player.example") to override(null))
        assertNull(app.nextStartedActivity)
    }

    @Test fun onlyAMainFrameErrorShowsTheOfflinePageWithItsCause() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED <b>"
        }
        // An error on a subresource (not the main frame) loads no offline page.
        web.webViewClient.onReceivedError(a.web, request("https://player.example/x.js", false), error)
        assertNull(web.lastLoadDataWithBaseURL)
        web.webViewClient.onReceivedError(a.web, request("https://player.example"), error)
        val page = web.lastLoadDataWithBaseURL.data
        // The cause appears with '<' removed: "<b>" becomes "b>". The page links back to the site
        // root.
        assertTrue(page, page.contains("</p><p style=\"font-size:12px;opacity:.6\">net::ERR_NAME_NOT_RESOLVED b></p>")
            && page.contains("href=\"https://player.example\""))
    }

    @Test fun googleSignInSendsTheTokenToTheSite() {
        val google = GoogleIdTokenCredential.Builder().setId("me@example.com").setIdToken("id.token").build()
        // The answer is used up by the next getCredential call only.
        ShadowCredentialManager.answer = GetCredentialResponse(Credential(google.type, google.data))
        // The OAuth URL is intercepted, the token is posted by fetch, and the page then goes to
        // the site root.
        assertEquals(true, override(oauth))
        val js = web.lastEvaluatedJavascript
        assertTrue(js, js.startsWith("fetch('/auth/google/native',") && "{idToken:\"id.token\"}" in js &&
            js.endsWith("location.href='https://player.example'})"))
    }

    @Test fun googleSignInFallsBackToTheWebUnlessCancelled() {
        // On cancel, sign-in stops: the site root reloads and no web sign-in is tried.
        ShadowCredentialManager.answer = GetCredentialException(GetCredentialException.TYPE_USER_CANCELED)
        assertEquals(true, override(oauth))
        assertEquals("https://player.example", web.lastLoadedUrl)
        // With no preset answer, the shadow returns no credential. Sign-in falls back to the
        // site's /auth/google page without a toast.
        assertEquals(true, override("https://accounts.google.com/signin/v2"))   // no Google account
        assertEquals("https://player.example/auth/google" to null, web.lastLoadedUrl to ShadowToast.getTextOfLatestToast())
        // After that fallback, the OAuth URL is let through to load in the WebView.
        assertEquals(false, override(oauth))

        a.web.loadUrl("https://player.example")
        // After a new page finishes at the site root, the OAuth URL is intercepted again.
        web.webViewClient.onPageFinished(a.web, "https://player.example")
        // Any other error shows a toast prefixed "Google : " and falls back to the web route in
        // the same way.
        ShadowCredentialManager.answer = GetCredentialException(GetCredentialException.TYPE_UNKNOWN, "down")
        assertEquals(true, override(oauth))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google : "))
        assertEquals("https://player.example/auth/google", web.lastLoadedUrl)
        assertEquals(false, override(oauth))
    }
}
