package com.mivolia.player

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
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

/** All available themes. */
val Pals = listOf(
    Pal("midnight", "Midnight Black", c("#0B0B0F"), c("#121218"), c("#1A1A22"), c("#FF6A00"), c("#FFB25A")),
    Pal("amoled", "AMOLED Pure", c("#000000"), c("#070707"), c("#111111"), c("#00E5FF"), c("#7CF4FF")),
    Pal("neon", "Neon Purple", c("#0D0618"), c("#140A24"), c("#1E1033"), c("#A855F7"), c("#D8B4FE")),
    Pal("ocean", "Ocean Blue", c("#06121F"), c("#0A1B2D"), c("#10263D"), c("#38BDF8"), c("#93DCFC")),
    Pal("crimson", "Crimson Red", c("#120606"), c("#1B0A0A"), c("#261010"), c("#EF4444"), c("#FCA5A5")),
    Pal("emerald", "Emerald", c("#05140E"), c("#0A1E16"), c("#102A20"), c("#10B981"), c("#6EE7B7")),
    Pal("sunset", "Sunset", c("#140A04"), c("#1E1008"), c("#2A170C"), c("#FB923C"), c("#FDBA74")),
    Pal("gold", "Gold Luxe", c("#0E0C06"), c("#17140A"), c("#221D0F"), c("#EAB308"), c("#FDE68A")),
    Pal("cyber", "Cyber Pink", c("#12040E"), c("#1C0816"), c("#280C20"), c("#EC4899"), c("#F9A8D4")),
    Pal("ice", "Ice Light", c("#EEF2F7"), c("#FFFFFF"), c("#E3E9F1"), c("#2563EB"), c("#60A5FA"), light = true),
)

/** Composition local providing the active theme. */
val LocalPal: ProvidableCompositionLocal<Pal> = staticCompositionLocalOf { Pals[0] }

/** Parses a "#RRGGBB" hex string into a Compose colour. */
private fun c(h: String): Color = Color(android.graphics.Color.parseColor(h))
