package app.player.vlc;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** Engine de vídeo controlada pela NativeBridge (ExoEngine ou VlcPlayer). */
public interface Player {
    String getName();

    View getView();

    void load(String url, long seekMs, String userAgent);

    void pause();

    void resume();

    void seekTo(long ms);

    void stop();

    /** Objeto com os arrays `audio` e `text` (index, label, language, selected). */
    JSONObject getTracks();

    void selectTrack(String kind, int index);

    JSONObject state() throws JSONException;

    boolean isBuffering();
}
