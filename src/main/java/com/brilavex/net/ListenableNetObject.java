package com.brilavex.net;

import com.brilavex.utils.Logger;

import java.util.Vector;

/**
 * Network data object base class whose listeners are notified after each update.
 * <p/>
 * An update locks the object, copies the new data into it, unlocks it and then notifies
 * all listeners. The lock methods can be used to exclude updates while performing
 * composite operations.
 */
public abstract class ListenableNetObject extends XmlElementHandler {
    /**
     * Element type is DataHandler
     */
    private Vector listeners;
    /**
     * 0 means free. acquire waits until it is 0 and then raises it to 1. A thread that already
     * holds the lock and calls acquire again waits forever.
     */
    private int busyCount;

    public ListenableNetObject() {
        this.listeners = new Vector();
    }

    protected abstract void copyValues(final ListenableNetObject copy);

    public void prepare() {
    }

    public void reset() {
        this.resetHandler();
    }

    /**
     * Updates this object. This object is locked, performed the update operation, the object is unlocked again,
     * then all listeners are notified.
     *
     * @param copy the source whose data is copied into this object
     */
    public final void update(final ListenableNetObject copy) {
        // If the wait is interrupted, acquire returns false and the update is skipped without any
        // notice.
        if (this.acquire()) {
            this.copyValues(copy);
            this.release();
            // Listeners run after release, so they can acquire this object themselves without
            // blocking.
            this.notifyListeners();
        }
    }

    public final boolean acquire() {
        synchronized (this) {
            while (this.busyCount > 0) {
                try {
                    this.wait();
                } catch (final Throwable t) {
                    return false;
                }
            }
            this.busyCount++;
        }
        return true;
    }

    /**
     * Call only after acquire returned true.
     */
    public final void release() {
        synchronized (this) {
            this.busyCount--;
            this.notifyAll();
        }
    }

    /**
     * Adds a listener; null is ignored.
     *
     * @param handler the listener to add
     */
    public final void addListener(final DataHandler handler) {
        if (handler != null) {
            this.listeners.addElement(handler);
        }
    }

    /**
     * Removes a listener.
     *
     * @param handler the listener to remove
     */
    public final void removeListener(final DataHandler handler) {
        if (handler != null) {
            this.listeners.removeElement(handler);
        }
    }

    /**
     * Runs on the updating thread. A listener's exception is logged and does not stop the rest
     * from being notified.
     */
    final void notifyListeners() {
        for (int i = 0; i < this.listeners.size(); i++) {
            final DataHandler l = (DataHandler) this.listeners.elementAt(i);

            try {
                l.handle(this);
            } catch (final Throwable tw) {
                Logger.logAtLevel(0, "Exception during netObjectUpdated");
                Logger.logAtLevel(0, tw.toString());
                tw.printStackTrace();
            }
        }
    }
}
