/*
 * Stand-in for LibVLC, the media engine (a renderer of sound and video) whose Android-native
 * libraries no JVM here can load. It has only the members that Engine.kt calls and decodes nothing.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options;
    }
}
