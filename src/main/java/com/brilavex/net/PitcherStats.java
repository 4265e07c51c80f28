/*
 * Stores one pitcher's statistics for today and for the season, on top of the profile fields of
 * PlayerInfo. The seasonal flag, switched by <tday> and <ssn> in PlayerInfo.isChildTag, decides
 * which set of fields a shared tag name such as <ip>, <so> or <era> fills. Names neither branch
 * knows fall through to PlayerInfo.onValue. PlayerInfo.onElementStart calls reset, which is
 * overridden here, so every pitcher element starts with all stats cleared.
 */
package com.brilavex.net;

/**
 * A pitcher's statistic objects.
 */
public final class PitcherStats extends PlayerInfo {
    // daily stats
    public String inningsPitched; // inside <tday>, <ip>
    public String hitsAllowed;    // inside <tday>, <h>
    public String runsAllowed;    // inside <tday>, <r>
    public String earnedRuns;     // inside <tday>, <er>
    public String walksAllowed;   // inside <tday>, <bb>
    public String dailyStrikeouts;    // inside <tday>, <so>
    public String dailyEra;           // inside <tday>, <era>

    // seasonal stats
    public String seasonWins;         // inside <ssn>, <w>
    public String seasonLosses;       // inside <ssn>, <l>
    public String seasonSaves;        // inside <ssn>, <s>
    public String seasonInnings;      // inside <ssn>, <ip>
    public String seasonStrikeouts;   // inside <ssn>, <so>
    public String seasonEra;          // inside <ssn>, <era>
    public String seasonWhip;         // inside <ssn>, <whip>

    /**
     * super.reset runs first and also clears seasonal, so values that come before any <tday> or
     * <ssn> land in the daily fields.
     */
    public final void reset() {
        super.reset();
        this.inningsPitched = null;
        this.hitsAllowed = null;
        this.runsAllowed = null;
        this.earnedRuns = null;
        this.walksAllowed = null;

        this.dailyStrikeouts = null;
        this.dailyEra = null;

        this.seasonWins = null;
        this.seasonLosses = null;
        this.seasonSaves = null;
        this.seasonInnings = null;
        this.seasonStrikeouts = null;
        this.seasonEra = null;
        this.seasonWhip = null;
    }

    /**
     * This overloads PlayerInfo.copyFrom rather than overriding it, so a call through a PlayerInfo
     * reference copies only the base fields. Neither version copies seasonal.
     */
    public final void copyFrom(PitcherStats copy) {
        super.copyFrom(copy);
        this.inningsPitched = copy.inningsPitched;
        this.hitsAllowed = copy.hitsAllowed;
        this.runsAllowed = copy.runsAllowed;
        this.earnedRuns = copy.earnedRuns;
        this.walksAllowed = copy.walksAllowed;

        this.dailyStrikeouts = copy.dailyStrikeouts;
        this.dailyEra = copy.dailyEra;

        this.seasonWins = copy.seasonWins;
        this.seasonLosses = copy.seasonLosses;
        this.seasonSaves = copy.seasonSaves;
        this.seasonInnings = copy.seasonInnings;
        this.seasonStrikeouts = copy.seasonStrikeouts;
        this.seasonEra = copy.seasonEra;
        this.seasonWhip = copy.seasonWhip;
    }

    public final void onValue(final String name, final String value) {
        // For example, <era>3.45</era> after <ssn> sets seasonEra, while the same tag after
        // <tday>, or before either, sets dailyEra.
        if (!this.seasonal) {
            if (name.equals("ip")) {
                this.inningsPitched = value;
            } else if (name.equals("h")) {
                this.hitsAllowed = value;
            } else if (name.equals("r")) {
                this.runsAllowed = value;
            } else if (name.equals("er")) {
                this.earnedRuns = value;
            } else if (name.equals("bb")) {
                this.walksAllowed = value;
            } else if (name.equals("so")) {
                this.dailyStrikeouts = value;
            } else if (name.equals("era")) {
                this.dailyEra = value;
            } else {
                super.onValue(name, value);
            }
        } else {
            if (name.equals("w")) {
                this.seasonWins = value;
            } else if (name.equals("l")) {
                this.seasonLosses = value;
            } else if (name.equals("s")) {
                this.seasonSaves = value;
            } else if (name.equals("ip")) {
                this.seasonInnings = value;
            } else if (name.equals("so")) {
                this.seasonStrikeouts = value;
            } else if (name.equals("era")) {
                this.seasonEra = value;
            } else if (name.equals("whip")) {
                this.seasonWhip = value;
            } else {
                // A daily-only name such as <h> inside <ssn> reaches PlayerInfo and is ignored
                // there, as is a season-only name such as <w> inside <tday>.
                super.onValue(name, value);
            }
        }
    }
}
