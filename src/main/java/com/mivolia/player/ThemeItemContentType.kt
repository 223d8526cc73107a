package com.mivolia.player

internal class ThemeItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null result means the item has no content type, as ThemeItemNoContentType returns for every item.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
