package com.brilavex.net;

/**
 * Home and away team data object.
 */
public final class MatchupTeams extends XmlElementHandler {
    public String homeTeam;     // <h>
    public String awayTeam;     // <a>

    /**
     * Nothing else resets these fields, so clear must be called before a parse if old teams should
     * not survive.
     */
    public final void clear() {
        this.homeTeam = null;
        this.awayTeam = null;
    }

    public final void copyFrom(final MatchupTeams rhs) {
        this.homeTeam = rhs.homeTeam;
        this.awayTeam = rhs.awayTeam;
    }

    /**
     * Other tags are ignored. A missing <h> or <a> leaves the earlier value in place.
     */
    public final void onValue(final String name, final String value) {
        if (name.equals("h")) {
            this.homeTeam = value;
        } else if (name.equals("a")) {
            this.awayTeam = value;
        }
    }
}
