/*
 * Checks how the library is filled and shown: MediaStore rows from Device, access asked for and
 * granted, files picked with Add files, and a linked folder tree. A rescan after each case shows
 * what is kept. Every test builds the device's rows first, then launches and taps through the
 * screen. The last test calls Art.load directly, with a frame from Robolectric's metadata
 * retriever.
 */
package com.mivolia.player

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract.Document.MIME_TYPE_DIR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers

class LibraryTest : AppTest() {
    private fun titles(list: List<Track>) = list.map { it.title }

    /**
     * scanned is cleared first, so until waits for the new scan and not the one already done.
     */
    private fun rescan() {
        Library.scanned = false
        tap("More")
        tap("Rescan device")
        until { Library.scanned }
    }

    @Test
    fun gridsShowWhatMediaStoreHolds() {
        audio(1, "Alpha", "Ann")
        audio(2, "Beta", "<unknown>")
        video(3, "Clip", "Camera", 65_000)
        grant()
        launch()
        tap("Audio")
        assertTrue(shown("Ann"))
        // MediaStore's "<unknown>" artist becomes an empty subtitle.
        assertEquals("", Library.audio.single { it.title == "Beta" }.sub)
        tap("Video")
        // The bucket name, two spaces, then the 65 s duration as 1:05.
        assertTrue(shown("Camera  1:05"))
    }

    @Test
    fun allowAsksForAccessAndAGrantScans() {
        audio(1, "Alpha", "Ann")
        // No grant, so Device throws on every media query and the tab asks for access.
        launch()
        tap("Audio")
        assertTrue(shown("Allow access to your media"))
        tap("Allow")
        val a = activity
        val req = shadowOf(a).lastRequestedPermission
        grant()
        // Answers as the system would after the grant; the all-zero array is PERMISSION_GRANTED
        // (0) for each permission.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        until { Library.audio.isNotEmpty() }
        assertTrue(shown("Ann"))
    }

    @Test
    fun addedFilesPlayAndStayAfterARescanAndOtherTypesAreRefused() {
        val song = doc("Song.mp3", "audio/mpeg")
        val note = doc("note.txt", "text/plain")
        grant()
        launch()
        tap("More")
        tap("Add files")
        // Both documents come in one ClipData; only the audio one is expected to play, with the
        // text file refused.
        pick(Intent().apply { clipData = ClipData.newRawUri("", song).apply { addItem(ClipData.Item(note)) } })
        until { Engine.current != null }
        assertEquals("Song", Engine.current!!.title)
        rescan()
        assertEquals(listOf("Song"), titles(Library.audio))
    }

    @Test
    fun aLinkedFolderIsIndexedKeptFilteredAndRemoved() {
        audio(1, "Device song", "Ann")
        // The tree: root holds b.mp3, the folder sub and x.txt, and sub holds a.mp3 and v.mp4.
        doc("b.mp3", "audio/mpeg", "root")
        doc("sub", MIME_TYPE_DIR, "root")
        doc("x.txt", "text/plain", "root")
        doc("a.mp3", "audio/mpeg", "sub")
        doc("v.mp4", "video/mp4", "sub")
        grant()
        launch()
        tap("Audio")
        tap("Folder")
        pick(Intent().setData(TREE))
        until { Engine.current != null }
        // The queue holds the media from both levels, video included, but not the text file.
        assertEquals(listOf("a", "b", "v"), titles(Engine.queue))
        rescan()
        assertEquals(listOf("a", "b"), titles(Library.audioView()))
        assertEquals(listOf("v"), titles(Library.videoView()))
        tap("Audio")
        tap("Source: root")
        tap("All")
        // With All chosen, only MediaStore's own track is listed.
        assertEquals(listOf("Device song"), titles(Library.audioView()))
        tap("root")
        tap("More")
        tap("Remove")
        until { Library.folders.isEmpty() }
        // Removing the folder also drops it as the source, and its tracks leave the view.
        assertNull(Library.source)
        assertEquals(listOf("Device song"), titles(Library.audioView()))
    }

    @Test
    fun onAndroid8AVideoWithoutArtGetsItsFrameScaledAsItsCover() {
        // Build.VERSION.SDK_INT is a static final field, set by reflection so Art sees Android 8.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 26)
        val clip = Track(Uri.parse("content://media/external/video/media/9"), "Clip", "", "", 0, true)
        // A 1024×768 frame at time -1 for the clip's uri; the test expects each side halved, to
        // 512×384.
        ShadowMediaMetadataRetriever.addFrame(app, clip.uri, -1, Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888))
        runBlocking { Art.load(app, clip) }
        assertEquals(512 to 384, Art.peek(clip)!!.run { width to height })
    }
}
