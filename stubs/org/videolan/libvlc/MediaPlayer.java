/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It keeps the player's state and fires its
 * events on the main thread; time advances on Android's clock at the set rate while playing, and the
 * end of a source of known length fires EndReached. It decodes and plays no sound.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;

        public final int type;
        private final long length;

        Event(int type, long length) {
            this.type = type;
            this.length = length;
        }

        public long getLengthChanged() { return length; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public enum ScaleType { SURFACE_BEST_FIT }

    public static class Equalizer {
        private float preAmp;
        private final float[] amps = new float[10];

        public static Equalizer create() { return new Equalizer(); }

        public float getPreAmp() { return preAmp; }

        public void setPreAmp(float preAmp) { this.preAmp = preAmp; }

        public float getAmp(int band) { return amps[band]; }

        public boolean setAmp(int band, float amp) {
            if (band < 0 || band >= amps.length) return false;
            amps[band] = amp;
            return true;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable end = this::ended;
    private EventListener listener;
    private Media media;
    private final Equalizer equalizer = new Equalizer();
    private boolean playing;
    private long base;    // position at the last anchor
    private long anchor;  // Android's clock at that moment
    private float rate = 1f;
    private int volume = 100;

    public MediaPlayer(LibVLC lib) {}

    public void setEventListener(EventListener listener) { this.listener = listener; }

    private void fire(int type, long length) {
        main.post(() -> { if (listener != null) listener.onEvent(new Event(type, length)); });
    }

    /** A new source replaces the old one, stopped, at its start time. */
    public void setMedia(Media media) {
        main.removeCallbacks(end);
        playing = false;
        this.media = media;
        base = media == null ? 0 : media.startMs();
    }

    public Media getMedia() { return media; }

    public void play() {
        if (media == null || playing) return;
        if (media.length > 0 && base >= media.length) base = 0;
        anchor = SystemClock.elapsedRealtime();
        playing = true;
        fire(Event.Playing, 0);
        // LengthChanged fires only for lengths the JDK could read, and again on every play, while
        // LibVLC reports a length once it has parsed the source.
        if (media.length > 0) fire(Event.LengthChanged, media.length);
        schedule();
    }

    public void pause() {
        if (!playing) return;
        base = getTime();
        playing = false;
        main.removeCallbacks(end);
        fire(Event.Paused, 0);
    }

    public void stop() {
        main.removeCallbacks(end);
        playing = false;
        base = 0;
        fire(Event.Stopped, 0);
    }

    private void ended() {
        base = media.length;
        playing = false;
        fire(Event.EndReached, 0);
    }

    private void schedule() {
        main.removeCallbacks(end);
        if (playing && media.length > 0)
            main.postDelayed(end, Math.max(0, (long) ((media.length - getTime()) / rate)));
    }

    public boolean isPlaying() { return playing; }

    public long getTime() {
        long t = playing ? base + (long) ((SystemClock.elapsedRealtime() - anchor) * rate) : base;
        return media != null && media.length > 0 ? Math.min(t, media.length) : t;
    }

    public void setTime(long time) {
        base = time;
        anchor = SystemClock.elapsedRealtime();
        schedule();
    }

    public long getLength() { return media == null ? -1 : media.length; }

    public float getRate() { return rate; }

    public void setRate(float rate) {
        base = getTime();
        anchor = SystemClock.elapsedRealtime();
        this.rate = rate;
        schedule();
    }

    public int getVolume() { return volume; }

    public void setVolume(int volume) { this.volume = volume; }

    /** The levels last applied, copied as the native player copies them. */
    public Equalizer getEqualizer() { return equalizer; }

    public boolean setEqualizer(Equalizer e) {
        equalizer.preAmp = e.preAmp;
        System.arraycopy(e.amps, 0, equalizer.amps, 0, equalizer.amps.length);
        return true;
    }

    /** Nothing is decoded, so no video track is known. */
    public Media.VideoTrack getCurrentVideoTrack() { return null; }

    /**
     * Does nothing here, so no picture appears, while LibVLC attaches its video output to the
     * layout.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {}

    /**
     * Ignored here, while LibVLC scales its video to fit by this setting.
     */
    public void setVideoScale(ScaleType type) {}
}
