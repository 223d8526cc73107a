/*
 * Checks what Engine plays and when, on the stub player whose clock runs on Android's. Tracks made
 * by wav end on their own after their length, while endless ones never do. idle moves that clock,
 * so each test sets a queue, advances time and reads index, playing and the player's time. One
 * test starts from a grid tap and one from an ACTION_VIEW intent.
 */
package com.mivolia.player

import android.content.Intent
import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : AppTest() {
    @Test
    fun aTapInAGridPlaysThatListFromThereAndTheMiniPlayerOpensNowPlaying() {
        audio(1, "Alpha", "Ann", wav(5000))
        audio(2, "Beta", "Bob", wav(5000))
        grant()
        launch()
        tap("Audio")
        // A tap queues the whole grid and starts at the tapped entry.
        tap("Beta")
        assertEquals(listOf("Alpha", "Beta"), Engine.queue.map { it.title })
        assertEquals(1, Engine.index)
        assertTrue(player.isPlaying)
        tap("Video")
        // On the Video tab the only control showing "Bob" is the mini player for Beta, since tap
        // demands exactly one.
        tap("Bob")
        assertTrue(shown("Shuffle"))
    }

    @Test
    fun nextAndPreviousWrapAndPreviousRestartsAfterThreeSeconds() {
        engine()
        Engine.setQueue((1..3).map { track("t$it", wav(10_000)) }, 2)
        // From the last of three entries, next wraps to 0, and prev within 3 s wraps back to 2.
        Engine.next()
        assertEquals(0, Engine.index)
        Engine.prev()
        assertEquals(2, Engine.index)
        idle(4000)
        // 4 s in, prev restarts the same track instead of moving back.
        Engine.prev()
        assertEquals(2, Engine.index)
        assertTrue(player.time < 1000)
    }

    @Test
    fun theEndOfATrackFollowsRepeat() {
        engine()
        Engine.setQueue(listOf(track("a", wav(1000)), track("b", wav(1000))), 1)
        Engine.repeat = 2
        // Each track lasts 1 s; b ends at 1000 ms and with repeat 2 plays again, so at 1500 it is
        // still entry 1 and playing.
        idle(1500)
        assertEquals(1, Engine.index)
        assertTrue(player.isPlaying)
        Engine.repeat = 1
        // b ends again at 2000 ms and with repeat 1 the queue wraps to a; at 2700 a has 300 ms
        // left.
        idle(1200)
        assertEquals(0, Engine.index)
        Engine.repeat = 0
        Engine.playIndex(1)
        // With repeat 0, b ending as the last entry stops playback and stays current.
        idle(1500)
        assertEquals(1, Engine.index)
        assertFalse(Engine.playing)
    }

    @Test
    fun removingAnEarlierOrTheCurrentEntryKeepsTheRightTrackCurrent() {
        engine()
        Engine.setQueue(listOf("a", "b", "c").map { track(it, wav(5000)) }, 1)
        // Removing the entry before the current one shifts b to index 0 and keeps it current;
        // removing b then makes c current, still playing.
        Engine.removeAt(0)
        assertEquals("b", Engine.current?.title)
        Engine.removeAt(0)
        assertEquals("c", Engine.current?.title)
        assertTrue(player.isPlaying)
    }

    @Test
    fun onlyTracksOverTenMinutesResumeWhereTheyWereLeft() {
        engine()
        // 20 and 5 minutes long, on either side of the ten-minute line; both are endless, so time
        // simply runs.
        Engine.setQueue(listOf(endless("long", 1_200_000), endless("short", 300_000)))
        idle(8000)
        Engine.next()
        idle(8000)
        Engine.playIndex(0)
        // The long track comes back at least 8 s in, and the short one starts over at 0.
        assertTrue(player.time >= 8000)
        Engine.playIndex(1)
        assertEquals(0, player.time)
    }

    @Test
    fun openWithPlaysTheItemAndAVideoGoesFullScreenAndBack() {
        val clip = doc("clip.mp4", "video/mp4")
        grant()
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(clip))
        until { Engine.current != null }
        assertEquals("clip", Engine.current!!.title)
        // A video opened this way is expected to start full screen in landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        tap("Exit")
        assertFalse(shown("Exit"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        tap("Full screen")
        assertTrue(shown("Exit"))
    }
}
