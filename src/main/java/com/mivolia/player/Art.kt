package com.mivolia.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cover art cache, by track key: the media's embedded picture, or a video's frame. */
object Art {
    private const val MAX = 512   // px, enough for the largest cover
    private val cache = mutableStateMapOf<String, Bitmap?>()

    fun peek(t: Track): Bitmap? = cache[t.key]

    /** Reads the art off the main thread, once per track; a track without art is kept as null. */
    suspend fun load(ctx: Context, t: Track) {
        if (t.key in cache) return
        cache[t.key] = withContext(Dispatchers.IO) {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(ctx, t.uri)
                r.embeddedPicture?.let { decode(it) }
                    ?: if (t.isVideo) frame(r) else null
            } catch (_: Exception) {
                null
            } finally {
                r.release()
            }
        }
    }

    // A video's frame fitted into MAX x MAX; getScaledFrameAtTime is API 27, so Android 8.0 scales the frame here.
    private fun frame(r: MediaMetadataRetriever): Bitmap? =
        if (Build.VERSION.SDK_INT >= 27) r.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, MAX, MAX)
        else r.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let {
            val s = MAX.toFloat() / maxOf(it.width, it.height)
            Bitmap.createScaledBitmap(it, (it.width * s).toInt(), (it.height * s).toInt(), true)
        }

    // Decoded at a power-of-two fraction so no side is much over MAX.
    private fun decode(b: ByteArray): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, o)
        o.inSampleSize = Integer.highestOneBit((maxOf(o.outWidth, o.outHeight) / MAX).coerceAtLeast(1))
        o.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(b, 0, b.size, o)
    }
}
