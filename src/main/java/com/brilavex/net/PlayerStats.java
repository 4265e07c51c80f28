/*
 * Holds one tracked player's summary stats as strings read from an XML element, with batting
 * fields and pitching fields side by side in one object. onElementStart records from the element's
 * tag whether it is a batter, onValue fills the field matching each short key, and clear resets
 * the fields before reuse.
 */
package com.brilavex.net;

import com.brilavex.xml.AttributeLookup;

public final class PlayerStats extends XmlElementHandler {
    public String id;
    public String average;
    public String record;
    public String runs;
    public String rbi;
    public String stolenBases;
    public String homeRuns;
    public String era;
    public String inningsPitched;
    public String hits;
    public String runsAllowed;
    public String earnedRuns;
    public String walks;
    public String strikeouts;
    public String position;
    public boolean isBatter;

    /**
     * Assigns field by field, so both objects then share the same String instances.
     */
    public final void copyFrom(PlayerStats other) {
        this.id = other.id;
        this.average = other.average;
        this.record = other.record;
        this.runs = other.runs;
        this.rbi = other.rbi;
        this.stolenBases = other.stolenBases;
        this.homeRuns = other.homeRuns;
        this.era = other.era;
        this.inningsPitched = other.inningsPitched;
        this.hits = other.hits;
        this.runsAllowed = other.runsAllowed;
        this.earnedRuns = other.earnedRuns;
        this.walks = other.walks;
        this.strikeouts = other.strikeouts;
        this.isBatter = other.isBatter;
    }

    public final void clear() {
        // The base reset clears the handler's tag and buffers so the object can take a new
        // element.
        super.clear();
        this.id = null;
        this.average = null;
        this.record = null;
        this.runs = null;
        this.rbi = null;
        this.stolenBases = null;
        this.homeRuns = null;
        this.era = null;
        this.inningsPitched = null;
        this.hits = null;
        this.runsAllowed = null;
        this.earnedRuns = null;
        this.walks = null;
        this.strikeouts = null;
        this.isBatter = false;
    }

    public final void onElementStart(AttributeLookup attributes) {
        super.onElementStart(attributes);
        // The tag was just set by the base startTag, so a "btr" element marks a batter and any
        // other tag a non-batter.
        this.isBatter = this.tag.equals("btr");
    }

    public final void onValue(String key, String value) {
        // Keys not listed are ignored, and "r" and "runs" fill different fields, runsAllowed and
        // runs.
        if (key.equals("id")) {
            this.id = value;
        } else if (key.equals("avg")) {
            this.average = value;
        } else if (key.equals("rec")) {
            this.record = value;
        } else if (key.equals("runs")) {
            this.runs = value;
        } else if (key.equals("rbi")) {
            this.rbi = value;
        } else if (key.equals("sb")) {
            this.stolenBases = value;
        } else if (key.equals("hr")) {
            this.homeRuns = value;
        } else if (key.equals("era")) {
            this.era = value;
        } else if (key.equals("ip")) {
            this.inningsPitched = value;
        } else if (key.equals("h")) {
            this.hits = value;
        } else if (key.equals("r")) {
            this.runsAllowed = value;
        } else if (key.equals("er")) {
            this.earnedRuns = value;
        } else if (key.equals("bb")) {
            this.walks = value;
        } else if (key.equals("so")) {
            this.strikeouts = value;
        }

    }
}
