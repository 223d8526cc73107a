/*
 * Stand-in for LibVLC's Media (see LibVLC.java): a source and its options. Its length is read where
 * the JDK can read it (javax.sound: WAV, AIFF, AU), else it stays unknown (-1).
 */
package org.videolan.libvlc;

import android.net.Uri;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class Media {
    final long length;
    private final List<String> options = new ArrayList<>();

    public Media(LibVLC lib, Uri uri) {
        long l = -1;
        try { l = lengthOf(AudioSystem.getAudioFileFormat(new File(uri.getPath()))); } catch (Exception ignored) {}
        length = l;
    }

    public Media(LibVLC lib, FileDescriptor fd) {
        long l = -1;
        try { l = lengthOf(AudioSystem.getAudioFileFormat(new BufferedInputStream(new FileInputStream(fd)))); } catch (Exception ignored) {}
        length = l;
    }

    private static long lengthOf(AudioFileFormat f) {
        long frames = f.getFrameLength();
        float rate = f.getFormat().getFrameRate();
        return frames > 0 && rate > 0 ? (long) (frames * 1000 / rate) : -1;
    }

    /**
     * Does nothing here, while LibVLC turns hardware decoding on or off for this media.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) { options.add(option); }

    /** The options given, such as ":audio-filter=karaoke" or ":start-time=83.46". */
    public List<String> getOptions() { return options; }

    /** The player keeps its own reference; nothing native is held here. */
    public void release() {}

    /** Start position in ms from a ":start-time=" option (seconds), else 0. */
    long startMs() {
        long ms = 0;
        for (String o : options)
            if (o.startsWith(":start-time=")) ms = (long) (Double.parseDouble(o.substring(12)) * 1000);
        return ms;
    }

    /** A decoded video track's picture; the stand-in decodes none. */
    public static class VideoTrack {
        public int width, height, sarNum, sarDen, orientation;
    }
}
