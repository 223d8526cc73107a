/* Stand-in for LibVLC's video layout (see ../LibVLC.java): a plain frame, as nothing is rendered. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        // Builds an empty frame; LibVLC's constructor also inflates its video surface views.
        super(context);
    }
}
