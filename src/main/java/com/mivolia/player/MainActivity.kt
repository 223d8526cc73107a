package com.mivolia.player

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch

/** The launcher activity; it also plays what another app opens with it or shares to it. */
class MainActivity : ComponentActivity() {
    private var openUri by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Engine.init(this)
        // A recreated activity has played its intent already.
        if (savedInstanceState == null) openUri = incoming(intent)
        setContent { MivoliaApp(openUri) { openUri = null } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        incoming(intent)?.let { openUri = it }
    }

    // The item of an "open with" (VIEW) or "share" (SEND) intent.
    private fun incoming(i: Intent): Uri? = when (i.action) {
        Intent.ACTION_VIEW -> i.data
        Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(i, Intent.EXTRA_STREAM, Uri::class.java)
        else -> null
    }
}

@Composable
fun MivoliaApp(openUri: Uri?, consumed: () -> Unit) {
    val themeId = remember { mutableStateOf(Prefs.str("theme", "midnight")) }
    // An unknown saved theme id falls back to the first palette instead of failing.
    val pal = Pals.firstOrNull { it.id == themeId.value } ?: Pals[0]
    val scheme = if (pal.light) lightColorScheme(primary = pal.ac, background = pal.bg, surface = pal.card)
                 else darkColorScheme(primary = pal.ac, background = pal.bg, surface = pal.card)
    CompositionLocalProvider(LocalPal provides pal) {
        MaterialTheme(colorScheme = scheme) {
            MivoliaAppContent(openUri, consumed, themeId)
        }
    }
}

// Primary navigation, shown in the bottom dock.
// (label, icon, tab index)
private val NAV = listOf(
    Triple("Now", "disc", 0),
    Triple("Audio", "music", 1),
    Triple("Video", "video", 2),
    Triple("Playlist", "list", 3),
    Triple("Effects", "eq", 4),
    Triple("Themes", "palette", 5),
    Triple("More", "gear", 6),
)

@Composable
fun Root(uri: Uri?, consumed: () -> Unit, themeId: String, onTheme: (String) -> Unit) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableIntStateOf(0) }
    var full by remember { mutableStateOf(false) }

    // Whether audio or video read permission is granted.
    fun hasMedia(): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            // Either media permission is enough to show the library.
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }
    // Evaluated once; afterwards only the permission result updates it, not grants made in system
    // settings.
    var granted by remember { mutableStateOf(hasMedia()) }
    // Make the system status/navigation bars follow the theme so content is clearly visible.
    SideEffect {
        activity(ctx)?.window?.let {
            val ins = WindowCompat.getInsetsController(it, view)
            // Light palettes need dark bar icons, dark palettes light ones.
            ins.isAppearanceLightStatusBars = pal.light
            ins.isAppearanceLightNavigationBars = pal.light
        }
    }
    val perms = remember {
        // POST_NOTIFICATIONS is asked alongside the media permissions, but `hasMedia()` never
        // checks it.
        if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Granted is re-derived from the actual permissions, so denying notifications alone does
        // not block the library.
        granted = hasMedia()
        if (granted) scope.launch { Library.scan(ctx) }
    }
    // Pick audio/video files.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            // A failed add is ignored so the picked files still get queued; each uri is
            // described again below for the queue.
            try { addFiles(ctx, uris) } catch (_: Throwable) {}
            Engine.setQueue(uris.map { u ->
                val tr = Library.describe(ctx.contentResolver, u)
                // Undescribable items still play, keyed by their uri string with a generic title.
                Track(uri = u, isVideo = tr?.isVideo == true,
                    title = tr?.title ?: "Track", sub = tr?.sub ?: "", album = tr?.album ?: "", durMs = tr?.durMs ?: 0)
            })
        }
    }
    // Pick a folder and index its media.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        if (treeUri != null) scope.launch {
            try {
                addFolder(ctx, treeUri)
                // Queues the tracks just indexed under the picked folder.
                Engine.setQueue(Library.folderTracks[treeUri.toString()].orEmpty())
            } catch (_: Throwable) {}
        }
    }
    // MIME filters limit the picker to audio and video documents.
    val doPickFiles = { pickFiles.launch(arrayOf("audio/*", "video/*")) }
    val doPickFolder = { pickFolder.launch(null) }

    // Scan the library on open; ask for media permission if it's missing.
    LaunchedEffect(Unit) { if (granted) Library.scan(ctx) else { Library.scan(ctx); launcher.launch(perms) } }
    // open-with / share from another app plays that item
    LaunchedEffect(uri) {
        if (uri != null) {
            Library.describe(ctx.contentResolver, uri)?.let {
                Engine.playOne(it); tab = 0
                if (it.isVideo) full = true
            }
            // Called even when the item can't be described, so the same incoming uri is not
            // retried on the next composition.
            consumed()
        }
    }

    // `full` means the full-screen video layout; it's only honoured while the
    // current media is video.
    val isVideo = Engine.current?.isVideo == true
    // This write runs during composition, so a video that ends or is replaced by audio drops the
    // full-screen layout on the next frame.
    if (full && !isVideo) full = false
    val config = LocalConfiguration.current
    // Whether full-screen was entered automatically by rotating to landscape.
    var autoFull by remember { mutableStateOf(false) }
    // Rotating to landscape while a video is on Now Playing goes full-screen;
    // rotating back to portrait leaves it only if it was entered that way.
    LaunchedEffect(config.orientation, isVideo, tab) {
        // The `!full` check keeps a manually entered full screen from being marked as automatic,
        // so rotating back to portrait will not close it.
        if (isVideo && tab == 0 && config.orientation == Configuration.ORIENTATION_LANDSCAPE && !full) {
            full = true; autoFull = true
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT && full && autoFull) {
            // Only an automatically entered full screen is left on portrait; one opened with the
            // enter-full button stays until exited.
            full = false; autoFull = false
        }
    }

    // Playing a video from a list switches to the Now Playing tab.
    val onPlay: (List<Track>, Int) -> Unit = { list, i ->
        Engine.setQueue(list, i)
        if (list[i].isVideo) tab = 0
    }

    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(pal.bg).statusBarsPadding()) {
        // Content area
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // Entering full screen here never sets `autoFull`, so rotation alone won't exit
                // it.
                0 -> NowPlaying(enterFull = { full = true })
                1 -> MediaGrid("Audio", Library.audioView(), false, onPlay, doPickFiles, doPickFolder, !granted) { launcher.launch(perms) }
                2 -> MediaGrid("Video", Library.videoView(), true, onPlay, doPickFiles, doPickFolder, !granted) { launcher.launch(perms) }
                3 -> PlaylistScreen()
                4 -> EffectsScreen()
                5 -> ThemesScreen(themeId, onTheme)
                else -> MoreScreen(doPickFiles, doPickFolder) { scope.launch { scanLibrary(ctx) } }
            }
        }
        // Mini player (on every tab except full Now Playing)
        if (tab != 0 && Engine.current != null) MiniPlayer { tab = 0 }
        // Bottom navigation dock
        Row(Modifier.fillMaxWidth().background(pal.card).navigationBarsPadding().padding(vertical = 4.dp)) {
            // Each `idx` must match a branch of the `when (tab)` above; any index past 5 opens
            // More.
            NAV.forEach { (label, icon, idx) ->
                val on = tab == idx
                Column(
                    Modifier.weight(1f).clickable { tab = idx }.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    KIcon(icon, if (on) pal.ac else pal.dim, 22.dp)
                    Text(label, color = if (on) pal.ac else pal.dim, fontSize = 10.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
    // Video surface: inline on Now Playing, full-screen when `full`.
    VideoHost(show = isVideo && tab == 0, full = full && isVideo)
    // Drawn after the Column inside the root Box, so it overlays the content and dock.
    if (full && isVideo) FullVideo(onExit = { full = false; autoFull = false })
    } // end root Box
}

// Compact player bar above the dock; tapping it opens Now Playing.
@Composable
fun MiniPlayer(onOpen: () -> Unit) {
    val pal = LocalPal.current
    // Nothing is drawn when no track is current.
    val t = Engine.current ?: return
    Row(
        Modifier.fillMaxWidth().background(pal.card2).clickable { onOpen() }.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(t, Modifier.size(42.dp), 20.dp, 10.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(t.title, color = pal.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle falls back to the media kind so the second line is never blank.
            Text(t.sub.ifEmpty { if (t.isVideo) "Video" else "Audio" }, color = pal.dim, fontSize = 12.sp, maxLines = 1)
        }
        IconBtn("prev", { Engine.prev() }, size = 40.dp, iconSize = 20.dp)
        IconBtn(if (Engine.playing) "pause" else "play", { Engine.toggle() }, pal.ac, 44.dp, 24.dp)
        IconBtn("next", { Engine.next() }, size = 40.dp, iconSize = 20.dp)
    }
}
