/*
 * Draws the placeholder cell shown when the grid has nothing to list. It shows an icon, then one
 * of three messages chosen from the library loading flag and the permission flag.
 */
package com.mivolia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Empty-state item of the media grid: loading, permission request or hint. */
internal class MediaGridEmptyItem(
    private val video: Boolean, private val pal: Pal,
    private val needPerm: Boolean, private val onPerm: () -> Unit,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon name follows the video flag and is tinted with the palette accent at 56 dp.
            KIcon(if (video) "video" else "music", pal.ac, 56.dp)
            Spacer(Modifier.height(10.dp))
            // The branches are checked in order. While Library.loading is true, the permission
            // prompt stays hidden even if needPerm is set, and the hint appears only when neither
            // flag holds.
            when {
                Library.loading -> Text("Loading…", color = pal.dim)
                needPerm -> {
                    Text("Allow access to your media", color = pal.text, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))
                    // needPerm is a constructor value, so this item keeps showing the prompt after
                    // onPerm runs until the caller builds a new item.
                    Chip("Allow", true, onPerm)
                }
                else -> {
                    // This is the case where loading has finished and permission is not needed.
                    Text("Nothing here yet", color = pal.text, fontWeight = FontWeight.SemiBold)
                    Text("Tap + for files or the folder icon", color = pal.dim, fontSize = 13.sp)
                }
            }
        }
    }
}
