/*
 * Stand-in for the device's media player. It is not part of the app: together with the Manager
 * next to it, it is placed before the emulator's own javax.microedition.media.Manager on the
 * classpath, so the app gets a working Player in MicroEmulator.
 *
 * The player does not decode or sound anything. realize() opens the http:// locator with
 * Connector and requires a 200 response; start() reads the body on a small thread and throws it
 * away, so a finite body ends with END_OF_MEDIA. Events go to the PlayerListeners in order on one
 * small thread per player, never on the caller's thread, and never while the player is locked.
 * Network calls are never made while the player is locked either, so stop(), close() and
 * deallocate() do not wait for a slow server (close and deallocate drop the connection).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.control.VolumeControl;

final class StandInPlayer implements Player {

    private final String locator;
    private String contentType;
    private int state = UNREALIZED;

    private HttpConnection conn;        // open connection, also while realize() waits for it
    private InputStream in;             // body; null after end of media or an error
    private Thread reader;              // reads while STARTED; null when none is wanted

    private long playedMicros;          // media time gathered before the last start()
    private long startedAt;             // System.currentTimeMillis() of the last start()

    private final Volume volume = new Volume();

    private final Vector listeners = new Vector();
    private final Vector events = new Vector();      // pending {event, data} pairs
    private Thread notifier;

    StandInPlayer(String locator) {
        this.locator = locator;
    }

    // ---- state changes ------------------------------------------------------------------------

    public void realize() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state != UNREALIZED) {
                return;
            }
        }
        HttpConnection c = connect();
        synchronized (this) {
            if (state == UNREALIZED && conn == c) {
                contentType = c.getType();
                state = REALIZED;
                return;
            }
        }
        drop(null, c);
        synchronized (this) {
            if (state == CLOSED || state == UNREALIZED) {
                throw new MediaException("realize interrupted by close or deallocate");
            }
            // else another thread realized the player meanwhile
        }
    }

    public void prefetch() throws MediaException {
        realize();
        HttpConnection c;
        synchronized (this) {
            checkNotClosed();
            if (state != REALIZED) {
                return;
            }
            c = conn;
        }
        if (c == null) {
            c = connect();      // the previous one was dropped by deallocate or end of media
        }
        InputStream s;
        try {
            s = c.openInputStream();
        } catch (IOException e) {
            drop(null, c);
            throw new MediaException("Cannot read " + locator + ": " + e);
        }
        synchronized (this) {
            if (state != REALIZED || conn != c) {
                drop(s, c);
                checkNotClosed();
                throw new MediaException("prefetch interrupted by close or deallocate");
            }
            in = s;
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state == STARTED) {
                return;
            }
            if (state == PREFETCHED && in == null) {
                state = REALIZED;   // played to the end before: prefetch connects again
                playedMicros = 0;
            }
        }
        prefetch();
        synchronized (this) {
            checkNotClosed();
            if (state == STARTED) {
                return;
            }
            if (state != PREFETCHED) {
                throw new MediaException("start interrupted by deallocate");
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            if (reader == null) {
                reader = new Thread(new Runnable() {
                    public void run() {
                        readBody();
                    }
                }, "stand-in player reader");
                reader.setDaemon(true);
                reader.start();
            } else {
                notifyAll();
            }
            post(PlayerListener.STARTED, new Long(playedMicros));
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            pause();
            post(PlayerListener.STOPPED, new Long(playedMicros));
        }
    }

    public void deallocate() {
        InputStream s;
        HttpConnection c;
        synchronized (this) {
            checkNotClosed();
            if (state == STARTED) {
                pause();
                post(PlayerListener.STOPPED, new Long(playedMicros));
            }
            // Dropping conn also interrupts a realize or prefetch waiting for it.
            c = conn;
            conn = null;
            s = in;
            in = null;
            reader = null;
            notifyAll();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
        drop(s, c);
    }

    public void close() {
        InputStream s;
        HttpConnection c;
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                pause();
            }
            state = CLOSED;
            s = in;
            c = conn;
            in = null;
            conn = null;
            reader = null;
            notifyAll();
            post(PlayerListener.CLOSED, null);
        }
        drop(s, c);
        Manager.unregister(this);
    }

    public synchronized int getState() {
        return state;
    }

    // ---- reading ------------------------------------------------------------------------------

    private void readBody() {
        Thread me = Thread.currentThread();
        byte[] buf = new byte[4096];
        InputStream s;
        while (true) {
            synchronized (this) {
                while (reader == me && state == PREFETCHED) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                }
                if (reader != me || state != STARTED) {
                    return;
                }
                s = in;
            }
            String error = null;
            int n;
            try {
                n = s == null ? -1 : s.read(buf);
            } catch (IOException e) {
                n = -1;
                error = e.toString();
            }
            if (n >= 0) {
                continue;
            }
            HttpConnection c = null;
            synchronized (this) {
                if (reader != me || state != STARTED) {
                    return;     // closed or deallocated meanwhile: no event
                }
                pause();
                reader = null;
                in = null;  // a later start() connects again
                c = conn;
                conn = null;
                if (error == null) {
                    post(PlayerListener.END_OF_MEDIA, new Long(playedMicros));
                } else {
                    post(PlayerListener.ERROR, error);
                }
            }
            drop(s, c);
            return;
        }
    }

    /** Opens the locator and checks for a 200 response. conn is set while the answer is awaited. */
    private HttpConnection connect() throws MediaException {
        HttpConnection c;
        try {
            c = (HttpConnection) Connector.open(locator, Connector.READ);
        } catch (Exception e) {
            throw new MediaException("Cannot open " + locator + ": " + e);
        }
        synchronized (this) {
            if (state == CLOSED) {
                drop(null, c);
                throw new IllegalStateException("player is closed");
            }
            conn = c;
        }
        int code;
        try {
            c.setRequestMethod(HttpConnection.GET);
            code = c.getResponseCode();
        } catch (IOException e) {
            dropIfCurrent(c);
            throw new MediaException("Cannot connect to " + locator + ": " + e);
        }
        if (code != HttpConnection.HTTP_OK) {
            dropIfCurrent(c);
            throw new MediaException("HTTP " + code + " from " + locator);
        }
        return c;
    }

    private void dropIfCurrent(HttpConnection c) {
        synchronized (this) {
            if (conn == c) {
                conn = null;
            }
        }
        drop(null, c);
    }

    /** Closes off the caller's thread, as closing a busy connection can take a while. */
    private static void drop(final InputStream s, final HttpConnection c) {
        if (s == null && c == null) {
            return;
        }
        Thread t = new Thread("stand-in player close") {
            public void run() {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception ignored) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** STARTED to PREFETCHED, keeping the media time. Caller holds the lock. */
    private void pause() {
        playedMicros += (System.currentTimeMillis() - startedAt) * 1000;
        state = PREFETCHED;
        notifyAll();
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
    }

    // ---- events -------------------------------------------------------------------------------

    public void addPlayerListener(PlayerListener l) {
        synchronized (this) {
            checkNotClosed();
        }
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        synchronized (this) {
            checkNotClosed();
        }
        listeners.removeElement(l);
    }

    /** Queues an event for the notifier thread; safe to call with the player locked. */
    private void post(String event, Object data) {
        synchronized (events) {
            events.addElement(new Object[] { event, data });
            if (notifier == null) {
                notifier = new Thread(new Runnable() {
                    public void run() {
                        deliver();
                    }
                }, "stand-in player events");
                notifier.setDaemon(true);
                notifier.start();
            }
            events.notify();
        }
    }

    private void deliver() {
        while (true) {
            Object[] ev;
            synchronized (events) {
                while (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                }
                ev = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            String event = (String) ev[0];
            PlayerListener[] ls;
            synchronized (listeners) {
                ls = new PlayerListener[listeners.size()];
                listeners.copyInto(ls);
            }
            for (int i = 0; i < ls.length; i++) {
                try {
                    ls[i].playerUpdate(this, event, ev[1]);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (event == PlayerListener.CLOSED) {
                return;     // nothing is posted after CLOSED
            }
        }
    }

    // ---- the rest of Player -------------------------------------------------------------------

    public synchronized long getMediaTime() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
        if (state == STARTED) {
            return playedMicros + (System.currentTimeMillis() - startedAt) * 1000;
        }
        return playedMicros;
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        throw new MediaException("the stand-in player cannot seek");
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public synchronized String getContentType() {
        checkRealized();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        // the body is played once whatever the count
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] { volume };
    }

    public synchronized Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException("control type is null");
        }
        checkRealized();
        if ("VolumeControl".equals(type)
                || "javax.microedition.media.control.VolumeControl".equals(type)) {
            return volume;
        }
        return null;
    }

    /** Keeps level (0..100) and mute; reports changes with VOLUME_CHANGED. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public void setMute(boolean mute) {
            synchronized (StandInPlayer.this) {
                if (muted != mute) {
                    muted = mute;
                    changed();
                }
            }
        }

        public boolean isMuted() {
            synchronized (StandInPlayer.this) {
                return muted;
            }
        }

        public int setLevel(int newLevel) {
            synchronized (StandInPlayer.this) {
                newLevel = newLevel < 0 ? 0 : (newLevel > 100 ? 100 : newLevel);
                if (level != newLevel) {
                    level = newLevel;
                    changed();
                }
                return level;
            }
        }

        public int getLevel() {
            synchronized (StandInPlayer.this) {
                return level;
            }
        }

        private void changed() {
            if (state != CLOSED) {
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }
    }
}
