package com.mivolia.player

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** On-device media library backed by MediaStore (audio, video) + picked files/folders. */
object Library {
    val audio = mutableStateListOf<Track>()   // all device music
    val video = mutableStateListOf<Track>()
    var loading by mutableStateOf(false)
    var scanned by mutableStateOf(false)

    /**
     * Linked folders: pick a document tree and its audio/video files are indexed and
     * re-read on each scan. folderTracks maps a folder key to the tracks found in it.
     */
    data class Folder(val uri: Uri, val name: String) { val key: String get() = uri.toString() }
    val folders = mutableStateListOf<Folder>()
    val folderTracks = mutableStateMapOf<String, List<Track>>()

    /** null = All, otherwise a folder key (its tree URI) to filter to. */
    var source by mutableStateOf<String?>(null)

    /** Music to show: device music, or only a chosen folder's files if that filter is set. */
    fun audioView(): List<Track> {
        val fld = source?.let { folderTracks[it] }
        // A key with no indexed tracks falls back to all device music rather than an empty list.
        if (fld != null) return fld.filter { !it.isVideo }
        return audio.toList()
    }
    fun videoView(): List<Track> {
        val fld = source?.let { folderTracks[it] }
        if (fld != null) return fld.filter { it.isVideo }
        return video.toList()
    }
    /** Display name of the active folder filter, for the Music header. */
    fun folderName(): String? = folders.firstOrNull { it.key == source }?.name

    private fun nameOf(tree: Uri): String {
        val id = try { DocumentsContract.getTreeDocumentId(tree) } catch (e: Exception) { "" }
        // Example: "X:Music/Rock" gives "Rock". A blank id, including a failed parse above, gives
        // "Storage".
        return id.substringAfterLast(':').substringAfterLast('/').ifBlank { "Storage" }
    }

    internal fun saveFolders() {
        val arr = JSONArray(); folders.forEach { arr.put(it.key) }
        Prefs.putStr("folders", arr.toString())
        // A null filter is stored as "", which scan reads back as no filter.
        Prefs.putStr("source", source ?: "")
    }

    private fun loadFolders(): List<Folder> = try {
        // Malformed JSON yields no folders instead of failing the scan.
        val list = JSONArray(Prefs.str("folders", "[]"))
        (0 until list.length()).map { val u = Uri.parse(list.getString(it)); Folder(u, nameOf(u)) }
    } catch (e: Exception) { emptyList() }

    /** Recursively index audio/video files inside a linked folder (depth-limited; background). */
    private fun readFolder(ctx: Context, f: Folder): List<Track> {
        val out = ArrayList<Track>()
        try {
            // On failure, tracks collected before the exception are kept.
            walk(ctx.contentResolver, f.uri, DocumentsContract.getTreeDocumentId(f.uri), out, 0, f.name)
        } catch (e: Exception) {}
        // Sorted case-insensitively because tree order is provider-defined.
        if (out.size > 1) out.sortBy { it.title.lowercase() }
        return out
    }

    suspend fun removeFolder(ctx: Context, key: String) {
        folders.firstOrNull { it.key == key }?.let { f ->
            try {
                // The folder is removed even if releasing the permission fails.
                ctx.contentResolver.releasePersistableUriPermission(f.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {}
            folders.remove(f)
        }
        // Runs even when the key isn't linked, and clears the filter if it pointed here.
        folderTracks.remove(key)
        if (source == key) source = null
        saveFolders()
    }

    // --- "Extras": persisted list of individually picked files ---
    private fun extras(): List<Track> = try {
        val a = JSONArray(Prefs.str("extras", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it)
            // A missing "u" or "t" throws, and the catch below then drops every Extra, not just
            // the bad entry.
            Track(Uri.parse(o.getString("u")), o.getString("t"), o.optString("s"), "",
                  o.optLong("d"), o.optBoolean("v")) }
    } catch (e: Exception) { emptyList() }
    private fun saveExtras(list: List<Track>) {
        val a = JSONArray(); list.forEach { a.put(JSONObject().put("u", it.uri.toString()).put("t", it.title)
            .put("s", it.sub).put("d", it.durMs).put("v", it.isVideo)) }
        Prefs.putStr("extras", a.toString())
    }

    /** Rebuild from MediaStore, then re-add persisted Extras (backed by our own storage). */
    suspend fun scan(ctx: Context) {
        loading = true
        val result = withContext(Dispatchers.IO) {
            val cr = ctx.contentResolver
            val a = ArrayList<Track>(); val v = ArrayList<Track>()
            try {
                // Ringtones, notifications, alarms and zero-length entries are excluded.
                cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION),
                    "is_ringtone=0 AND is_notification=0 AND is_alarm=0 AND duration>0", null,
                    MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC")?.use { c ->
                    while (c.moveToNext()) {
                        // MediaStore's "<unknown>" artist placeholder is shown as blank.
                        val artist = c.getString(2) ?: ""
                        a.add(Track(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)),
                            c.getString(1) ?: "Unknown", if (artist == "<unknown>") "" else artist,
                            c.getString(3) ?: "", c.getLong(4), false))
                    }
                }
            } catch (e: Exception) {}
            // Each query fails independently, so a failed audio query still lets videos and Extras
            // load.
            try {
                cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DURATION),
                    null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")?.use { c ->
                    while (c.moveToNext()) {
                        v.add(Track(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0)),
                            c.getString(1) ?: "Video", c.getString(2) ?: "", "", c.getLong(3), true))
                    }
                }
            } catch (e: Exception) {}
            // One-time reset of the Extras library.
            if (Prefs.str("extras_v2", "") != "1") { Prefs.putStr("extras", "[]"); Prefs.putStr("extras_v2", "1") }
            // Extras are user-added → always visible (in their Music/Videos sections).
            extras().forEach { if (it.isVideo) v.add(it) else a.add(it) }
            // Re-index linked folders in the same background pass.
            val keys = loadFolders()
            val fmap = keys.associate { it.key to readFolder(ctx, it) }
            Triple(a, v, keys to fmap)
        }
        // Back on the caller's context: write folder state only here (readFolder above ran off-main).
        folders.clear(); folders.addAll(result.third.first)
        folderTracks.clear(); folderTracks.putAll(result.third.second)
        // Restore the saved folder filter (drop it if that folder was removed).
        source = Prefs.str("source", "").takeIf { it.isNotEmpty() && folders.any { f -> f.key == it } }
        audio.clear(); audio.addAll(result.first); video.clear(); video.addAll(result.second)
        loading = false; scanned = true
    }

    /** SAF picks → persist permission, inspect, merge in, and add to the extras library. */
    suspend fun addFiles(ctx: Context, uris: List<Uri>) {
        val fresh = withContext(Dispatchers.IO) {
            buildList { uris.forEach { u ->
                try { ctx.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (e: Exception) {}
                describe(ctx.contentResolver, u)?.let { add(it) }
            }}
        }
        merge(ctx, fresh)
    }

    /** Link a folder → index audio/video under it & sync on scan. */
    suspend fun addFolder(ctx: Context, tree: Uri) {
        val f = Folder(tree, nameOf(tree))
        val list = withContext(Dispatchers.IO) {
            try { ctx.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (e: Exception) {}
            readFolder(ctx, f)
        }
        // Re-adding a linked folder refreshes its tracks without adding a second entry.
        if (folders.none { it.key == f.key }) folders.add(f)
        folderTracks[f.key] = list
        source = f.key              // show only the newly added folder
        saveFolders()
    }

    /** Recursive read-only walk of a document tree; limited by depth and track count. */
    private fun walk(cr: ContentResolver, tree: Uri, docId: String, out: MutableList<Track>, depth: Int, folder: String) {
        // Both limits are checked only on entering a directory, so depths 0 to 6 are read, and one
        // directory can push the count past 5000 before the next check stops the walk.
        if (depth > 6 || out.size > 5000) return
        val kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        cr.query(kids, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE),
            null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val did = c.getString(0); val name = c.getString(1) ?: ""; val mime = c.getString(2) ?: ""
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) walk(cr, tree, did, out, depth + 1, folder)
                else if (mime.startsWith("audio/") || mime.startsWith("video/")) {
                    val u = DocumentsContract.buildDocumentUriUsingTree(tree, did)
                    // The title drops the last extension ("a.b.mp3" gives "a.b"). Duration is
                    // unknown (0) for folder files.
                    out.add(Track(u, name.substringBeforeLast('.'), folder, "", 0, mime.startsWith("video/")))
                }
            }
        }
    }

    /** Build a Track for an extras file (title from the picked file's own document name). */
    fun describe(cr: ContentResolver, u: Uri): Track? {
        val mime = cr.getType(u) ?: ""
        // Used when the provider gives no display name.
        var name = u.lastPathSegment ?: "Media"
        try { cr.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0)?.let { n -> name = n } } } catch (e: Exception) {}
        val isVideo = mime.startsWith("video/")
        // An empty MIME type is let through as audio. Only a known non-media type is rejected.
        if (!isVideo && !mime.startsWith("audio/") && mime.isNotEmpty()) return null
        return Track(u, name.substringBeforeLast('.'), "", "", 0, isVideo)
    }

    /** Drop duplicates by key, add to lists and persist. */
    private fun merge(ctx: Context, fresh: List<Track>) {
        val currentExtras = extras()
        val seen = currentExtras.map { it.key }.toSet()
        // Duplicates are checked only against stored Extras. Keys already in the MediaStore lists
        // are still saved here.
        saveExtras(currentExtras + fresh.filter { it.key !in seen })
        // The in-memory lists skip any key already present, including MediaStore entries, so a
        // file never shows twice.
        fresh.forEach { t -> val list = if (t.isVideo) video else audio; if (list.none { it.key == t.key }) list.add(t) }
    }
}
