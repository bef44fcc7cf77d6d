/*
 * Runs the foreground service behind the page's player: update copies the page's track and play
 * state into a MediaSession and a media-style notification, and commands come back out through act
 * to the onAction lambda. Notification buttons arrive as Intents whose action is the command name,
 * and session callbacks use the same names. Both paths end in act, which sends a name and a
 * position in ms. instance is set in onCreate and cleared in onDestroy, so update is reached
 * through it only while the service lives, and only after onCreate has built the lateinit session.
 */
package org.selnerel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState

/** Service au premier plan : notification média + MediaSession du lecteur de la page. */
class PlayerService : Service() {
    private lateinit var session: MediaSession
    /**
     * Position in ms from the last update. act sends it when a command carries no position of its
     * own, so a notification pause reports where playback was at the last update.
     */
    private var posMs = 0L
    private val notifs by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts on it. IMPORTANCE_LOW keeps the
        // notification silent.
        notifs.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        session = MediaSession(this, "player").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = act("play")
                override fun onPause() = act("pause")
                override fun onSkipToNext() = act("nexttrack")
                override fun onSkipToPrevious() = act("previoustrack")
                // Seek is the only command that brings its own position. The others fall back to
                // posMs.
                override fun onSeekTo(pos: Long) = act("seekto", pos)
            })
            isActive = true
        }
        instance = this
        // The service goes to the foreground straight away with an empty, paused notification.
        // Each later update replaces it under the same NOTIF_ID.
        startForeground(NOTIF_ID, notification("", "", false))
    }

    // Boutons de la notification : l'action arrive comme action de l'Intent.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The action is the name that button put in the Intent, so a tap reaches the page under
        // the same name as the session's command. A null intent is ignored.
        intent?.action?.let { act(it) }
        return START_NOT_STICKY
    }

    /**
     * When no onAction is set, the command is dropped.
     */
    private fun act(a: String, pos: Long = posMs) { onAction?.invoke(a, pos) }

    /** État lu dans la page ; l'artwork reste une URL, transmise sans être téléchargée. */
    fun update(title: String, artist: String, art: String, playing: Boolean, pos: Long, dur: Long) {
        posMs = pos
        session.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ART_URI, art)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, dur).build())
        session.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO)
            .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                pos, if (playing) 1f else 0f).build())
        notifs.notify(NOTIF_ID, notification(title, artist, playing))
    }

    /**
     * The middle button switches between pause and play to match playing. Indices 0, 1 and 2 put
     * all three buttons in the compact view.
     */
    private fun notification(title: String, artist: String, playing: Boolean): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title).setContentText(artist)
            .addAction(button("previoustrack", android.R.drawable.ic_media_previous, "Précédent"))
            .addAction(if (playing) button("pause", android.R.drawable.ic_media_pause, "Pause")
                       else button("play", android.R.drawable.ic_media_play, "Lecture"))
            .addAction(button("nexttrack", android.R.drawable.ic_media_next, "Suivant"))
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
            .build()

    /**
     * Every PendingIntent uses request code 0, but each button's Intent has a different action,
     * and that keeps the three PendingIntents separate.
     */
    private fun button(a: String, icon: Int, label: String) = Notification.Action.Builder(
        android.graphics.drawable.Icon.createWithResource(this, icon), label,
        PendingIntent.getService(this, 0, Intent(this, PlayerService::class.java).setAction(a),
            PendingIntent.FLAG_IMMUTABLE)).build()

    override fun onDestroy() {
        instance = null
        session.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        private const val CHANNEL = "player"
        private const val NOTIF_ID = 1
        /** Service en cours, null hors de onCreate..onDestroy. */
        var instance: PlayerService? = null
        /** Action des boutons/de la session vers la page : (nom, position en ms). */
        var onAction: ((String, Long) -> Unit)? = null
    }
}
