package com.mivolia.player

// Default content type for theme grid items: none.
internal object ThemeItemNoContentType : (Any) -> Any? { override fun invoke(item: Any) = null }
