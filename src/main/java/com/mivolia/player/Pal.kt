package com.mivolia.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Immutable theme palette. */
data class Pal(
    val id: String,
    val name: String,
    val bg: Color,
    val card: Color,
    val card2: Color,
    val ac: Color,
    val ac2: Color,
    val light: Boolean = false,
) {
    /** Primary text colour for this theme. */
    val text: Color get() = if (light) Color(0xFF0F172A) else Color(0xFFF2F2F5)

    /** Secondary / dimmed text. */
    val dim: Color get() = if (light) Color(0xFF5B6678) else Color(0xFF9A9AA8)

    /** Foreground colour placed on top of an accent fill. */
    val onAc: Color get() = if (ac.luminance() > 0.42f) Color(0xFF111111) else Color.White
}
