/*
 * Collects the player entries of an MVP section into a reusable pool. Each <btr> or <ptchr> gets
 * the next PlayerStats slot from createChild, and onChildEnd advances count when that entry
 * closes. copyValues, called by ListenableNetObject.update, copies the first count entries into
 * this list's own pool.
 */
package com.brilavex.net;

import com.brilavex.xml.AttributeLookup;

import java.util.Vector;

/**
 * The list of the most valuable players for a game.
 */
public final class MvpList extends ListenableNetObject {
    /**
     * Element type is PlayerStats.
     */
    private Vector entries;
    private int count;

    public MvpList() {
        this.entries = new Vector();
    }

    private PlayerStats ensureEntry(final int id) {
        while (id >= this.entries.size()) {
            this.entries.addElement(new PlayerStats());
        }
        return (PlayerStats) this.entries.elementAt(id);
    }

    protected final void copyValues(final ListenableNetObject cmp) {
        if (!(cmp instanceof MvpList)) {
            return;
        }
        final MvpList obj = (MvpList) cmp;

        for (int i = 0; i < obj.count; i++) {
            this.ensureEntry(i).copyFrom((PlayerStats) obj.entries.elementAt(i));
        }
        this.count = obj.count;
    }

    /**
     * Only the count is zeroed, and pooled entries keep their old data until refilled;
     * onElementStart relies on this to begin each parse empty.
     */
    public final void reset() {
        this.count = 0;
    }

    public final int getCount() {
        return this.count;
    }

    public final PlayerStats getEntry(final int id) {
        return (PlayerStats) this.entries.elementAt(id);
    }

    public final void onElementStart(final AttributeLookup atts) {
        this.reset();
    }

    public final XmlElementHandler createChild(final String tag) {
        if (tag.equals("btr") || tag.equals("ptchr")) {
            return this.ensureEntry(this.count);
        } else {
            return null;
        }
    }

    public final void onChildEnd(final XmlElementHandler t) {
        if (t instanceof PlayerStats) {
            this.count++;
        }
    }
}
