/*
 * Tests the loop between the page and PlayerService. The activity polls the page once a second,
 * and the state it reads shows up in the service's notification. Notification buttons and session
 * commands come back to the page as JavaScript calls that carry the position in seconds.
 */
package org.selnerel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.session.MediaSession
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    private val a = launch().get()
    private val service = startService(a)

    /** Answers the page poll of the next second with the page's state, as evaluateJavascript does. */
    private fun pageState(state: String?) {
        // Advancing the main looper by one second makes the poll run. The answer is the state
        // JSON-quoted as a string, or the literal null when the page has none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val web = shadowOf(a.web)
        assertEquals("window.__noraState?__noraState():null", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue(state?.let(JSONObject::quote) ?: "null")
    }

    private fun notification(): Notification =
        shadowOf(a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()

    @Test fun pageStateShowsInTheMediaNotification() {
        // pos and dur are in seconds here, while the service works in ms.
        pageState("""{"t":"Song","a":"Band","art":"https://player.example/c.jpg","p":true,"pos":12.5,"dur":200}""")
        val n = notification()
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Band", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Précédent", "Pause", "Suivant"), n.actions.map { it.title })
        pageState("""{"t":"Song","a":"Band","p":false}""")
        assertEquals("Lecture", notification().actions[1].title)

        // Malformed JSON and a null state both leave the last notification as it was: paused, same
        // title.
        pageState("{not json")
        pageState(null)
        assertEquals("Lecture", notification().actions[1].title)
        assertEquals("Song", notification().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun notificationAndSessionActionsReachThePage() {
        pageState("""{"t":"Song","a":"Band","p":true,"pos":12.5,"dur":200}""")
        // Replays the pause button's saved Intent into the running service, as a tap would.
        service.withIntent(shadowOf(notification().actions[1].actionIntent).savedIntent).startCommand(0, 2)
        // 12.5 s came in, was stored as 12500 ms in posMs, and goes back out as 12.5.
        assertEquals("window.__noraAct&&__noraAct('pause',12.5)", shadowOf(a.web).lastEvaluatedJavascript)

        val session = getField<MediaSession>(service.get(), "session")
        // Reflection reaches the callback registered in onCreate through the session's wrapper.
        // 30000 ms comes out as 30.0 s.
        getField<MediaSession.Callback>(getField(session, "mCallback"), "mCallback").onSeekTo(30000)
        assertEquals("window.__noraAct&&__noraAct('seekto',30.0)", shadowOf(a.web).lastEvaluatedJavascript)
    }
}
