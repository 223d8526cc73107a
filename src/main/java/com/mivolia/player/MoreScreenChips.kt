/*
 * Renders three chips in a fixed order, each wired to one of the constructor callbacks.
 */
package com.mivolia.player

import androidx.compose.runtime.Composable

internal class MoreScreenChips(
    private val onAddFiles: () -> Unit,
    private val onAddFolder: () -> Unit,
    private val onRescan: () -> Unit,
) {
    @Composable operator fun invoke() {
        Chip("Add files", false, onAddFiles)
        Chip("Add folder", false, onAddFolder)
        // Only this chip passes true to Chip.
        Chip("Rescan device", true, onRescan)
    }
}
