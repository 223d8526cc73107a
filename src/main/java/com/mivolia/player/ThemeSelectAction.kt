/*
 * Binds onPick to p.id so callers can trigger it without arguments.
 */
package com.mivolia.player

internal class ThemeSelectAction(private val onPick: (String) -> Unit, private val p: Pal) : () -> Unit {
    override fun invoke() = onPick(p.id)
}
