package app.player.vlc;

/** Fábrica das threads de trabalho: nome numerado e daemon, para não segurar o processo. */
public final class ThreadFactory implements java.util.concurrent.ThreadFactory {
    private final int id;

    public ThreadFactory(int id) {
        this.id = id;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "player-worker-" + id);
        t.setDaemon(true);
        return t;
    }
}
