package com.brilavex.net;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import com.brilavex.utils.UrlSigner;

import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A controller class for video streaming. Holds a separate thread that controls the video
 * playback and registers callbacks.
 *
 */
public final class StreamingManager implements Runnable, PlayerListener {
    private Vector listeners;

    private Player player;
    /**
     * Opened by the player's "closed" event. closeCurrent waits on it.
     */
    private com.brilavex.utils.WaitSignal closedSignal;
    /**
     * Opened by notifyStarted. run waits on it after announcing state 1, before creating any
     * player.
     */
    private com.brilavex.utils.WaitSignal stateSignal;

    /**
     * The URL requested by the user.
     */
    private String nextUrl;

    /**
     * The URL to be used to create the player.
     */
    private String realUrl;

    /**
     * Set by stop(). It ends the run loop and makes run abandon a start that is still in
     * progress. setNextUrl clears it and starts a new streaming thread.
     */
    private boolean stopped;

    private VolumeControl volumeControl;

    public StreamingManager() {
        super();
        this.listeners = new Vector();
        this.stateSignal = new com.brilavex.utils.WaitSignal();
        this.closedSignal = new com.brilavex.utils.WaitSignal();

        // Keep this at end of constructor!
        final Thread t = new Thread(this, "GD:StreamingManager");
        // Started last because run uses listeners and both signals. Starting it earlier could let
        // the thread see them still null.
        t.start();
    }

    /**
     * Reports false when the current player offered no VolumeControl, or when there is no player.
     */
    public final boolean isMuted() {
        if (this.volumeControl != null) {
            return this.volumeControl.isMuted();
        } else {
            return false;
        }
    }

    /**
     * Does nothing unless GDApp.muteAllowed is set. Otherwise it flips the player's current mute
     * state.
     */
    public final void toggleMute() {
        if (!GDApp.muteAllowed) {
            return;
        }

        if (this.volumeControl != null) {
            final boolean newMute = !this.volumeControl.isMuted();
            Logger.logDefault("==Setting mute to " + newMute);
            this.volumeControl.setMute(newMute);
        } else {
            Logger.logDefault("==No VC, can't change mute");
        }
    }

    public final void setNextUrl(final String url) {
        synchronized (this) {
            // Only the latest URL is kept. A URL set before run picks it up replaces the earlier
            // one.
            this.nextUrl = url;
            if (this.stopped) {
                this.stopped = false;
                new Thread(this, "GD:StreamingManager").start();
            }
            // Wakes the streaming thread if it is waiting for a URL.
            this.notify();
        }
    }

    /**
     * Stops and closes the current player, waits for its "closed" event, tells listeners state 0
     * (even when there was no player) and then re-enables canvas duplicates on a separate thread.
     */
    public final void closeCurrent() {
        Logger.logDefault("==closeCurrent");

        final long savedEnableInterval = WidgetCanvas.instance.getDuplicateInterval();
        // Duplicates are turned off only when an interval was set. The re-enable thread below runs
        // either way.
        if (savedEnableInterval > 0) {
            WidgetCanvas.instance.disableDuplicates();
        }

        synchronized (this) {
            Logger.logDefault("==ST:Stop all");
            if (this.player != null) {
                try {
                    // Reset before stop/close, so an open left over from an earlier close cannot
                    // end this wait early.
                    this.closedSignal.reset();
                    try {
                        this.player.stop();
                    } catch (final Exception e) {
                        Logger.logDefault("==While stopping player");
                        Logger.logDefault(e.toString());
                    }
                    try {
                        this.player.close();
                    } catch (final Exception e) {
                        Logger.logDefault("==While closing player");
                        Logger.logDefault(e.toString());
                    }

                    // wait for "closed" event to occur on other thread
                    Logger.logDefault("==Waiting for closed event");
                    // The wait is bounded to 2000 ms, so a player that never reports "closed"
                    // cannot block here for good. The code continues after the timeout too.
                    this.closedSignal.awaitTimeout(2000);
                    Logger.logDefault("==Closed event occured");
                } catch (final Throwable e) {
                    Logger.logDefault("==While stopping player");
                    Logger.logDefault(e.toString());
                }

                // Cleared even if stop or close threw, so the next stream always starts from no
                // player.
                this.volumeControl = null;
                this.player = null;
            }

            this.notifyStateChange(0);
        }

        Logger.logDefault("==closeCurrent finished");

        final Thread t = new Thread() {
            private final long delay = savedEnableInterval;

            public final void run() {
                try {
                    // Waits twice the saved interval. For example, an interval of 500 ms
                    // re-enables duplicates after 1000 ms.
                    sleep(this.delay * 2);
                } catch (final Exception ex) {
                }

                WidgetCanvas.instance.enableDuplicates();
            }
        };

        t.start();
    }

    public final void stop() {
        synchronized (this) {
            // Set before closeCurrent and notify, so the woken thread sees it and leaves the loop.
            // closeCurrent's own lock on this re-enters the lock already held here.
            this.stopped = true;
            this.closeCurrent();
            this.notify();
        }
        // Also lets run through its wait for notifyStarted, so it sees stopped and ends.
        this.stateSignal.permit();
    }

    /**
     * Adds the video state change listener.
     * @param listener the listener to add; null is ignored.
     */
    public final void addListener(final IntCallback listener) {
        if (listener != null) {
            this.listeners.addElement(listener);
        }
    }

    /**
     * Removes the video state change listener.
     * @param listener the listener to remove.
     */
    public final void removeListener(final IntCallback listener) {
        this.listeners.removeElement(listener);
    }

    /**
     * Notifies any listener added by {@link #addListener(IntCallback)} of video state change.
     * @param state a number indicating the state of the player.
     */
    private void notifyStateChange(final int state) {
        // States used here: 0 after closing, 1 when a new URL has been taken, 2 when the player
        // reports "started".
        Logger.logDefault("==updateState to " + state);

        for (int i = 0; i < this.listeners.size(); i++) {
            final IntCallback listener = (IntCallback) this.listeners.elementAt(i);

            // An exception from one listener is logged and does not stop the others from being
            // notified.
            try {
                listener.onStateChange(state);
            } catch (final Throwable t) {
                t.printStackTrace();
                Logger.logDefault("==EX in streamingStateChange");
                Logger.logDefault(t.toString());
            }
        }
    }

    /**
     * Must be called after state 1 is reported, or run stays blocked in stateSignal.await() until
     * stop, and no player is created.
     */
    public final void notifyStarted() {
        this.stateSignal.open();
    }

    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        Logger.logDefault("==PU:" + event);
        // The event names are compared by reference, relying on the player passing the
        // interned event name constants.
        if (event == "started") {
            // State 2 is reported only while a player is held. A late "started" after closeCurrent
            // is dropped.
            if (this.player != null) {
                this.notifyStateChange(2);
            }
        } else if (event == "closed") {
            // Releases closeCurrent's wait. This method takes no lock, so the event can arrive
            // while closeCurrent holds the monitor.
            this.closedSignal.open();
        }
    }

    // Streaming thread: waits for a requested URL, closes the current player and
    // then creates, realizes, prefetches and starts a new one, giving up as soon as
    // the manager is stopped or another URL is requested.
    public final void run() {
        while (!this.stopped) {
            if (this.nextUrl == null) {
                try {
                    synchronized (this) {
                        Logger.logDefault("==Streaming Thread waiting");
                        // Checked again under the lock, so a URL or stop set since the check above
                        // is not missed. After waking, continue re-checks both stopped and nextUrl.
                        if (this.nextUrl == null && !this.stopped) {
                            this.wait();
                        }
                        continue;
                    }
                } catch (final Throwable t) {
                    Logger.logDefault("==While waiting in Streaming Thread");
                    Logger.logDefault(t.toString());
                    continue;
                }
            }

            try {
                Logger.logDefault("=== Starting new stream ===");
                // The previous player is closed before the new URL is taken.
                this.closeCurrent();

                synchronized (this) {
                    this.realUrl = UrlSigner.buildDownloadUrl(this.nextUrl, GDApp.carrierId);
                    Logger.logDefault("==nextURL is");
                    Logger.logDefault(this.nextUrl);
                    // Cleared under the lock, so any URL set from here on shows up as nextUrl !=
                    // null, and this start is abandoned in favour of it.
                    this.nextUrl = null;
                    Logger.logDefault("==realURL is");
                    Logger.logDefault(this.realUrl);
                }

                this.notifyStateChange(1);
                // Blocks until notifyStarted is called.
                this.stateSignal.await();
                // After each blocking step, the start is abandoned if the manager stopped, a newer
                // URL arrived, or closeCurrent cleared player meanwhile.
                if (this.stopped || this.nextUrl != null) {
                    continue;
                }

                Logger.logDefault("==createPlayer");
                Player newPlayer = Manager.createPlayer(this.realUrl);
                newPlayer.addPlayerListener(this);
                // Stored before realize, so a closeCurrent on another thread can stop and close
                // this player while it is still being set up.
                this.player = newPlayer;
                if (this.stopped || this.nextUrl != null || this.player == null) {
                    continue;
                }

                Logger.logDefault("==realize");
                newPlayer.realize();
                if (this.stopped || this.nextUrl != null || this.player == null) {
                    continue;
                }

                if (newPlayer instanceof Controllable) {
                    // Can be null. Mute then reports false, and toggleMute only logs.
                    this.volumeControl = (VolumeControl) newPlayer.getControl("javax.microedition.media.control.VolumeControl");
                    if (this.volumeControl != null) {
                        Logger.logDefault("==Got volume control");
                    } else {
                        Logger.logDefault("==Player controllable but could not get volume control");
                    }
                } else {
                    Logger.logDefault("==Player not controllable, no volume control");
                }

                Logger.logDefault("==prefetch");
                newPlayer.prefetch();
                Logger.logDefault("==prefetch returned");
                if (this.stopped || this.nextUrl != null || this.player == null) {
                    continue;
                }

                Logger.logDefault("==start");
                newPlayer.start();
            } catch (final Throwable t) {
                Logger.logDefault("==Ex streaming");
                Logger.logDefault(t.toString());
                t.toString();
                // Any failure closes whatever was opened, and the loop goes back to waiting for
                // the next URL.
                this.closeCurrent();
            }
        }

    }
}
