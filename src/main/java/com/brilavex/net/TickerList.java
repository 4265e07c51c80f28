package com.brilavex.net;

import com.brilavex.xml.AttributeLookup;

import java.util.Vector;

/**
 * The list of games taken from the <game> values. This is a simple list of game names.
 */
public final class TickerList extends ListenableNetObject {
    public Vector games;    // element type is String

    public TickerList() {
        this.games = new Vector();
    }

    /**
     * Empties the list without notifying listeners.
     */
    public final void clear() {
        this.games.removeAllElements();
    }

    public final void onElementStart(final AttributeLookup atts) {
        // Each new <ticker> element starts from an empty list, so repeated parses do not pile up
        // games.
        this.games.removeAllElements();
        super.onElementStart(atts);
    }

    public final void onValue(final String name, final String value) {
        if (name.equals("game")) {
            this.games.addElement(value);
        }
    }

    /**
     * The source's game names are copied into this object's own vector, so a later parse into the
     * source leaves this list unchanged.
     */
    protected final void copyValues(final ListenableNetObject cmp) {
        if (!(cmp instanceof TickerList)) {
            return;
        }
        final TickerList list = (TickerList) cmp;

        this.games.removeAllElements();
        for (int i = 0; i < list.games.size(); i++) {
            this.games.addElement(list.games.elementAt(i));
        }
    }
}
