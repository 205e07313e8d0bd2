package app.player.vlc;

import org.json.JSONException;
import org.json.JSONObject;

/** Monta o JSON de estado que as engines devolvem em state(). */
public final class StateJson {
    private StateJson() {}

    /** live: duração desconhecida (ao vivo). */
    public static JSONObject build(String state, long position, long length, boolean live, String engine)
            throws JSONException {
        return new JSONObject()
                .put("state", state)
                .put("position", position)
                .put("duration", length)
                .put("live", live)
                .put("engine", engine);
    }
}
