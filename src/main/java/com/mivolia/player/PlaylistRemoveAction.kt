/*
 * Click handler that removes the captured position from Engine.
 */
package com.mivolia.player

internal class PlaylistRemoveAction(private val index: Int) : () -> Unit {
    override fun invoke() {
        Engine.removeAt(index)
    }
}
