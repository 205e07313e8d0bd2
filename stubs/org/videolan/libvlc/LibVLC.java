/*
 * Stand-in for libVLC's LibVLC (stubs/): the real core is native Android code that cannot load on
 * this JVM. The stand-in decodes nothing, so it has no use for the context or the options.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {}
}
