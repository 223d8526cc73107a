package com.mivolia.player

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, doing the host's part and no more: creates MainActivity, with a
 * media file or uri from the command line delivered as "open with" does (ACTION_VIEW); grants the
 * media permissions as a user who taps Allow; creates and starts the service that the app asks for;
 * runs the main looper for a few seconds; then prints the texts on screen and the notification and
 * saves a screenshot of the window as target/screenshot.png.
 */
fun main(args: Array<String>) {
    System.setProperty("media", args.firstOrNull().orEmpty())
    val result = JUnitCore.runClasses(Launch::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val media = System.getProperty("media").orEmpty()
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        if (media.isNotEmpty()) {
            Robolectric.setupContentProvider(Host::class.java, "host")
            intent.setAction(Intent.ACTION_VIEW).data =
                if ("://" in media) Uri.parse(media) else Uri.parse("content://host" + File(media).absolutePath)
        }
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        shadowOf(act).lastRequestedPermission?.let { req ->
            shadowOf(app).grantPermissions(*req.requestedPermissions)
            act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        }
        var service: ServiceController<PlaybackService>? = null
        repeat(30) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)   // lets the library scan finish off the main thread
            shadowOf(app).nextStartedService?.let { i ->
                service = service?.withIntent(i)?.startCommand(0, 0)
                    ?: Robolectric.buildService(PlaybackService::class.java, i).create().startCommand(0, 0)
            }
        }
        val v = act.window.decorView
        val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(shot))   // drawing also measures and lays out what changed
        File("target/screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: target/screenshot.png")
        println("== Screen")
        onScreen(act.window.decorView).map { texts(it) }.filter { it.isNotEmpty() }.forEach { println(it.joinToString(" · ")) }
        println("== Notification")
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }
}

/** The Compose roots among a window's views. */
fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
    is ViewRootForTest -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
    else -> emptyList()
}

/** What is on screen as accessibility reads it: each control with the texts merged into it, and the other texts. */
fun onScreen(v: View): List<SemanticsNode> = composeRoots(v).flatMap { all(it.semanticsOwner.rootSemanticsNode) }

private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
