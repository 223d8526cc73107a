package com.mivolia.player

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** App content wrapper that reads the theme id reactively and persists every change. */
@Composable
internal fun MivoliaAppContent(
    openUri: Uri?,
    consumed: () -> Unit,
    themeId: MutableState<String>,
) {
    val id = themeId.value
    // No keys, so one lambda instance survives recompositions and Root always receives the same
    // callback.
    val onTheme = remember {
        { new: String ->
            themeId.value = new
            Prefs.putStr("theme", new)
        }
    }
    Root(openUri, consumed, id, onTheme)
}
