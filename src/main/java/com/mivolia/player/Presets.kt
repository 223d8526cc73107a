package com.mivolia.player

/**
 * Each curve has exactly 10 gains in dB, one per band, ranging here from -3 to 10. linkedMapOf
 * keeps insertion order, so iterating gives presets in the listed order with Flat first. Flat is
 * all zeros, meaning no change on any band. Names are the map keys, so a duplicate name would
 * replace the earlier curve.
 */
object Presets {
    /** name -> FloatArray of dB values, one per band (10 bands). */
    val all = linkedMapOf(
        "Flat"                      to floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
        // Deep, powerful lows.
        "Bass Boost"                to floatArrayOf(7f, 6f, 5f, 3f, 1f, 0f, 0f, 0f, 0f, 0f),
        // More aggressive, deeper bass with a slightly scooped upper-mid.
        "Super Bass"                to floatArrayOf(10f, 9f, 7f, 4f, 1f, 0f, -1f, -1f, 0f, 0f),
        "Treble Boost"              to floatArrayOf(0f, 0f, 0f, 0f, 0f, 1f, 3f, 5f, 7f, 8f),
        "Rock"                      to floatArrayOf(5f, 4f, 3f, 1f, -1f, -1f, 1f, 3f, 4f, 5f),
        "Pop"                       to floatArrayOf(-1f, 1f, 3f, 4f, 3f, 0f, -1f, -1f, 1f, 2f),
        "Jazz"                      to floatArrayOf(3f, 2f, 1f, 2f, -1f, -1f, 0f, 1f, 2f, 3f),
        "Classical"                 to floatArrayOf(4f, 3f, 2f, 1f, -1f, -1f, 0f, 2f, 3f, 4f),
        // ── Mood / music-type curves ──
        // Soft vocal warmth + presence, gentle low-end, no sharp top.
        "Vocal / Malayalam Melody"  to floatArrayOf(-2f, -1f, 0f, 2f, 4f, 4f, 3f, 2f, 0f, -1f),
        // Tight sub + punch, scooped mids, bright "sparkle" up top.
        "Dance / DJ"                to floatArrayOf(6f, 5f, 2f, 0f, 0f, -2f, -1f, 0f, 4f, 5f),
        "Hip-Hop"                   to floatArrayOf(6f, 5f, 2f, 3f, -1f, -1f, 1f, 0f, 2f, 3f),
        "Electronic"                to floatArrayOf(5f, 4f, 1f, 0f, -2f, 2f, 1f, 2f, 4f, 5f),
        "Acoustic"                  to floatArrayOf(3f, 3f, 2f, 1f, 1f, 1f, 2f, 2f, 2f, 1f),
        "Headphones"                to floatArrayOf(3f, 2f, 1f, 0f, -1f, 0f, 1f, 2f, 3f, 3f),
        "Small Speaker"             to floatArrayOf(-3f, -2f, 0f, 2f, 3f, 3f, 3f, 2f, 1f, 0f),
        // Classic "smiley" loudness: scooped mids, pronounced lows + highs.
        "Loudness"                  to floatArrayOf(6f, 4f, 0f, 0f, -2f, 0f, -1f, -2f, 4f, 6f),
        // Gentle low-end, lifted mids.
        "Live / Concert"            to floatArrayOf(-2f, 0f, 2f, 3f, 3f, 3f, 2f, 1f, 1f, 1f),
        // Low rumble plus lifted highs.
        "Cinema"                    to floatArrayOf(5f, 4f, 2f, 0f, 0f, 1f, 2f, 3f, 3f, 2f)
    )
}
