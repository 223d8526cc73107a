/*
 * Wraps the grid-building call as a LazyGridScope lambda. The constructor captures every argument,
 * and invoke forwards them to mediaGridContent with the scope last.
 */
package com.mivolia.player

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

/** MediaGrid grid content body. */
internal class MediaGridContent(
    private val tracks: List<Track>, private val pal: Pal,
    private val onAddFiles: () -> Unit, private val onAddFolder: () -> Unit,
    private val key: String, private val folders: List<Track>,
    private val state: MutableState<Boolean>, private val video: Boolean,
    private val needPerm: Boolean, private val onPerm: () -> Unit,
    private val onPlay: (List<Track>, Int) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // This is a positional call. Swapping two arguments of the same type, such as the
        // onAddFiles and onAddFolder callbacks, would still compile.
        mediaGridContent(
            tracks, pal, onAddFiles, onAddFolder, key, folders, state,
            video, needPerm, onPerm, onPlay, scope,
        )
    }
}
