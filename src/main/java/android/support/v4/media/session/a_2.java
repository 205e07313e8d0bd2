package android.support.v4.media.session;

import org.json.JSONException;
import org.json.JSONObject;

/** Monta o JSON de estado que as engines devolvem em state(). */
public final class a_2 {
    private a_2() {}

    /** live: duração desconhecida (ao vivo). */
    public static JSONObject h(String state, long position, long length, boolean live, String engine)
            throws JSONException {
        return new JSONObject()
                .put("state", state)
                .put("position", position)
                .put("duration", length)
                .put("live", live)
                .put("engine", engine);
    }
}
