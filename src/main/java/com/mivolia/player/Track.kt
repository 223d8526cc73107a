/*
 * Describes one audio or video item, keyed by its URI's string form.
 */
package com.mivolia.player

import android.net.Uri

data class Track(
    val uri: Uri,
    val title: String,
    val sub: String,      // artist
    val album: String,
    val durMs: Long,
    val isVideo: Boolean
) {
    val key: String get() = uri.toString()
}
