package com.mivolia.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** FullVideo cleanup: shows the system bars again, frees the orientation and lets the screen turn off. */
internal class FullVideoDisposableEffect(
    private val ctl: WindowInsetsControllerCompat?,
    private val act: Activity?, private val view: View,
) : DisposableEffectResult {
    /**
     * A null controller or activity skips only its own step, while keepScreenOn is always cleared.
     */
    override fun dispose() {
        ctl?.show(WindowInsetsCompat.Type.systemBars())
        // UNSPECIFIED lets the system pick the orientation again.
        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        view.keepScreenOn = false
    }
}
