/*
 * Compose content lambdas for an effects screen read their current values from Engine and write
 * user choices back to it. Preset and speed chips highlight whichever entry equals Engine's
 * current value, and the cards wrap these chip rows in Flow. Each slider writes its value into
 * Engine, then calls applyEq, or applyVolume for the boost, and its second lambda calls saveFx to
 * store the effect settings.
 */
package com.mivolia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

val presetChips: @Composable () -> Unit = {
    for (name in Presets.all.keys) {
        // A plain name comparison, so after a band edit sets "Custom", no chip is highlighted
        // unless Presets has a "Custom" key.
        val selected = Engine.preset == name
        Chip(name, selected) { Engine.choosePreset(name) }
    }
}

val presetCard: @Composable ColumnScope.() -> Unit = {
    Flow(presetChips)
}

// Ten band sliders; moving any of them switches the preset to "Custom".
val bandsCard: @Composable ColumnScope.() -> Unit = {
    Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
    ) {
        // Indexes 0 through 9 need Engine.bands and BAND_LABELS to hold at least ten entries each.
        for (i in 0..9) {
            VBand(Engine.bands[i], BAND_LABELS[i], {
                Engine.bands[i] = it
                Engine.preset = "Custom"
                Engine.applyEq()
            }, { Engine.saveFx() }, Modifier.weight(1f))
        }
    }
}

/**
 * Preamp spans ±12 dB, while bass and treble only boost from 0 to 12; "%+.0f" shows -3.4 as "-3
 * dB" and 5 as "+5 dB".
 */
val tonesCard: @Composable ColumnScope.() -> Unit = {
    KSlider(
            "Preamp",
            Engine.preamp,
            -12f..12f,
            "%+.0f dB".format(Engine.preamp),
            { Engine.preamp = it; Engine.applyEq() },
            { Engine.saveFx() }
    )
    KSlider(
            "Bass",
            Engine.bass,
            0f..12f,
            "+%.0f dB".format(Engine.bass),
            { Engine.bass = it; Engine.applyEq() },
            { Engine.saveFx() }
    )
    KSlider(
            "Treble",
            Engine.treble,
            0f..12f,
            "+%.0f dB".format(Engine.treble),
            { Engine.treble = it; Engine.applyEq() },
            { Engine.saveFx() }
    )
    KSlider(
            "Volume boost",
            Engine.boost,
            100f..200f,
            "${Engine.boost.toInt()}%",
            { Engine.boost = it; Engine.applyVolume() },
            { Engine.saveFx() }
    )
}

val speedChips: @Composable () -> Unit = {
    for (s in listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)) {
        // A Float in a template prints as "1.0x" for 1f, and the highlight needs Engine.speed to
        // equal s exactly.
        Chip("${s}x", Engine.speed == s) { Engine.chooseSpeed(s) }
    }
}

val speedCard: @Composable ColumnScope.() -> Unit = { Flow(speedChips) }

/**
 * "Off" is highlighted only when no sleep time remains, and it passes 0 to setSleep.
 */
val sleepChips: @Composable () -> Unit = {
    Chip("Off", Engine.sleepLeftMs == 0L) { Engine.setSleep(0) }
    for (m in listOf(15, 30, 45, 60, 90)) {
        Chip(
                "$m min",
                false,
        ) { Engine.setSleep(m) }
    }
}
