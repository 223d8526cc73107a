/*
 * Turns one vertical press-and-drag gesture into values snapped from 12 to -12, reporting the
 * press point, each drag move, and then completion.
 */
package com.mivolia.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

internal suspend fun AwaitPointerEventScope.vBandDrag(
    onDone: () -> Unit,
    onChange: (Float) -> Unit
) {
    val down = awaitFirstDown()
    updateVBand(onChange, down)
    drag(down.id) { change ->
        updateVBand(onChange, change)
        change.consume()
    }
    // Runs once the drag ends, whether the pointer lifts or the drag is cancelled.
    onDone()
}

// Maps the vertical pointer position to a whole value from 12 (top) to -12 (bottom).
private fun AwaitPointerEventScope.updateVBand(
    onChange: (Float) -> Unit,
    change: PointerInputChange
) {
    val y = change.position.y.coerceIn(0f, size.height.toFloat())
    // Height 200 and y 50 give (1 - 0.25) * 24 - 12 = 6.
    val v = Math.round((1f - y / size.height) * 24f - 12f).toFloat()
    onChange(v)
}
