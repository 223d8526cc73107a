/*
 * Checks PlaybackService against Engine. Playing asks the system to start the service, and
 * service() builds and starts it from that same intent. The service is then expected to go
 * foreground with a notification for the track. Its notification actions, its media session's
 * callback and the noisy-audio broadcast each drive Engine, and audio focus changes drive the stub
 * player's volume and playback.
 */
package com.mivolia.player

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.MediaSessionCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServiceTest : AppTest() {
    /** The service that playing asked the system to start, as the system starts it. */
    private fun service(): PlaybackService {
        // nextStartedService is the intent Engine gave startService; idle(100) runs what
        // onStartCommand posted.
        val s = Robolectric.buildService(PlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        idle(100)
        return s
    }

    @Test
    fun playingBringsTheServiceForwardWithANotificationForTheTrack() {
        engine()
        Engine.setQueue(listOf(track("Song", wav(60_000))))
        val n = shadowOf(service()).lastForegroundNotification
        assertEquals("Song", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Artist", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun theNotificationTheSessionAndNoisyAudioDriveTheEngine() {
        engine()
        Engine.setQueue(listOf("a", "b", "c").map { track(it, wav(60_000)) })
        val s = service()
        val n = shadowOf(s).lastForegroundNotification
        // The third action's saved intent, delivered as a second start, should skip to the next
        // track: index 0 to 1.
        s.onStartCommand(shadowOf(n.actions[2].actionIntent).savedIntent, 0, 2)
        assertEquals(1, Engine.index)
        // Robolectric has no session service to carry a controller's commands, so they go to the session's callback.
        val session = PlaybackService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(s)
        // mImpl is a private field of MediaSessionCompat; its implementation's getCallback returns
        // the callback set on the session.
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
        val controls = impl.javaClass.getMethod("getCallback").apply { isAccessible = true }.invoke(impl) as MediaSessionCompat.Callback
        controls.onSkipToNext()
        idle(100)
        assertEquals(2, Engine.index)
        // A seek to 30 s of the 60 s track.
        controls.onSeekTo(30_000)
        idle(100)
        assertTrue(player.time >= 30_000)
        controls.onPause()
        idle(100)
        assertFalse(Engine.playing)
        controls.onPlay()
        idle(100)
        assertTrue(Engine.playing)
        // The broadcast the system sends when output is about to move to the speaker, such as on
        // unplugging headphones; Engine must pause on it.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idle(100)
        assertFalse(Engine.playing)
    }

    @Test
    fun audioFocusPausesDucksAndResumes() {
        engine()
        Engine.setQueue(listOf(endless()))
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Ducking drops the volume from 100 to 30.
        assertEquals(30, player.volume)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(100, player.volume)
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player.isPlaying)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(player.isPlaying)
        focus(AudioManager.AUDIOFOCUS_LOSS)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        // After a lasting loss, regained focus does not resume playback, unlike the transient loss
        // just before.
        assertFalse(player.isPlaying)
    }
}
