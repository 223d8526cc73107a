/*
 * Keeps playback running in the foreground and mirrors the Engine's state into the session and one
 * notification. Notification buttons send PendingIntents with action strings back to
 * onStartCommand, while session callbacks call Engine directly. Each Engine change fires the
 * listener, which calls refresh to push metadata and state to the session and then update the
 * notification. The started flag, shared by goForeground and refresh, records whether the service
 * is currently in the foreground. onDestroy undoes what onCreate registered.
 */
package com.mivolia.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle

/**
 * Foreground playback service; exposes a MediaSession for the system media
 * notification and lock-screen transport. All actions proxy to the Engine singleton.
 */
class PlaybackService : Service() {

    /**
     * Created in onCreate and released in onDestroy; refresh and build read it, so neither may run
     * before onCreate.
     */
    private lateinit var session: MediaSessionCompat
    /**
     * Set only after startForeground succeeds and cleared when a pause detaches the notification;
     * refresh uses it to choose between a plain notify and goForeground.
     */
    private var started = false

    override fun onCreate() {
        super.onCreate()
        Engine.init(applicationContext)
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CH, "Playback", NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)

        session = MediaSessionCompat(this, "MivoliaPlayer").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                // Toggles only when not playing, so a repeated play command never pauses.
                override fun onPlay() { if (!Engine.playing) Engine.toggle() }
                override fun onPause() = Engine.pause()
                override fun onSkipToNext() = Engine.next()
                override fun onSkipToPrevious() = Engine.prev()
                override fun onSeekTo(pos: Long) { Engine.seekTo(pos) }
                override fun onStop() { Engine.stopAll(); stopSelf() }
            })
            isActive = true
        }
        // Registered after the session is assigned, because the listener calls refresh, which
        // writes to the session.
        Engine.addListener(listener)
        // Pauses when audio becomes noisy, such as when headphones are unplugged.
        ContextCompat.registerReceiver(
            this, noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Kept in a field so onDestroy removes the same instance that was added.
     */
    private val listener: () -> Unit = { refresh() }

    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) { Engine.pause() }
    }

    /**
     * A start with no intent or no action, as from start(), only brings the service to the
     * foreground. A_STOP returns early and skips goForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            A_TOGGLE -> Engine.toggle()
            A_NEXT -> Engine.next()
            A_PREV -> Engine.prev()
            A_STOP -> { Engine.stopAll(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }
        }
        goForeground()
        return START_NOT_STICKY
    }

    /**
     * On Q and later the media-playback type is passed. Any exception is swallowed and leaves
     * started false, so the next refresh while playing tries again.
     */
    private fun goForeground() {
        val n = build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceCompat.startForeground(this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(ID, n)
            started = true
        } catch (e: Exception) {}
    }

    /**
     * The session is updated even with no current track, but the notification only when one
     * exists. Speed is 0 while paused, so the reported position does not advance.
     */
    private fun refresh() {
        val t = Engine.current
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, t?.title ?: "Mivolia Player")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, t?.sub ?: "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Engine.lenMs)
                .build()
        )
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_STOP
                )
                .setState(
                    if (Engine.playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    Engine.posMs, if (Engine.playing) Engine.speed else 0f
                )
                .build()
        )
        if (t == null) return
        val n = build()
        // Playing with started true only re-posts the notification. Pausing detaches it, sets
        // started to false and posts it as not ongoing, so it can be dismissed. Its delete intent
        // then sends A_STOP. Playing again calls goForeground.
        if (Engine.playing) {
            if (started) getSystemService(NotificationManager::class.java).notify(ID, n) else goForeground()
        } else {
            // keep notification (dismissible) while paused
            if (started) { stopForeground(STOP_FOREGROUND_DETACH); started = false }
            getSystemService(NotificationManager::class.java).notify(ID, n)
        }
    }

    /**
     * Each action uses its own request code: 1 to 3 for the buttons and 9 for the delete intent.
     */
    private fun pi(a: String, code: Int): PendingIntent = PendingIntent.getService(
        this, code, Intent(this, PlaybackService::class.java).setAction(a),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * The compact-view indices 0, 1 and 2 refer to previous, play/pause and next, in the order
     * they are added. The large icon is set only when Art.peek returns a value.
     */
    private fun build(): android.app.Notification {
        val t = Engine.current
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val b = NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(t?.title ?: "Mivolia Player")
            .setContentText(t?.sub?.takeIf { it.isNotEmpty() } ?: "Mivolia Player")
            .setContentIntent(open)
            .setDeleteIntent(pi(A_STOP, 9))
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(Engine.playing)
            .addAction(android.R.drawable.ic_media_previous, "Previous", pi(A_PREV, 1))
            .addAction(
                if (Engine.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                "Play/Pause", pi(A_TOGGLE, 2)
            )
            .addAction(android.R.drawable.ic_media_next, "Next", pi(A_NEXT, 3))
            .setStyle(
                MediaStyle().setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
        if (t != null) Art.peek(t)?.let { b.setLargeIcon(it) }
        return b.build()
    }

    /**
     * When the task is swiped away, the service stops only if nothing is playing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!Engine.playing) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
    }

    override fun onDestroy() {
        Engine.removeListener(listener)
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
        try { unregisterReceiver(noisy) } catch (e: Exception) {}
        session.isActive = false
        session.release()
        super.onDestroy()
    }

    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        /**
         * Channel id shared by the channel and the builder. ID is shared by startForeground and
         * notify, so each update replaces the same notification.
         */
        const val CH = "mivolia_play"
        const val ID = 7
        const val A_TOGGLE = "mivolia.toggle"
        const val A_NEXT = "mivolia.next"
        const val A_PREV = "mivolia.prev"
        const val A_STOP = "mivolia.stop"
        /**
         * Any failure to start is swallowed.
         */
        fun start(ctx: Context) {
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, PlaybackService::class.java))
            } catch (e: Exception) {}
        }
    }
}
