package com.mivolia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun Heading(text: String, modifier: Modifier = Modifier) {
    Text(text, color = LocalPal.current.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = modifier)
}

// Repeat modes 0 off, 1 all, 2 one, as the button names them.
private val REPEAT = listOf("repeat", "all", "one")

/** Now Playing: the cover card (the inline video's place), titles, error, seek bar and transport. */
@Composable
fun NowPlaying(enterFull: () -> Unit) {
    val pal = LocalPal.current
    val t = Engine.current
    if (t == null) {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            KIcon("disc", pal.ac, 72.dp)
            Text("Nothing playing", color = pal.text, fontWeight = FontWeight.SemiBold)
            Text("Pick a track in Audio or Video", color = pal.dim, fontSize = 13.sp)
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
        Cover(t, Modifier.fillMaxWidth().aspectRatio(if (t.isVideo) Engine.videoAspect else 1f)
            .onGloballyPositioned { Engine.cardRect = it.boundsInRoot() }, 96.dp, 24.dp)
        Text(t.title, color = pal.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(t.sub.ifEmpty { if (t.isVideo) "Video" else "Audio" }, color = pal.dim, fontSize = 14.sp, maxLines = 1)
        Engine.error?.let { Text(it, color = Color(0xFFEF4444), fontSize = 13.sp) }
        SeekBar()
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            IconBtn("shuffle", { Engine.shuffle = !Engine.shuffle; Engine.saveFx() }, if (Engine.shuffle) pal.ac else pal.card, 52.dp, 18.dp)
            IconBtn("prev", { Engine.prev() }, size = 52.dp)
            IconBtn(if (Engine.playing) "pause" else "play", { Engine.toggle() }, pal.ac, 68.dp, 30.dp)
            IconBtn("next", { Engine.next() }, size = 52.dp)
            IconBtn(REPEAT[Engine.repeat], { Engine.repeat = (Engine.repeat + 1) % 3; Engine.saveFx() },
                if (Engine.repeat > 0) pal.ac else pal.card, 52.dp, 18.dp)
        }
        if (t.isVideo) Chip("Full screen", false, enterFull)
    }
}

/** Seek bar with the position and length; it seeks on release. */
@Composable
fun SeekBar() {
    val pal = LocalPal.current
    var drag by remember { mutableStateOf<Float?>(null) }
    Column {
        Slider(drag ?: Engine.posMs.toFloat(), { drag = it }, valueRange = 0f..Engine.lenMs.coerceAtLeast(1).toFloat(),
            onValueChangeFinished = { drag?.let { Engine.seekTo(it.toLong()) }; drag = null },
            colors = SliderDefaults.colors(thumbColor = pal.ac, activeTrackColor = pal.ac, inactiveTrackColor = pal.card2))
        Row(Modifier.fillMaxWidth()) {
            Text(fmt(drag?.toLong() ?: Engine.posMs), color = pal.dim, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(fmt(Engine.lenMs), color = pal.dim, fontSize = 12.sp)
        }
    }
}

/** An Audio or Video grid; MediaGridContent fills it through mediaGridContent. */
@Composable
fun MediaGrid(title: String, list: List<Track>, video: Boolean, onPlay: (List<Track>, Int) -> Unit,
              onAddFiles: () -> Unit, onAddFolder: () -> Unit, needPerm: Boolean, onPerm: () -> Unit) {
    val pal = LocalPal.current
    // The linked folders as the header lists them: each one's tree uri (its key) and name.
    val folders = Library.folders.map { Track(it.uri, it.name, "", "", 0, video) }
    val open = remember { mutableStateOf(false) }
    LazyVerticalGrid(GridCells.Adaptive(if (video) 160.dp else 130.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp),
        content = MediaGridContent(list, pal, onAddFiles, onAddFolder, title, folders, open, video, needPerm, onPerm, onPlay))
}

/**
 * The grid's items: a full-width header keyed and titled by [key] (the active folder, the add
 * buttons and, while [state] is open, the switch between All and each of [folders]), then the empty
 * state or one cell per track.
 */
internal fun mediaGridContent(tracks: List<Track>, pal: Pal, onAddFiles: () -> Unit, onAddFolder: () -> Unit,
                              key: String, folders: List<Track>, state: MutableState<Boolean>, video: Boolean,
                              needPerm: Boolean, onPerm: () -> Unit, onPlay: (List<Track>, Int) -> Unit, scope: LazyGridScope) {
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    scope.item(key, full) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Heading(key)
                    Text("${Library.folderName() ?: "All"} · ${tracks.size}", color = pal.dim, fontSize = 13.sp)
                }
                IconBtn("+", onAddFiles)
                Spacer(Modifier.width(8.dp))
                IconBtn("folder", onAddFolder, iconSize = 18.dp)
            }
            if (folders.isNotEmpty()) Flow {
                Chip("Source: " + (Library.folderName() ?: "All"), state.value) { state.value = !state.value }
                if (state.value) {
                    Chip("All", Library.source == null) { Library.source = null; Library.saveFolders() }
                    folders.forEach { f -> Chip(f.title, Library.source == f.key) { Library.source = f.key; Library.saveFolders() } }
                }
            }
        }
    }
    // Called, not handed on: the Compose compiler gives such classes no generic invoke for the grid to call.
    val empty = MediaGridEmptyItem(video, pal, needPerm, onPerm)
    val cell = MediaGridTrackItem(tracks, onPlay, video, pal)
    if (tracks.isEmpty()) scope.item(span = full) { empty(this) }
    else scope.items(tracks.size) { cell(this, it) }
}

/** The queue: tap an entry to play it, remove one, or clear them all. */
@Composable
fun PlaylistScreen() {
    val pal = LocalPal.current
    val q = Engine.queue.toList()
    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Heading("Playlist")
                Text("${q.size} tracks", color = pal.dim, fontSize = 13.sp)
            }
            if (q.isNotEmpty()) Chip("Clear", false) { Engine.clearQueue() }
        }
        if (q.isEmpty()) Text("The queue is empty", color = pal.dim)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(q.size, PlaylistItemKey({ i, t -> "$i ${t.key}" }, q)) { i ->
                val t = q[i]
                val cur = i == Engine.index
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (cur) pal.card2 else pal.card)
                    .clickable(onClick = PlaylistPlayAction(i)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Cover(t, Modifier.size(44.dp), 20.dp, 10.dp)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(t.title, color = if (cur) pal.ac else pal.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (t.sub.isNotEmpty()) Text(t.sub, color = pal.dim, fontSize = 12.sp, maxLines = 1)
                    }
                    IconBtn("remove", PlaylistRemoveAction(i), size = 48.dp, iconSize = 20.dp)
                }
            }
        }
    }
}

@Composable
private fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    val pal = LocalPal.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(pal.card).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = pal.text, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/** Equalizer, tone, speed, sleep timer and audio filters. */
@Composable
fun EffectsScreen() {
    val pal = LocalPal.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading("Effects")
        Panel("Preset", presetCard)
        Panel("Bands", bandsCard)
        Panel("Tone", tonesCard)
        Panel("Speed", speedCard)
        Panel("Sleep timer") {
            Flow(sleepChips)
            if (Engine.sleepLeftMs > 0) Text("Pauses in " + fmt(Engine.sleepLeftMs), color = pal.dim, fontSize = 13.sp)
        }
        Panel("Audio filters") {
            Flow {
                Chip("Reverb", Engine.reverb) { Engine.reverb = !Engine.reverb; Engine.refilter() }
                Chip("Stereo widen", Engine.widen) { Engine.widen = !Engine.widen; Engine.refilter() }
                Chip("Karaoke", Engine.karaoke) { Engine.karaoke = !Engine.karaoke; Engine.refilter() }
                Chip("Compressor", Engine.loud) { Engine.loud = !Engine.loud; Engine.refilter() }
                Chip("Mono", Engine.mono) { Engine.mono = !Engine.mono; Engine.refilter() }
            }
        }
    }
}

/** The palettes, each a card with its name and colours; a tap applies one. */
@Composable
fun ThemesScreen(themeId: String, onTheme: (String) -> Unit) {
    LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(span = { GridItemSpan(maxLineSpan) }) { Heading("Themes") }
        items(Pals.size, ThemeItemKey({ (it as Pal).id }, Pals), ThemeItemSpan({ GridItemSpan(1) }, Pals),
            ThemeItemContentType(ThemeItemNoContentType, Pals)) { i ->
            val p = Pals[i]
            val on = p.id == themeId
            val shape = RoundedCornerShape(16.dp)
            Column(Modifier.clip(shape).background(p.bg).border(2.dp, if (on) p.ac else p.card2, shape)
                .clickable(onClick = ThemeSelectAction(onTheme, p)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(p.card, p.card2, p.ac, p.ac2).forEach { Box(Modifier.size(20.dp).background(it, CircleShape)) }
                }
                Text(p.name, color = p.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text(if (on) "In use" else "Tap to use", color = if (on) p.ac else p.dim, fontSize = 12.sp)
            }
        }
    }
}

/** Add files or a folder, rescan the device, and the linked folders, each removable. */
@Composable
fun MoreScreen(onAddFiles: () -> Unit, onAddFolder: () -> Unit, onRescan: () -> Unit) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading("More")
        Flow { MoreScreenChips(onAddFiles, onAddFolder, onRescan)() }
        Spacer(Modifier.height(4.dp))
        Text("Linked folders", color = pal.text, fontWeight = FontWeight.SemiBold)
        if (Library.folders.isEmpty()) Text("No folder linked yet", color = pal.dim, fontSize = 13.sp)
        Library.folders.forEach { f ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                KIcon("folder", pal.ac, 22.dp)
                Text(f.name, color = pal.text, modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
                IconBtn("remove", { scope.launch { removeFolderAction(ctx, f.key) } }, size = 48.dp, iconSize = 20.dp)
            }
        }
    }
}
