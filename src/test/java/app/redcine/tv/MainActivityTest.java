/*
 * Drives the app end to end on Robolectric: it builds MainActivity, pulls out the video box, the
 * web view and the bridge object registered on it, then calls the bridge's methods the way the
 * page script would. Each test waits on the main looper with until() for what the bridge reports
 * back, either its state JSON or the last script it evaluated on the web view. Playback tests use
 * a short WAV written to a temporary folder, or a file path that does not exist to force an error.
 * Some tests reach into private members by reflection or call the engines and renderer directly.
 */
package app.redcine.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Size;

import app.player.vlc.ExoEngine;
import app.player.vlc.NativeBridge;
import app.player.vlc.Player;
import app.player.vlc.VideoBox;
import app.player.vlc.VlcPlayer;
import app.render.FrameRenderer;
import app.render.RenderOwner;

import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.videolan.libvlc.MediaPlayer.Event;
import org.videolan.libvlc.MediaPlayer.TrackDescription;

/**
 * The app's jobs, through the bridge that MainActivity registers, called as the UI's script calls
 * it. The start alone: `mvn -B -ntp test -Dtest=MainActivityTest#start` prints what it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity activity;
    VideoBox videoBox;
    WebView webView;
    NativeBridge bridge;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // added both views and registered the bridge.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view's first child is the root FrameLayout from onCreate; its children
        // follow add order, so the video box is index 0 under the web view at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        videoBox = (VideoBox) root.getChildAt(0);
        webView = (WebView) root.getChildAt(1);
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("RedcineNative");
    }

    /** A file:// URL of two seconds of silence as mono 8 kHz 16-bit PCM WAV. */
    String wav() throws Exception {
        // The 44-byte RIFF header is followed by 32000 data bytes. At 8000 samples/s × 2 bytes
        // (mono, 16-bit), that is 16000 bytes/s, so the clip lasts 2000 ms, which is the duration
        // the Exo test expects.
        ByteBuffer b = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus the 8 bytes of "RIFF" and this field, so 36 +
        // 32000; 16000 is the byte rate and 2 is the block align.
        b.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(32000);
        File f = tmp.newFile("tone.wav");
        Files.write(f.toPath(), b.array());
        return "file://" + f;
    }

    /** Runs the main looper, one task at a time, until done holds; the clock moves without running tasks. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // A 20 s wall-clock limit fails the test with "timed out" instead of hanging when the
        // awaited condition never holds.
        long end = System.currentTimeMillis() + 20_000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Queued tasks run one per pass so done is checked between them. When the looper is
            // idle, the fake clock moves 10 ms to release delayed tasks, and the real 5 ms sleep
            // lets work on other threads post its results.
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                Thread.sleep(5);
            }
        }
    }

    JSONObject state() throws Exception {
        return new JSONObject(bridge.getStateJson());
    }

    void untilState(String state) throws InterruptedException {
        // A plain substring match on the state JSON; org.json writes no spaces, so
        // "state":"playing" matches exactly.
        until(() -> bridge.getStateJson().contains("\"state\":\"" + state + "\""));
    }

    void untilJs(String text) throws InterruptedException {
        until(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(text));
    }

    Player engine() throws Exception {
        // currentEngine is a private field of the bridge, so reflection is the only way to reach
        // the engine object for the checks below.
        Field f = NativeBridge.class.getDeclaredField("currentEngine");
        f.setAccessible(true);
        return (Player) f.get(bridge);
    }

    @Test
    public void start() {
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl()
                + " and registered RedcineNative = " + bridge);
        assertEquals(activity.getString(R.string.ui_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, videoBox.getVisibility());
    }

    @Test
    public void exoPlaysFromPositionPausesResumesSeeksAndStops() throws Exception {
        String url = wav();
        bridge.play(url, "{\"position\":500}");
        untilState("playing");
        JSONObject s = state();
        assertEquals("exo", s.getString("engine"));
        // The engine may already have moved past the requested 500 ms, so only a lower bound
        // holds.
        assertTrue(s.getLong("position") >= 500);
        // 2000 is the WAV's length from wav(); a positive duration is also why live must be false.
        assertEquals(2000, s.getLong("duration"));
        assertFalse(s.getBoolean("live"));
        assertEquals(View.VISIBLE, videoBox.getVisibility());

        bridge.pause();
        untilState("paused");
        // The seek is made while paused so the position stays at exactly 200 and the substring
        // wait can match it.
        bridge.seekTo(200);
        until(() -> bridge.getStateJson().contains("\"position\":200"));
        bridge.resume();
        untilState("playing");
        // A second play builds a new ExoEngine; the released one's view leaves the box.
        bridge.play(url, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A count of one shows the released engine's view left the box before the new one was
        // added.
        assertEquals(1, videoBox.getChildCount());

        bridge.stop();
        untilJs("RedcineNativeEvent(\"state\",{\"state\":\"idle\"");
        assertEquals(View.GONE, videoBox.getVisibility());
    }

    @Test
    public void exoListsAndSelectsTracks() throws Exception {
        bridge.play(wav(), null);
        untilState("playing");
        JSONObject tracks = new JSONObject(bridge.getTracksJson());
        // The WAV has one unlabelled audio track with no language, so the label falls back to
        // "Faixa 0" and the language to "".
        assertEquals("[{\"index\":0,\"label\":\"Faixa 0\",\"language\":\"\",\"selected\":true}]",
                tracks.getJSONArray("audio").toString());
        assertEquals(0, tracks.getJSONArray("text").length());

        bridge.selectTrack("audio", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing index 0 walks the tracks and sets a single override for the audio type.
        assertEquals(1, ((ExoEngine) engine()).player.getTrackSelectionParameters().overrides.size());
    }

    @Test
    public void vlcModePlaysFromPositionKeepsChosenTracksAndExits() throws Exception {
        bridge.setEngine("vlc");
        bridge.play(wav(), "{\"position\":1500}");
        untilState("playing");
        assertEquals("vlc", state().getString("engine"));
        // An exact 1500, not a lower bound: the MediaPlayer used here sends TimeChanged only from
        // setTime, so no playback time is added on top of the start position.
        assertEquals(1500, state().getLong("position"));
        // That MediaPlayer returns null track lists, and the bridge is expected to answer with two
        // empty arrays.
        assertEquals("{\"audio\":[],\"text\":[]}", bridge.getTracksJson());

        VlcPlayer vlc = (VlcPlayer) engine();
        bridge.selectTrack("audio", 2);
        bridge.selectTrack("text", 3);
        // The test waits on the subtitle id, set by the later call; the audio id is then checked
        // directly.
        until(() -> vlc.mp.getSpuTrack() == 3);
        assertEquals(2, vlc.mp.getAudioTrack());

        bridge.exit();
        untilJs("RedcineNativeEvent(\"state\",{\"state\":\"idle\"");
        assertEquals(View.GONE, videoBox.getVisibility());
    }

    @Test
    public void engineModeIsSavedAndOtherValuesIgnored() {
        assertEquals("auto", bridge.getEngine());
        bridge.setEngine("vlc");
        // An unknown mode name is ignored and the saved "vlc" stays.
        bridge.setEngine("mpv");
        assertEquals("vlc", bridge.getEngine());
    }

    @Test
    public void exoErrorFallsBackToVlcOnceThenReportsError() throws Exception {
        // A path under the temp folder that does not exist makes ExoPlayer fail to open it, which
        // starts the switch to VLC.
        bridge.play("file://" + tmp.getRoot() + "/missing.mp4", "{\"position\":700}");
        untilJs("RedcineNativeEvent(\"engine\",{\"engine\":\"vlc\"");
        untilJs("RedcineNativeEvent(\"error\"");
        // The last evaluated script still names the vlc engine, so the error was reported once,
        // after the switch, and no further fallback followed.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"engine\":\"vlc\""));
        JSONObject s = state();
        assertEquals("error", s.getString("state"));
        // The requested 700 ms start position carries over to the VLC attempt even though it
        // fails.
        assertEquals(700, s.getLong("position"));
    }

    @Test
    public void fullscreenAndRectSizeTheVideoAgainstItsParent() {
        View parent = (View) videoBox.getParent();
        int w = parent.getWidth();
        int h = parent.getHeight();
        assertTrue(w > 0 && h > 0);
        // The arguments are fractions of the parent: left 0.5, top 0.25, width 0.5, height 0.5.
        // The expected margins and sizes are w/2, h/4, w/2 and h/2 in integer pixels.
        bridge.setRect(0.5, 0.25, 0.5, 0.5);
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoBox.getLayoutParams();
        assertArrayEquals(new int[] {w / 2, h / 4, w / 2, h / 2}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});

        bridge.fullscreen();
        shadowOf(Looper.getMainLooper()).idle();
        lp = (FrameLayout.LayoutParams) videoBox.getLayoutParams();
        assertArrayEquals(new int[] {0, 0, w, h}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
    }

    @Test
    public void deviceIdentityIsStableAndWellFormed() throws Exception {
        JSONObject d = new JSONObject(bridge.getDeviceJson());
        String mac = d.getString("mac");
        // Six lowercase hex pairs joined by colons.
        assertTrue(mac.matches("[0-9a-f]{2}(:[0-9a-f]{2}){5}"));
        // A low two bits of 10 in the first octet means a locally administered unicast address.
        assertEquals(2, Integer.parseInt(mac.substring(0, 2), 16) & 3);
        // 64 hex digits encode 32 bytes after the "android:" prefix.
        assertTrue(d.getString("secret").matches("android:[0-9a-f]{64}"));
        assertEquals("[\"exo\",\"vlc\"]", d.getJSONArray("engines").toString());
        // A second call must return the same text, so the identity stays stable between calls.
        assertEquals(d.toString(), bridge.getDeviceJson());
    }

    @Test
    public void httpGetAnswersByIdWithStatusBodyOrError() throws Exception {
        // Port 0 lets the system pick a free port; the handler echoes the X-Token request header
        // with status 201, so the callback shows both the status and the header that was sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ("hi " + ex.getRequestHeaders().getFirst("X-Token")).getBytes();
            ex.sendResponseHeaders(201, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
        try {
            bridge.httpGet("a1", url, "{\"X-Token\":\"k9\"}");
            untilJs("RedcineNativeCallback(\"a1\",201,\"hi k9\")");
        } finally {
            server.stop(0);
        }
        // A malformed URL and, after server.stop, a refused connection are both expected to
        // produce status 0 for their ids.
        bridge.httpGet("b2", "not a url", null);
        untilJs("RedcineNativeCallback(\"b2\",0,");
        bridge.httpGet("c3", url, null);
        untilJs("RedcineNativeCallback(\"c3\",0,");
    }

    /** VlcPlayer's cached state from libVLC's events, and the rules of state() and its track lists. */
    @Test
    public void vlcStateFollowsEventsAndItsRules() throws Exception {
        // onEvent is private, so it is invoked by reflection to feed events straight in without
        // playing anything.
        VlcPlayer vlc = new VlcPlayer(activity, bridge);
        Method onEvent = VlcPlayer.class.getDeclaredMethod("onEvent", Event.class);
        onEvent.setAccessible(true);
        // A negative seek before any event still leaves position 0, unknown duration -1 and live
        // true.
        vlc.seekTo(-5);
        assertEquals("{\"state\":\"idle\",\"position\":0,\"duration\":-1,\"live\":true,\"engine\":\"vlc\"}",
                vlc.state().toString());
        onEvent.invoke(vlc, new Event(Event.Playing, 0));
        onEvent.invoke(vlc, new Event(Event.LengthChanged, 9000));
        onEvent.invoke(vlc, new Event(Event.TimeChanged, 4500));
        assertEquals("{\"state\":\"playing\",\"position\":4500,\"duration\":9000,\"live\":false,\"engine\":\"vlc\"}",
                vlc.state().toString());
        assertFalse(vlc.isBuffering());
        onEvent.invoke(vlc, new Event(Event.EndReached, 0));
        assertEquals("ended", vlc.state().getString("state"));
        assertFalse(vlc.isBuffering());
        // A zero length counts as unknown, so live turns true again.
        vlc.length = 0;
        assertTrue(vlc.state().getBoolean("live"));

        // The "Disable" entry with id -1 is expected to be dropped. The null name becomes "Faixa
        // 2", and selected is true only for the id given as 2.
        JSONArray out = VlcPlayer.buildTrackArray(new TrackDescription[] {new TrackDescription(-1, "Disable"),
                new TrackDescription(1, "Stereo"), new TrackDescription(2, null)}, 2);
        assertEquals("[{\"index\":1,\"label\":\"Stereo\",\"language\":\"\",\"selected\":false},"
                + "{\"index\":2,\"label\":\"Faixa 2\",\"language\":\"\",\"selected\":true}]", out.toString());
    }

    /** 360-degree video: a spherical track puts a RenderOwner in ExoEngine's view, driven as the GL thread drives it. */
    @Test
    public void sphericalVideoIsDrawnWithSensorOrientation() {
        ExoEngine engine = new ExoEngine(activity, bridge);
        // Any non-null projection data is enough for onTracksChanged to treat the video as
        // spherical.
        Format video = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
                .setProjectionData(new byte[] {1, 2, 3}).build();
        engine.onTracksChanged(new Tracks(ImmutableList.of(new Tracks.Group(new TrackGroup(video), false,
                new int[] {C.FORMAT_HANDLED}, new boolean[] {true}))));
        // Still one child: the RenderOwner replaced the SurfaceView instead of being added beside
        // it.
        assertEquals(1, engine.view.getChildCount());
        FrameRenderer renderer = ((RenderOwner) engine.view.getChildAt(0)).renderer;
        // The SurfaceView set in ExoEngine's constructor gives the player a known surface size
        // before the GL surface exists.
        assertNotEquals(Size.UNKNOWN, engine.player.getSurfaceSize());
        // The GL callbacks are called on the test thread with null GL arguments, standing in for
        // the GL thread's calls.
        renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // a Surface over the renderer's SurfaceTexture is the player's video output now
        assertEquals(Size.UNKNOWN, engine.player.getSurfaceSize());

        renderer.onSurfaceChanged(null, 1920, 1080);
        float[] sensor = new float[16];
        Matrix.setRotateM(sensor, 0, 30, 0, 1, 0);
        // The fake sensor matrix is a 30° turn about the Y axis, and the pitch is 1 radian.
        renderer.updateOrientation(sensor, 1f);
        renderer.onDrawFrame(null);
        float[] step = new float[16];
        float[] mvp = new float[16];
        // The expected MVP is rebuilt from the renderer's public matrices as projection ×
        // rotationMatrix × sensor × modelMatrix and compared within 1e-5.
        Matrix.multiplyMM(step, 0, sensor, 0, renderer.modelMatrix, 0);
        Matrix.multiplyMM(mvp, 0, renderer.rotationMatrix, 0, step, 0);
        Matrix.multiplyMM(step, 0, renderer.projection, 0, mvp, 0);
        assertArrayEquals(step, renderer.mvpMatrix, 1e-5f);
        // Releases the player created for this test.
        engine.stop();
    }
}
