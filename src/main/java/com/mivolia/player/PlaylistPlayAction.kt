/*
 * Click handler that asks Engine to play the captured position.
 */
package com.mivolia.player

internal class PlaylistPlayAction(private val index: Int) : () -> Unit {
    override fun invoke() {
        Engine.playIndex(index, false)
    }
}
