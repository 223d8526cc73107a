package com.mivolia.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import java.util.Locale
import kotlin.math.max
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Playback engine on LibVLC: queue, transport, equalizer and audio filters,
 * audio focus, sleep timer and resume points.
 */
object Engine {
    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    private var vlc: LibVLC? = null
    private var mp: MediaPlayer? = null
    private var shared: VLCVideoLayout? = null
    private var layout: VLCVideoLayout? = null   // live view
    private var eq: MediaPlayer.Equalizer? = null
    private var pfd: ParcelFileDescriptor? = null   // SAF source handle

    // ---- state ----
    private val listeners = mutableListOf<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Listeners run on the main thread, over a copy of the list, so a listener may remove itself
     * while being called.
     */
    private fun changed() { main.post { listeners.toList().forEach { it() } } }

    val queue = mutableStateListOf<Track>()
    var index by mutableIntStateOf(-1)
    var playing by mutableStateOf(false)
    var posMs by mutableLongStateOf(0L)
    var lenMs by mutableLongStateOf(0L)
    var shuffle by mutableStateOf(false)
    var repeat by mutableIntStateOf(0)   // 0 off, 1 all, 2 one
    var error by mutableStateOf<String?>(null)
    var videoAspect by mutableStateOf(16f / 9f)
    val current get() = queue.getOrNull(index)

    var sleepLeftMs by mutableLongStateOf(0L)
    private var sleepEnd = 0L
    private var saveCtr = 0

    // ---- equalizer (VLC gives 10 bands) ----
    val bands = mutableStateListOf<Float>().also { kotlin.repeat(10) { _ -> it.add(0f) } }
    var preset by mutableStateOf("Flat")
    var preamp by mutableFloatStateOf(0f)
    var bass by mutableFloatStateOf(0f)
    var treble by mutableFloatStateOf(0f)
    var boost by mutableFloatStateOf(100f)      // 0..200 volume
    var speed by mutableFloatStateOf(1f)
    var reverb by mutableStateOf(false)
    var widen by mutableStateOf(false)
    var karaoke by mutableStateOf(false)
    var loud by mutableStateOf(false)
    var mono by mutableStateOf(false)

    /** Rect of the Now Playing cover card, reported by the UI. */
    var cardRect by mutableStateOf<Rect?>(null)
    // ---- audio focus: ducking ----
    private var focusReq: AudioFocusRequest? = null
    private var duck = 1f          // 1 full, lower while ducked
    private var fade = 1f          // sleep timer fade
    private var resumeAfterFocus = false
    private val focusListener = AudioManager.OnAudioFocusChangeListener { ch ->
        when (ch) {
            AudioManager.AUDIOFOCUS_LOSS -> main.post { resumeAfterFocus = false; pause() }
            // Playback resumes on regain only if it was actually playing when focus was lost, so a
            // paused player stays paused.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> main.post { resumeAfterFocus = mp?.isPlaying == true; pause() }
            // Ducking lowers volume to 30%: boost 100 becomes 30.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> main.post { duck = 0.3f; applyVolume() }
            AudioManager.AUDIOFOCUS_GAIN -> main.post {
                duck = 1f; applyVolume()
                // ducking should not auto resume, a transient loss should
                if (resumeAfterFocus) { resumeAfterFocus = false; mp?.play() }
            }
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            try {
                mp?.let {
                    if (playing) {
                        val t = it.time
                        if (t >= 0) posMs = t
                        val l = it.length
                        if (l > 0) lenMs = l
                        // The tick runs every 500 ms, so 10 ticks is about 5 s, and the aspect is
                        // rechecked every 4 ticks, about 2 s.
                        if (++saveCtr % 10 == 0) savePos()   // every ~5s
                        if (saveCtr % 4 == 0 && current?.isVideo == true) updateAspect()
                    }
                }
                // sleep timer: fade the last 10 seconds, then stop
                if (sleepEnd > 0) {
                    val left = sleepEnd - SystemClock.elapsedRealtime()
                    sleepLeftMs = left.coerceAtLeast(0)
                    // Linear fade over the last 10 s: 4,000 ms left gives fade 0.4, so boost 100
                    // plays at volume 40.
                    fade = if (left < 10_000) (left / 10_000f).coerceIn(0f, 1f) else 1f
                    applyVolume()
                    // When time runs out, it pauses and restores full volume for the next play.
                    if (left <= 0) { pause(); sleepEnd = 0; sleepLeftMs = 0; fade = 1f; applyVolume() }
                }
            } catch (_: Throwable) { /* never let the ticker kill the app */ }
            // This is reposted even after a failure, so the ticker keeps running for the life of
            // the process.
            main.postDelayed(this, 500)
        }
    }

    fun init(ctx: Context) {
        // Repeated calls are ignored, so the native player and the ticker start only once.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        Prefs.init(app)
        loadFx()
        // Create the native player off the main thread so playIndex() finds it ready.
        Thread { try { ensure() } catch (_: Throwable) {} }.start()
        main.post(tick)
    }

    /**
     * Synchronized because the background thread started by init and the main thread may both call
     * this first.
     */
    @Synchronized
    private fun ensure(): MediaPlayer {
        mp?.let { return it }
        val opts = arrayListOf(
            // stretch audio on speed changes
            "--audio-time-stretch",
            // never load subtitles behind our back
            "--no-sub-autodetect-file"
        )
        val lib = LibVLC(app, opts)
        vlc = lib
        val p = MediaPlayer(lib)
        p.setEventListener { ev ->
            when (ev.type) {
                MediaPlayer.Event.Playing -> main.post {
                    playing = true
                    mp?.setRate(speed)      // apply the chosen speed
                    applyVolume()           // ducking and sleep fade level on a new file
                    changed()
                }
                MediaPlayer.Event.Paused,
                MediaPlayer.Event.Stopped -> main.post { playing = false; changed() }
                MediaPlayer.Event.EndReached -> main.post { onEnded() }
                MediaPlayer.Event.EncounteredError -> main.post {
                    error = "Can't play this file"; playing = false; changed()
                }
                MediaPlayer.Event.LengthChanged -> {
                    // The length is read on the event callback and only written to UI state on the
                    // main thread.
                    val l = ev.lengthChanged
                    main.post { if (l > 0) lenMs = l }
                }
                // picture size known only once a video track parses
                MediaPlayer.Event.Vout,
                MediaPlayer.Event.ESAdded -> main.post { updateAspect() }
            }
        }
        val e = MediaPlayer.Equalizer.create()
        eq = e
        applyEqTo(e)
        p.setEqualizer(e)
        mp = p
        return p
    }

    // Read dimensions off the current video track and publish them for the UI.
    private fun updateAspect() {
        try {
            val tr = mp?.currentVideoTrack
            if (tr != null && tr.width > 0 && tr.height > 0) {
                var w = tr.width.toFloat()
                var h = tr.height.toFloat()
                // Sample aspect ratio widens the stored width. For example, 720x576 with SAR 16:15
                // gives 768/576, about 1.33.
                if (tr.sarNum > 0 && tr.sarDen > 0) w *= tr.sarNum.toFloat() / tr.sarDen
                // orientations from 4 up are stored turned by 90 degrees: swap
                if (tr.orientation >= 4) { val t = w; w = h; h = t }
                // Clamped so a bad track header cannot give an extreme shape. For example, 100x10
                // gives 3.
                videoAspect = (w / h).coerceIn(0.4f, 3f)
            }
        } catch (_: Throwable) { /* keep previous aspect */ }
    }

    // One shared layout, created once.
    fun layoutFor(ctx: Context): VLCVideoLayout {
        // Only the first caller attaches views to the player. Later calls get the same layout
        // back.
        shared?.let { return it }
        val l = VLCVideoLayout(ctx)
        shared = l
        layout = l
        try {
            val p = ensure()
            p.attachViews(l, null, false, false)
            p.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT)
        } catch (_: Throwable) {}
        return l
    }

    // ---- queue / transport ----
    fun setQueue(list: List<Track>, start: Int = 0) { queue.clear(); queue.addAll(list); playIndex(start) }
    fun playOne(t: Track) = setQueue(listOf(t), 0)

    fun playIndex(i: Int, resume: Boolean = true) {
        if (i !in queue.indices) return
        savePos()
        index = i
        val t = queue[i]
        // The length starts from the track's stored duration until the player reports its own.
        posMs = 0; lenMs = t.durMs
        error = null
        // Resume points are used only for tracks longer than 10 minutes.
        val startAt = if (resume && t.durMs > 600_000) Prefs.getPos(t.key) else 0L
        openCurrent(startAt)
        // Bring the background service up.
        PlaybackService.start(app)
    }

    // Apply the current filter settings to the media as options and play.
    // Non-file URIs are opened through a file descriptor, so content:// works too.
    private fun openCurrent(startMs: Long) {
        val t = current ?: return
        try {
            val p = ensure()
            requestFocus()
            // The descriptor of the previous content source is closed before a new one opens. The
            // new one stays open while it plays.
            try { pfd?.close() } catch (_: Exception) {}; pfd = null
            val lib = vlc!!
            val media = if (t.uri.scheme == "file") Media(lib, t.uri) else {
                val h = app.contentResolver.openFileDescriptor(t.uri, "r")
                    ?: throw IllegalStateException("open failed")
                pfd = h
                Media(lib, h.fileDescriptor)
            }
            // Hardware decoding on, without forcing it.
            media.setHWDecoderEnabled(true, false)
            val chain = ArrayList<String>()
            if (reverb) chain += "spatializer"
            if (widen) chain += "stereo_widen"
            if (karaoke) chain += "karaoke"
            if (loud) chain += "compressor"
            if (chain.isNotEmpty()) media.addOption(":audio-filter=" + chain.joinToString(":"))
            if (mono) media.addOption(":stereo-mode=7")        // mono downmix
            // Start time is given in seconds with two decimals, and Locale.US keeps a dot as
            // separator. For example, 83,456 ms becomes "83.46". Offsets of 1 s or less start from
            // the beginning.
            if (startMs > 1000) media.addOption(":start-time=" +
                String.format(Locale.US, "%.2f", startMs / 1000.0))
            // Any failure here is reported through error instead of crashing.
            p.media = media
            // The player has been given the media, so the local reference is released here.
            media.release()
            applyVolume()
            p.play()
            // Rate is set again after play(). The Playing event applies it once more.
            p.rate = speed
            playing = true
            changed()
        } catch (e: Throwable) {
            error = "Can't open: " + (e.message ?: "error")
            playing = false
            changed()
        }
    }

    fun toggle() {
        val p = mp
        // With no player or no current track, this starts the queue at the current index, or at 0
        // when none is chosen.
        if (p == null || current == null) { if (queue.isNotEmpty()) playIndex(max(index, 0)); return }
        if (p.isPlaying) p.pause() else { requestFocus(); p.play() }
        // playing state follows through the Playing / Paused events.
    }
    fun pause() { mp?.let { if (it.isPlaying) it.pause() } }
    fun stopAll() {
        savePos(); mp?.stop(); playing = false; abandonFocus(); changed()
        // With nothing left to play, the content source's descriptor is closed too.
        if (current == null) { try { pfd?.close() } catch (_: Exception) {}; pfd = null }
    }

    fun next(auto: Boolean = false) {
        if (queue.isEmpty()) return
        var n = index + 1
        if (shuffle && queue.size > 1) {
            // a different track when there is a choice
            do { n = queue.indices.random() } while (n == index)
        }
        if (n >= queue.size) {
            // A manual next always wraps to the start. An automatic one wraps only with repeat
            // all, otherwise it stops at the end.
            if (repeat == 1 || !auto) playIndex(0, false) else { mp?.stop(); playing = false; posMs = 0; changed() }
        } else playIndex(n, false)
    }
    fun prev() {
        if (queue.isEmpty()) return
        // After the first 3 s, previous restarts the track instead of changing it.
        if (posMs > 3000) { seekTo(0); return }
        // From the first track, previous wraps to the last.
        val n = if (index - 1 < 0) queue.size - 1 else index - 1
        playIndex(n, false)
    }
    private fun onEnded() {
        // reached the end of the file, drop the resume point
        Prefs.putPos(current?.key ?: "", 0L)
        if (repeat == 2) openCurrent(0) else next(auto = true)
    }

    fun seekTo(ms: Long) {
        val p = mp ?: return
        p.time = ms.coerceAtLeast(0)
        posMs = ms.coerceAtLeast(0)
    }
    /**
     * Seeks are clamped to the known length. While the length is unknown, only the lower bound
     * applies.
     */
    fun seekBy(d: Long) = seekTo((posMs + d).coerceIn(0, if (lenMs > 0) lenMs else Long.MAX_VALUE))

    fun removeAt(i: Int) {
        if (i !in queue.indices) return
        if (i == index) {
            // The removed track's position is saved under its own key before it leaves the queue.
            savePos(); index = -1
            queue.removeAt(i)
            if (queue.isEmpty()) stopAll()
            else playIndex(i.coerceAtMost(queue.size - 1), false)
        } else { queue.removeAt(i); if (i < index) index -= 1 }
    }
    fun clearQueue() { queue.clear(); index = -1; stopAll() }

    // ---- equalizer ----
    // Bands plus a cheap bass/treble shelf: those are just extra offsets on the
    // lowest and highest three bands, which is what a shelf does.
    private fun applyEqTo(e: MediaPlayer.Equalizer) {
        e.preAmp = preamp
        for (i in 0 until 10) {
            var dB = bands[i]
            // Bass adds to bands 0, 1, 2 at 1, 0.7 and 0.4 of its value. Treble does the same on
            // bands 9, 8, 7. Band 1 at 3 dB with bass 10 becomes 10 dB, and every band is clamped
            // to ±20 dB.
            if (i <= 2) dB += bass * (1f - i * 0.3f)
            if (i >= 7) dB += treble * (1f - (9 - i) * 0.3f)
            e.setAmp(i, dB.coerceIn(-20f, 20f))
        }
    }
    fun applyEq() { val e = eq ?: return; applyEqTo(e); mp?.setEqualizer(e); saveFx() }
    fun choosePreset(name: String) {
        val p = Presets.all[name] ?: return
        preset = name
        for (i in 0 until 10) bands[i] = p[i]
        applyEq()
    }
    fun applyVolume() {
        // For example, boost 150 × duck 0.3 × fade 1 gives volume 45. The result is kept within
        // 0..200.
        mp?.volume = (boost * duck * fade).toInt().coerceIn(0, 200)
    }
    fun chooseSpeed(s: Float) { speed = s; mp?.rate = s; saveFx() }

    // Audio filters ride on the media options, so a change takes a reopen.
    fun refilter() { saveFx(); if (current != null) openCurrent(posMs) }

    // ---- persistence of all EQ settings ----
    private fun loadFx() {
        preset = Prefs.str("preset", "Flat")
        for (i in 0 until 10) bands[i] = Prefs.flt("band$i", 0f)
        preamp = Prefs.flt("preamp", 0f); bass = Prefs.flt("bass", 0f)
        treble = Prefs.flt("treble", 0f); boost = Prefs.flt("boost", 100f)
        speed = Prefs.flt("speed", 1f)
        reverb = Prefs.bool("reverb", false); widen = Prefs.bool("widen", false)
        karaoke = Prefs.bool("karaoke", false); loud = Prefs.bool("loud", false)
        mono = Prefs.bool("mono", false)
        shuffle = Prefs.bool("shuffle", false)
        // Repeat is stored as a float and truncated back to its 0..2 mode.
        repeat = Prefs.flt("repeat", 0f).toInt()
    }
    fun saveFx() {
        Prefs.putStr("preset", preset)
        for (i in 0 until 10) Prefs.putFlt("band$i", bands[i])
        Prefs.putFlt("preamp", preamp); Prefs.putFlt("bass", bass)
        Prefs.putFlt("treble", treble); Prefs.putFlt("boost", boost)
        Prefs.putFlt("speed", speed)
        Prefs.putBool("reverb", reverb); Prefs.putBool("widen", widen)
        Prefs.putBool("karaoke", karaoke); Prefs.putBool("loud", loud)
        Prefs.putBool("mono", mono)
        Prefs.putBool("shuffle", shuffle)
        Prefs.putFlt("repeat", repeat.toFloat())
    }

    // ---- sleep timer ----
    fun setSleep(min: Int) {
        // Minutes are converted to an elapsed-realtime deadline, so changes to the wall clock do
        // not affect it.
        sleepEnd = if (min > 0) SystemClock.elapsedRealtime() + min * 60_000L else 0L
        if (min == 0) { sleepLeftMs = 0; fade = 1f; applyVolume() }
    }

    // ---- audio focus ----
    private fun requestFocus() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setOnAudioFocusChangeListener(focusListener, main)
            .build()
        focusReq = req
        am.requestAudioFocus(req)
    }
    private fun abandonFocus() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        focusReq?.let { am.abandonAudioFocusRequest(it) }
    }

    // ---- resume points ----
    private fun savePos() {
        val t = current ?: return
        val p = mp ?: return
        // If the player's time cannot be read, the last ticked position is used.
        val pos = try { p.time } catch (_: Throwable) { posMs }
        if (t.durMs > 600_000 || lenMs > 600_000) {
            // A position is kept only when it is more than 5 s from both ends. For example, with
            // length 1,200,000 ms, 1,197,000 stores 0.
            if (pos > 5000 && pos < lenMs - 5000) Prefs.putPos(t.key, pos)
            else Prefs.putPos(t.key, 0)   // finished or restarted: start fresh
        }
    }
}
