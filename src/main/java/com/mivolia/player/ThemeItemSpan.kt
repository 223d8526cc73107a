package com.mivolia.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span computed for the item at that index.
internal class ThemeItemSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * with(scope) lets span read scope members such as maxLineSpan. i must be a valid index into
     * items, or the lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = with(scope) { span(items[i]) }
}
