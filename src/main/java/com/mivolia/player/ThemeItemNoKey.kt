package com.mivolia.player

// Default content type for theme grid items: none.
internal object ThemeItemNoKey : (Any) -> Any? { override fun invoke(p1: Any) = null }
