/*
 * Stand-in for LibVLC, the media engine (a renderer of sound and video) whose Android-native
 * libraries no JVM here can load. It has only the members that Engine.kt calls, and the ones the
 * tests alone read (Media.getOptions, MediaPlayer.getEqualizer, Equalizer.getAmp); it decodes nothing.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

public class LibVLC {
    /**
     * Ignores the options, which LibVLC applies to its native instance.
     */
    public LibVLC(Context context, List<String> options) {}
}
