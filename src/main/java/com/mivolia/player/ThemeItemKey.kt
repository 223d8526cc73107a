/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.mivolia.player

internal class ThemeItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
