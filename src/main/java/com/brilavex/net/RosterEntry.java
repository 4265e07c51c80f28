/*
 * Holds one player's id, name and position from <id>, <n> and <pos>. resetHandler clears them
 * along with the base handler state so the entry can be refilled, and copyFrom duplicates them.
 */
package com.brilavex.net;

/**
 * A single roster entry containing a player's ID, name, and position.
 */
public final class RosterEntry extends XmlElementHandler {
    public String playerId;   // <id>
    public String playerName; // <n>
    public String position;   // <pos>

    public final void copyFrom(final RosterEntry entry) {
        this.playerId = entry.playerId;
        this.playerName = entry.playerName;
        this.position = entry.position;
    }

    public final void resetHandler() {
        super.resetHandler();
        this.playerId = null;
        this.playerName = null;
        this.position = null;
    }

    /**
     * Other tag names are ignored, and earlier values stay in place.
     */
    public final void onValue(final String name, final String value) {
        if (name.equals("id")) {
            this.playerId = value;
        } else if (name.equals("n")) {
            this.playerName = value;
        } else if (name.equals("pos")) {
            this.position = value;
        }
    }
}
