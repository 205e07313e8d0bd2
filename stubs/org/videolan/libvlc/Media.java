/*
 * Stand-in for libVLC's Media (stubs/): only the media's URI, which the stand-in MediaPlayer opens
 * when it plays. It decodes nothing, so the decoder and option settings have no effect.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) {}

    /** Drops the caller's reference; the stand-in holds no native memory to free. */
    public void release() {}
}
