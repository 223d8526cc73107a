package com.mivolia.player

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** The one video surface: over the cover card inline, the whole screen when full, else hidden but attached. */
@Composable
fun VideoHost(show: Boolean, full: Boolean) {
    val r = Engine.cardRect
    val m = with(LocalDensity.current) {
        when {
            full -> Modifier.fillMaxSize().background(Color.Black)
            show && r != null -> Modifier.offset(r.left.toDp(), r.top.toDp()).size(r.width.toDp(), r.height.toDp())
            else -> Modifier.size(0.dp)
        }
    }
    // A new activity takes the shared layout over from the one before it.
    AndroidView({ Engine.layoutFor(it).also { v -> (v.parent as? ViewGroup)?.removeView(v) } }, m)
}

/** Full-screen controls over the video, with the system bars hidden and the screen kept on. */
@Composable
fun FullVideo(onExit: () -> Unit) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    val view = LocalView.current
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    BackHandler(onBack = onExit)
    DisposableEffect(Unit) {
        val act = activity(ctx)
        val ctl = act?.window?.let { WindowCompat.getInsetsController(it, view) }
        ctl?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctl?.hide(WindowInsetsCompat.Type.systemBars())
        // A wide video turns the screen; one entered by turning the device stays free to turn back.
        if (!landscape && Engine.videoAspect > 1f) act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        view.keepScreenOn = true
        FullVideoDisposableEffect(ctl, act, view)
    }
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn("exit", onExit, size = 48.dp, iconSize = 20.dp)
            Text(Engine.current?.title ?: "", color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 12.dp))
        }
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x99000000)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconBtn(if (Engine.playing) "pause" else "play", { Engine.toggle() }, pal.ac, 52.dp, 22.dp)
            Box(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) { SeekBar() }
        }
    }
}
