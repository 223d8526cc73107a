/*
 * Checks the first screen and the theme choice, each through a full launch. A theme is chosen by
 * tapping; then close and launch start a new activity that must read the saved choice, and the
 * status bar's light appearance shows which theme applied.
 */
package com.mivolia.player

import android.Manifest
import androidx.core.view.WindowCompat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    private fun lightBars() = activity.window.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }

    @Test
    fun opensOnNowPlayingWithTheDockAndAsksForMedia() {
        launch()
        assertTrue(shown("Nothing playing"))
        listOf("Now", "Audio", "Video", "Playlist", "Effects", "Themes", "More").forEach {
            assertTrue(shown(it))
        }
        assertTrue(Manifest.permission.READ_MEDIA_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun aChosenThemeIsAppliedOnTheNextStartAndAnUnknownOneFallsBack() {
        launch()
        tap("Themes")
        tap("Ice Light")
        close()
        launch()
        assertTrue(lightBars())
        // A saved name that matches no theme, so the next start must fall back to one without
        // light bars.
        Prefs.putStr("theme", "gone")
        close()
        launch()
        assertFalse(lightBars())
    }
}
