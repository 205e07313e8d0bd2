/*
 * Stand-in for libVLC's LibVLC (stubs/): the real core is native Android code that cannot load on
 * this JVM. It only keeps the context and the options that VlcPlayer hands it.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options;
    }
}
