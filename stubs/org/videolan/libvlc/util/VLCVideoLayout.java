/*
 * Stand-in for libVLC's VLCVideoLayout (stubs/): the plain layout that the video is drawn in; this
 * stand-in decodes no video, so it stays empty.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
