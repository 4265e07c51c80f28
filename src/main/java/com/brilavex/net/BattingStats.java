/*
 * Holds one batter's line, with game figures and season figures kept as strings and filled from
 * XML values. onValue sends each key to a game field or a season field depending on the inherited
 * seasonal flag, so the same key, such as "ab", lands in atBats or seasonAtBats. onElementEnd
 * formats the average once the element closes. reset and copyFrom handle the superclass part
 * first, then the batting fields.
 */
package com.brilavex.net;

import com.brilavex.utils.StringUtil;
import com.brilavex.xml.XmlException;

public final class BattingStats extends PlayerInfo {
    public String atBats;
    public String runs;
    public String hits;
    public String walks;
    public String homeRuns;
    public String rbi;
    public String stolenBases;
    public String strikeouts;
    public String leftOnBase;
    public String average;
    public String seasonAtBats;
    public String seasonHits;
    public String seasonHomeRuns;
    public String seasonRbi;
    public String seasonStolenBases;

    public final void reset() {
        super.reset();
        this.atBats = null;
        this.runs = null;
        this.hits = null;
        this.walks = null;
        this.homeRuns = null;
        this.rbi = null;
        this.stolenBases = null;
        this.strikeouts = null;
        this.leftOnBase = null;
        this.average = null;
        this.seasonAtBats = null;
        this.seasonHits = null;
        this.seasonHomeRuns = null;
        this.seasonRbi = null;
        this.seasonStolenBases = null;
    }

    public final void copyFrom(BattingStats other) {
        super.copyFrom(other);
        this.atBats = other.atBats;
        this.runs = other.runs;
        this.hits = other.hits;
        this.walks = other.walks;
        this.homeRuns = other.homeRuns;
        this.rbi = other.rbi;
        this.stolenBases = other.stolenBases;
        this.strikeouts = other.strikeouts;
        this.leftOnBase = other.leftOnBase;
        this.average = other.average;
        this.seasonAtBats = other.seasonAtBats;
        this.seasonHits = other.seasonHits;
        this.seasonHomeRuns = other.seasonHomeRuns;
        this.seasonRbi = other.seasonRbi;
        this.seasonStolenBases = other.seasonStolenBases;
    }

    public final void onValue(String key, String value) {
        // Unmatched keys fall through to the superclass handler in both modes.
        if (!this.seasonal) {
            if (key.equals("ab")) {
                this.atBats = value;
            } else if (key.equals("r")) {
                this.runs = value;
            } else if (key.equals("h")) {
                this.hits = value;
            } else if (key.equals("bb")) {
                this.walks = value;
            } else if (key.equals("hr")) {
                this.homeRuns = value;
            } else if (key.equals("rbi")) {
                this.rbi = value;
            } else if (key.equals("sb")) {
                this.stolenBases = value;
            } else if (key.equals("so")) {
                this.strikeouts = value;
            } else if (key.equals("lob")) {
                this.leftOnBase = value;
            } else {
                super.onValue(key, value);
            }
        } else if (key.equals("avg")) {
            this.average = value;
        } else if (key.equals("ab")) {
            this.seasonAtBats = value;
        } else if (key.equals("h")) {
            this.seasonHits = value;
        } else if (key.equals("hr")) {
            this.seasonHomeRuns = value;
        } else if (key.equals("rbi")) {
            this.seasonRbi = value;
        } else if (key.equals("sb")) {
            this.seasonStolenBases = value;
        } else {
            super.onValue(key, value);
        }

    }

    public final void onElementEnd() throws XmlException {
        super.onElementEnd();
        // The average arrives without its leading point: "312" becomes ".312"; an empty or
        // zero-valued average such as "000" becomes ".000".
        if (!StringUtil.isEmpty(this.average) && StringUtil.parseInt(this.average) != 0) {
            this.average = '.' + this.average;
        } else {
            this.average = ".000";
        }

    }
}
