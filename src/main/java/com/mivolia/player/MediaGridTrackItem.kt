/*
 * Renders one grid cell for list[i]: a rounded, clickable column with a cover, a title and an
 * optional meta line. A tap hands the whole list and the tapped index to onPlay. Video cells use a
 * 16:9 cover and add the formatted duration.
 */
package com.mivolia.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Track item of the media grid: cover, title and subtitle; tapping plays the list from it. */
internal class MediaGridTrackItem(
    private val list: List<Track>, private val onPlay: (List<Track>, Int) -> Unit,
    private val video: Boolean, private val pal: Pal,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // This throws if i is outside list, so the grid must size its items from the same list.
        val t = list[i]
        Column(
            Modifier.clip(RoundedCornerShape(14.dp))
                .clickable { onPlay(list, i) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The cover height follows the width. A cell 180 dp wide gives a 180 dp square for
            // audio and about 101 dp for video.
            Cover(t, Modifier.fillMaxWidth().aspectRatio(if (video) 16f / 9f else 1f), 36.dp)
            Spacer(Modifier.height(6.dp))
            // The title is tinted with the accent when its key matches the engine's current track.
            // A null current never matches.
            val cur = Engine.current?.key == t.key
            Text(t.title, color = if (cur) pal.ac else pal.text,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The duration is added only for videos longer than zero. If sub is empty, trim drops
            // the two spaces, leaving just the time.
            val meta = if (video && t.durMs > 0) {
                (t.sub + "  " + fmt(t.durMs)).trim()
            } else {
                t.sub
            }
            // The second line is skipped when meta is empty, such as audio with an empty sub.
            if (meta.isNotEmpty()) {
                Text(meta, color = pal.dim, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
