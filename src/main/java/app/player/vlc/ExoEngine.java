/*
 * The default engine: a media3 ExoPlayer behind the Player interface. It is made for one play and
 * released by stop(). The flat video renders into a SurfaceView; a spherical (360-degree) video goes
 * to a RenderOwner shown in its place. Every playback error is handed to the bridge, whose auto mode
 * falls back to VLC.
 */
package app.player.vlc;

import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import app.render.RenderOwner;
import app.redcine.tv.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Player de vídeo sobre o ExoPlayer (media3). */
public final class ExoEngine implements Player, androidx.media3.common.Player.Listener {
    public final MainActivity activity;
    public final NativeBridge bridge;
    public final FrameLayout view;
    public final SurfaceView surface;
    public final ExoPlayer player;
    /** Superfície do vídeo 360, criada quando as faixas trazem projeção esférica. */
    public RenderOwner sphere;

    public ExoEngine(MainActivity activity, NativeBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        view = new FrameLayout(activity);
        view.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(activity);
        view.addView(surface);
        player = new ExoPlayer.Builder(activity).build();
        player.setVideoSurfaceView(surface);
        player.addListener(this);
    }

    @Override public String getName() { return "exo"; }

    @Override public View getView() { return view; }

    @Override
    public void load(String url, long seekMs, String userAgent) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent);
        player.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity, http))
                .createMediaSource(MediaItem.fromUri(url)), Math.max(0, seekMs));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override public void pause() { player.pause(); }

    @Override public void resume() { player.play(); }

    @Override public void seekTo(long ms) { player.seekTo(Math.max(0, ms)); }

    @Override public void stop() { player.release(); }

    @Override
    public JSONObject getTracks() {
        try {
            return new JSONObject().put("audio", walkTracks(C.TRACK_TYPE_AUDIO, -1))
                    .put("text", walkTracks(C.TRACK_TYPE_TEXT, -1));
        } catch (JSONException e) {
            return VlcPlayer.emptyTracks();
        }
    }

    @Override
    public void selectTrack(String kind, int index) {
        try {
            // Como no VlcPlayer: qualquer tipo que não seja audio escolhe a legenda.
            walkTracks("audio".equals(kind) ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT, index);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Lists the tracks of one type in the shape of VlcPlayer.buildTrackArray, numbered across
     * groups; when that number equals select, that track is chosen as the type's override.
     */
    private JSONArray walkTracks(int type, int select) throws JSONException {
        JSONArray out = new JSONArray();
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                int n = out.length();
                if (n == select) {
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(type, false)
                            .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), i))
                            .build());
                }
                Format f = g.getTrackFormat(i);
                out.put(new JSONObject()
                        .put("index", n)
                        .put("label", f.label != null ? f.label : "Faixa " + n)
                        .put("language", f.language != null ? f.language : "")
                        .put("selected", g.isTrackSelected(i)));
            }
        }
        return out;
    }

    @Override
    public JSONObject state() throws JSONException {
        String state;
        switch (player.getPlaybackState()) {
            case ExoPlayer.STATE_BUFFERING: state = "buffering"; break;
            case ExoPlayer.STATE_READY: state = player.getPlayWhenReady() ? "playing" : "paused"; break;
            case ExoPlayer.STATE_ENDED: state = "ended"; break;
            default: state = player.getPlayerError() != null ? "error" : "idle"; break;
        }
        // Same rules as VlcPlayer: an unknown length is -1 with the live flag.
        long len = player.getDuration();
        return StateJson.build(state, Math.max(0, player.getCurrentPosition()),
                len > 0 ? len : -1, len <= 0, "exo");
    }

    @Override public boolean isBuffering() { return player.getPlaybackState() == ExoPlayer.STATE_BUFFERING; }

    @Override
    public void onTracksChanged(Tracks tracks) {
        if (sphere != null) return;
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < g.length; i++) {
                if (g.getTrackFormat(i).projectionData != null) {
                    sphere = new RenderOwner(activity, player);
                    view.removeView(surface);
                    view.addView(sphere);
                    return;
                }
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        bridge.reportError(error.getErrorCodeName(), String.valueOf(error.getMessage()));
    }
}
