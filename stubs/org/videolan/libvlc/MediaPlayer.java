/*
 * Stand-in for libVLC's MediaPlayer (stubs/): libVLC's core is native Android code that cannot load
 * on this JVM. Towards its caller it acts as libVLC does: setMedia only sets the media and play()
 * starts it by opening the media's URI, reporting Playing when it can be read and EncounteredError
 * when it cannot; pause, stop and setTime report Paused, Stopped and TimeChanged. Events reach the
 * listener on the main looper. It has no demuxer or decoder, so it finds no tracks; the chosen
 * track ids are kept and returned.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int Buffering = 4;
        public static final int EncounteredError = 5;
        public static final int EndReached = 6;
        public static final int TimeChanged = 7;
        public static final int LengthChanged = 8;
        public static final int ESAdded = 9;
        public static final int ESDeleted = 10;

        public final int type;
        private final long value;

        public Event(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public long getTimeChanged() { return value; }

        public long getLengthChanged() { return value; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private int audioTrack = -1;
    private int spuTrack = -1;

    public MediaPlayer(LibVLC libVlc) {}

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {}

    public void setMedia(Media media) { this.media = media; }

    public void play() {
        if (media == null) return;
        try (InputStream in = "file".equals(media.uri.getScheme()) ? new FileInputStream(media.uri.getPath())
                : new URL(media.uri.toString()).openStream()) {
            report(in.read() >= 0 ? Event.Playing : Event.EncounteredError, 0);
        } catch (Exception e) {
            report(Event.EncounteredError, 0);
        }
    }

    public void pause() { report(Event.Paused, 0); }

    public void stop() { report(Event.Stopped, 0); }

    public void setTime(long time) { report(Event.TimeChanged, time); }

    public void setAudioTrack(int id) { audioTrack = id; }

    public void setSpuTrack(int id) { spuTrack = id; }

    public int getAudioTrack() { return audioTrack; }

    public int getSpuTrack() { return spuTrack; }

    public TrackDescription[] getAudioTracks() { return null; }

    public TrackDescription[] getSpuTracks() { return null; }

    private void report(int type, long value) {
        Event event = new Event(type, value);
        handler.post(() -> { if (listener != null) listener.onEvent(event); });
    }
}
