/*
 * Holds the home and away values from <h> and <a> as raw strings, with copyFrom and clear for
 * reuse; other tags are ignored.
 */
package com.brilavex.net;

/**
 * Home and away team data object.
 */
public final class MatchupTeams extends XmlElementHandler {
    /**
     * Kept as unparsed text; null until an <h> value arrives or after clear.
     */
    public String homeRuns;     // <h>
    public String awayRuns;     // <a>

    public final void clear() {
        this.homeRuns = null;
        this.awayRuns = null;
    }

    public final void copyFrom(final MatchupTeams rhs) {
        this.homeRuns = rhs.homeRuns;
        this.awayRuns = rhs.awayRuns;
    }

    public final void onValue(final String name, final String value) {
        if (name.equals("h")) {
            this.homeRuns = value;
        } else if (name.equals("a")) {
            this.awayRuns = value;
        }
    }
}
