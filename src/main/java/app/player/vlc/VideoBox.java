package app.player.vlc;

import android.content.Context;
import android.widget.FrameLayout;

/** Container das views das engines; a NativeBridge o posiciona sobre o pai. */
public final class VideoBox extends FrameLayout {
    public VideoBox(Context context) {
        super(context);
    }
}
