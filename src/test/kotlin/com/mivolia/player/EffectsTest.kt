/*
 * Drives the effects screen and Engine's sound settings, reading the results back from the stub
 * MediaPlayer, which keeps whatever Engine sets. One test taps presets, speed, karaoke and the
 * sleep timer. Another drags a band on screen and checks that it survives a restart. The last two
 * call Engine directly, with no screen, for the equalizer levels and the volume.
 */
package com.mivolia.player

import android.media.AudioManager
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EffectsTest : AppTest() {
    @Test
    fun theControlsReachThePlayer() {
        grant()
        launch()
        // A track is set first, so the player has a media whose options can be checked.
        Engine.setQueue(listOf(endless()))
        tap("Effects")
        tap("Rock")
        assertEquals(Presets.all["Rock"]!!.toList(), Engine.bands.toList())
        assertEquals(5f, player.equalizer.getAmp(0))
        tap("1.5x")
        assertEquals(1.5f, player.rate)
        tap("Karaoke")
        assertTrue(":audio-filter=karaoke" in player.media.options)
        tap("15 min")
        idle(1000)
        // 1 s of the 15 minutes has run, so 899,000 to 900,000 ms may be left, depending on when
        // the timer ticks.
        assertTrue(Engine.sleepLeftMs in 899_000..900_000)
    }

    @Test
    fun movingABandMakesThePresetCustomAndIsKeptOnTheNextStart() {
        grant()
        launch()
        tap("Effects")
        // A finger on the lowest part of the 60 Hz band, just above its label.
        val label = onScreen(activity.window.decorView).single { texts(it) == listOf("60") }.boundsInRoot
        val view = composeRoots(activity.window.decorView).single().view
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, label.center.x, label.top - 10f, 0))
        }
        settle()
        assertEquals("Custom", Engine.preset)
        assertTrue(Engine.bands[0] <= -10f)
        // restart reloads Prefs and Engine with no screen, so the preset and bands must come from
        // what was saved.
        restart()
        assertEquals("Custom", Engine.preset)
        assertTrue(Engine.bands[0] <= -10f)
    }

    @Test
    fun bassAndTrebleAddToTheEdgeBandsAndEveryBandIsClamped() {
        engine()
        Engine.setQueue(listOf(endless()))
        Engine.choosePreset("Super Bass")
        Engine.bass = 12f
        Engine.treble = 10f
        Engine.applyEq()
        listOf(20f, 17.4f, 11.8f, 4f, 1f, 0f, -1f, 3f, 7f, 10f).forEachIndexed { i, dB -> assertEquals(dB, player.equalizer.getAmp(i), 0.01f) }
    }

    @Test
    fun boostDuckingAndTheSleepFadeMultiplyIntoTheVolumeUntilTheTimerPauses() {
        engine()
        Engine.setQueue(listOf(endless()))
        Engine.boost = 150f
        Engine.applyVolume()
        assertEquals(150, player.volume)
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Ducking leaves 30% of the volume: 150 × 0.3 = 45, as 100 gives 30 in ServiceTest.
        assertEquals(45, player.volume)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        Engine.setSleep(15)
        // Stops 4 s short of the 15 minutes, so 150 × 0.4 = 60 and 150 × 0.45 = 67.5 bound the
        // volume.
        idle(15 * 60_000L - 4_000)
        assertTrue(player.volume in 60..67)   // 4 to 4.5 s left of the 10 s fade
        // Past the end the timer has paused the player, and the volume is back to the full 150.
        idle(5_000)
        assertFalse(player.isPlaying)
        assertEquals(150, player.volume)
    }
}
