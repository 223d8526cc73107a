package com.mivolia.player

/** Maps a playlist position to the key of the item at that position. */
internal class PlaylistItemKey(
    private val key: (index: Int, item: Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must lie within items. The key function receives both the position and the item.
        return key(index, items[index])
    }
}
