/*
 * Gives each Robolectric test the app as a new process would see it, on a fake device. Device is a
 * content provider registered under the media, docs and host authorities, and it answers query,
 * getType and openFile from one shared list of rows that audio, video and doc fill. fresh uses
 * reflection to null or reset the private static state of Prefs and Engine and empties Library, so
 * what those singletons hold does not carry over. close destroys any activity and waits for its
 * Recomposer to shut down. Tests start the app with launch or engine, drive it with tap and shown,
 * and wait with until, which advances Android's clock.
 */
package com.mivolia.player

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.findViewTreeCompositionContext
import androidx.compose.ui.semantics.SemanticsActions
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.videolan.libvlc.MediaPlayer

/** The device's side: MediaStore's rows, document trees and picked documents, and the files behind them. */
class Device : Host() {
    /** A row: its uri, the columns it answers, the document it sits in, and its file. */
    class Row(val uri: Uri, val cols: Map<String, Any?>, val parent: String? = null, val file: File? = null)

    /**
     * One list serves all three provider instances that fresh registers, so a row is found
     * whichever authority is asked; fresh clears it before each test.
     */
    companion object { val rows = mutableListOf<Row>() }

    private fun find(uri: Uri) = rows.firstOrNull { it.uri == uri }

    /**
     * The type comes from the row's mime_type column; with no row, or no such column, Host
     * answers.
     */
    override fun getType(uri: Uri) = find(uri)?.cols?.get("mime_type") as String? ?: super.getType(uri)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // MediaStore answers only once media access is granted.
        if (uri.authority == "media" && context!!.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != 0) throw SecurityException()
        val parent = if (uri.path!!.endsWith("/children")) DocumentsContract.getDocumentId(uri) else null
        // Any other uri matches its own row and every row beneath it, so the audio collection uri
        // returns each row that audio added, whose uri is that uri plus "/id".
        val hits = rows.filter { if (parent != null) it.parent == parent else it.uri == uri || it.uri.toString().startsWith("$uri/") }
        // Each hit becomes one cursor row with the projection's columns in order, and a column the
        // row lacks reads as null; a null projection fails as soon as there is a hit.
        return MatrixCursor(projection).apply { hits.forEach { r -> addRow(projection!!.map { r.cols[it] }) } }
    }

    /**
     * The row's file opens read-only whatever mode is asked; rows without a file, and unknown
     * uris, go to Host.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        find(uri)?.file?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) } ?: super.openFile(uri, mode)
}

/** Each test starts as a new process would, on a device that [Device] plays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")   // tall enough to lay out every screen whole
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var screen: ActivityController<MainActivity>
    val activity: MainActivity get() = screen.get()
    /**
     * Reads Engine's private static mp by reflection; before Engine has created a player the value
     * is null and this cast throws.
     */
    val player get() = field(Engine, "mp") as MediaPlayer

    /**
     * get(null) reads a static field, so o must be an object such as Engine whose property is
     * stored statically; a wrong name throws NoSuchFieldException.
     */
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(null)
    private fun reset(o: Any, value: Any?, vararg names: String) =
        names.forEach { o.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(null, value) }

    @Before
    fun fresh() {
        reset(Prefs, null, "sp", "pos")
        reset(Engine, null, "app", "mp", "vlc", "shared", "layout", "eq", "pfd", "focusReq")
        reset(Engine, 0L, "sleepEnd")
        reset(Engine, 1f, "duck", "fade")
        (field(Engine, "listeners") as MutableList<*>).clear()
        Engine.queue.clear(); Engine.index = -1; Engine.playing = false; Engine.sleepLeftMs = 0
        Library.audio.clear(); Library.video.clear(); Library.folders.clear(); Library.folderTracks.clear()
        Library.source = null; Library.scanned = false; Library.loading = false
        Device.rows.clear()
        listOf("media", "docs", "host").forEach { Robolectric.setupContentProvider(Device::class.java, it) }
    }

    @After
    fun close() {
        if (::screen.isInitialized) {
            // The app's coroutines end with its window's Recomposer, which shuts down once the last has resumed.
            val work = composeRoots(activity.window.decorView).single().view.findViewTreeCompositionContext() as Recomposer
            screen.pause().stop().destroy()
            // Waits at most 5 s for the coroutines to end, so none of them runs on into the next
            // test.
            until { work.currentState.value == Recomposer.State.ShutDown }
        }
        // Lets Compose's main dispatcher finish what it has posted before Robolectric drops the queue.
        idle(100)
    }

    /** Engine as MainActivity starts it, for the tests that need no screen. */
    fun engine() = Engine.init(app)

    /** Engine and Prefs load again, as on the next start. */
    fun restart() {
        reset(Prefs, null, "sp", "pos")
        // Only these three fields are cleared; the rest of Engine, its player and queue included,
        // stays as it was.
        reset(Engine, null, "app")
        engine()
    }

    /** What the system's audio focus tells the player. */
    fun focus(change: Int) {
        // Calls the listener of the last focus request made, as the system would; with no request
        // made yet this fails.
        shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener.onAudioFocusChange(change)
        // idle(0) runs what the change posted without moving the clock.
        idle(0)
    }

    /** A picker's answer to the activity that started it. */
    fun pick(data: Intent) = shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }

    /**
     * With both media permissions granted, Device stops throwing SecurityException for media uris.
     */
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        // setup() takes the activity through create, start and resume; then the scan started by
        // the launch must finish, or until times out.
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        until { Library.scanned && !Library.loading }
    }

    /** Runs the app (its main looper, clock and work off the main thread) until [cond] holds. */
    fun until(cond: () -> Boolean) {
        // The 5 s limit is real time, not Android's clock.
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round moves Android's clock 48 ms (three 16 ms frames), and the 1 ms sleep
            // gives other threads time to run.
            settle()
            Thread.sleep(1)
        }
        settle()
    }

    /** Lets the screen catch up: frames run, and Compose measures and lays out, as drawing would make it. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle() = repeat(3) {
        idle(16)
        // Layout happens only while an activity lives; before launch or after destroy there is no
        // composition to measure.
        if (::screen.isInitialized && !activity.isDestroyed) composeRoots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
    }

    /** Advances Android's clock, running what falls due. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun shown(text: String): Boolean {
        settle()
        // text must equal one whole entry of a node's texts, not part of one.
        return onScreen(activity.window.decorView).any { text in texts(it) }
    }

    /** Taps the one control that shows [text] alone, or else the one that shows it among others. */
    fun tap(text: String) {
        settle()
        val controls = onScreen(activity.window.decorView).filter { SemanticsActions.OnClick in it.config }
        // An exact single-text match wins, so "Audio" picks the tab that shows only Audio over a
        // control that shows it with other words; failing that, any control listing it counts.
        val hits = controls.filter { texts(it) == listOf(text) }.ifEmpty { controls.filter { text in texts(it) } }
        check(hits.size == 1) { "${hits.size} controls show $text" }
        hits[0].config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /**
     * A MediaStore audio row, always 60 s long and audio/wav; its uri is the audio collection uri
     * plus "/id", so a query of the collection finds it.
     */
    fun audio(id: Long, title: String, artist: String, file: File? = null) = Device.rows.add(Device.Row(
        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
        mapOf("_id" to id, "title" to title, "artist" to artist, "album" to "", "duration" to 60_000L, "mime_type" to "audio/wav"), file = file))

    fun video(id: Long, title: String, bucket: String, durMs: Long) = Device.rows.add(Device.Row(
        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
        mapOf("_id" to id, "title" to title, "bucket_display_name" to bucket, "duration" to durMs, "mime_type" to "video/mp4")))

    /** A picked document, or one in the tree "root" when [parent] is given. */
    fun doc(id: String, mime: String, parent: String? = null): Uri {
        // A picked document gets a plain docs document uri, while a tree document gets one under
        // TREE and is found only through its parent's children query.
        val uri = if (parent == null) Uri.parse("content://docs/document/$id")
                  else DocumentsContract.buildDocumentUriUsingTree(TREE, id)
        Device.rows.add(Device.Row(uri, mapOf("document_id" to id, "_display_name" to id, "mime_type" to mime), parent))
        return uri
    }

    /** A silent WAV file of that length, whose length the player can read. */
    fun wav(ms: Long): File = File.createTempFile("track", ".wav").also {
        it.deleteOnExit()
        // 8000 one-byte mono frames a second gives ms × 8 frames: 5000 ms is 40,000 zero bytes,
        // which the Media stub reads back as 5000 ms.
        val frames = ms * 8
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(frames.toInt())), AudioFormat(8000f, 8, 1, true, false), frames),
            AudioFileFormat.Type.WAVE, it)
    }

    fun track(title: String, file: File) = Track(Uri.fromFile(file), title, "Artist", "", 0, false)

    /** A track whose length the player can't read, so it never ends. */
    fun endless(title: String = "endless", durMs: Long = 0) = Track(Uri.parse("file:///music/$title.mp3"), title, "", "", durMs, false)

    companion object { val TREE: Uri = DocumentsContract.buildTreeDocumentUri("docs", "root") }
}
