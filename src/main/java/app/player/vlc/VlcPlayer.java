/*
 * Wraps a libVLC MediaPlayer behind the Player interface and renders into a VLCVideoLayout.
 * Control calls update cached fields at once, then queue the real MediaPlayer call on a single
 * worker thread, so native calls run in the order they were made. Player events come back through
 * onEvent, which rewrites the cached state, position and length that state() and isBuffering()
 * read, and the end flag. Track lists are rebuilt as JSON whenever an elementary stream is added or
 * removed.
 */
package app.player.vlc;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.redcine.tv.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/** Player de vídeo sobre o libVLC. */
public final class VlcPlayer implements Player {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final VLCVideoLayout layout;
    public final LibVLC libVlc;
    public final MediaPlayer mp;
    public final NativeBridge bridge;
    // worker serial: as chamadas ao MediaPlayer saem da main thread.
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory(1));
    public String state = "idle";
    /**
     * Cached position in ms, written by load, seekTo and TimeChanged events, so readers never
     * query the native player.
     */
    public volatile long position;
    /**
     * Length in ms; -1 until a LengthChanged event reports it, and reset to -1 on every load.
     */
    public volatile long length = -1;
    public volatile boolean ended;
    /**
     * Always an object holding audio and text arrays, so getTracks can return it as is.
     */
    public volatile JSONObject tracks = emptyTracks();
    public float speed;
    public boolean attached;

    public VlcPlayer(MainActivity activity, NativeBridge bridge) {
        this.bridge = bridge;
        layout = new VLCVideoLayout(activity);
        layout.setBackgroundColor(Color.BLACK);
        layout.setFocusable(false);
        ArrayList<String> opts = new ArrayList<>(Arrays.asList("--network-caching=2000", "--http-reconnect",
                "--no-stats",
                "--aout=opensles",
                "--no-audio-time-stretch", "--no-drop-late-frames", "--no-skip-frames",
                "--avcodec-skiploopfilter=1"));
        libVlc = new LibVLC(activity, opts);
        mp = new MediaPlayer(libVlc);
        mp.setEventListener(this::onEvent);
    }

    @Override public String getName() { return "vlc"; }

    @Override public View getView() { return layout; }

    @Override
    public void load(String url, long seekMs, String userAgent) {
        // anexa a view ao player só na primeira carga
        if (!attached) {
            mp.attachViews(layout, null, true, false);
            attached = true;
        }
        Media media = new Media(libVlc, Uri.parse(url));
        media.setHWDecoderEnabled(true, false);
        media.addOption(":http-user-agent=" + userAgent);
        // start-time takes seconds: seekMs 90500 becomes :start-time=90.5; a zero or negative
        // offset adds no option.
        if (seekMs > 0) media.addOption(":start-time=" + (seekMs / 1000.0));
        state = "buffering";
        ended = false;
        // Fields are reset before the media is queued, so state() at once reports buffering at the
        // requested offset, with unknown length and no tracks, until the new media's events
        // arrive.
        position = seekMs >= 0 ? seekMs : 0;
        length = -1;
        tracks = emptyTracks();
        runOnWorker(() -> {
            mp.setMedia(media);
            media.release();
            mp.play();
        });
    }

    @Override public void pause() { runOnWorker(mp::pause); }

    @Override public void resume() { runOnWorker(mp::play); }

    @Override public void seekTo(long ms) {
        // Set ahead of the native seek so state() shows the target before the next TimeChanged;
        // negative targets read as 0.
        position = ms >= 0 ? ms : 0;
        runOnWorker(() -> mp.setTime(ms));
    }

    @Override public void stop() {
        state = "idle";
        runOnWorker(mp::stop);
    }

    @Override public JSONObject getTracks() { return tracks; }

    @Override
    public void selectTrack(String kind, int index) {
        runOnWorker(() -> {
            // Any kind other than audio selects the subtitle track; index is the libVLC track id
            // that buildTrackArray exports.
            if ("audio".equals(kind)) mp.setAudioTrack(index);
            else mp.setSpuTrack(index);
        });
    }

    @Override
    public JSONObject state() throws JSONException {
        // Read once because the volatile field may change between checks; a length of 0 or -1 is
        // passed as -1 with the true flag, and position is clamped at 0.
        long len = length;
        return StateJson.build(state, Math.max(0, position), len > 0 ? len : -1, len <= 0, "vlc");
    }

    @Override public boolean isBuffering() { return "buffering".equals(state); }

    public void runOnWorker(Runnable action) {
        try {
            executor.execute(action);
        } catch (RejectedExecutionException ignored) {
            // executor encerrado: a chamada é descartada
        }
    }

    private void onEvent(MediaPlayer.Event e) {
        switch (e.type) {
            case MediaPlayer.Event.Playing: state = "playing"; break;
            case MediaPlayer.Event.Paused: state = "paused"; break;
            case MediaPlayer.Event.Stopped: state = "idle"; break;
            case MediaPlayer.Event.Buffering: state = "buffering"; break;
            case MediaPlayer.Event.EncounteredError:
                state = "error";
                bridge.reportError("VLC_ERROR", "libVLC não conseguiu reproduzir a mídia");
                break;
            // The end is reported as ended, not as buffering; the flag stays set until the next load.
            case MediaPlayer.Event.EndReached: state = "ended"; ended = true; break;
            case MediaPlayer.Event.TimeChanged: position = e.getTimeChanged(); break;
            case MediaPlayer.Event.LengthChanged: length = e.getLengthChanged(); break;
            case MediaPlayer.Event.ESAdded:
            case MediaPlayer.Event.ESDeleted: refreshTracks(); break;
            default: break;
        }
    }

    private void refreshTracks() {
        // Runs on the worker after any queued setMedia or selectTrack, and replaces tracks in one
        // volatile write, so readers never see a half-built object.
        runOnWorker(() -> {
            try {
                tracks = new JSONObject()
                        .put("audio", buildTrackArray(mp.getAudioTracks(), mp.getAudioTrack()))
                        .put("text", buildTrackArray(mp.getSpuTracks(), mp.getSpuTrack()));
            } catch (JSONException ignored) {
            }
        });
    }

    public static JSONArray buildTrackArray(MediaPlayer.TrackDescription[] list, int selected)
            throws JSONException {
        JSONArray out = new JSONArray();
        if (list == null) return out;
        for (MediaPlayer.TrackDescription td : list) {
            if (td.id < 0) continue; // -1 é o "desativado" sintético do libVLC
            out.put(new JSONObject()
                    .put("index", td.id)
                    .put("label", td.name != null ? td.name : "Faixa " + td.id)
                    .put("language", "")
                    .put("selected", td.id == selected));
        }
        return out;
    }

    public static JSONObject emptyTracks() {
        try {
            return new JSONObject().put("audio", new JSONArray()).put("text", new JSONArray());
        } catch (JSONException e) {
            // repassa a JSONException sem embrulhar
            throw VlcPlayer.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
