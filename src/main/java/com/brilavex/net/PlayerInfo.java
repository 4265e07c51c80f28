/*
 * Parses a player's identity and profile fields from tags such as <id>, <fn>, <ln> and <pos>. It
 * also tracks, through seasonal, whether the parser is inside a <tday> or <ssn> section, so
 * subclasses like PitcherStats can route stats that share a tag name. Each element start calls the
 * overridable reset, so a reused instance does not mix two players' data. copyFrom copies the
 * profile fields from one instance to another.
 */
package com.brilavex.net;

import com.brilavex.xml.AttributeLookup;

/**
 * Base class for player information objects (e.g. PitcherStats).
 *
 */
public class PlayerInfo extends XmlElementHandler {

    public String playerId;     // <id>

    public String firstName;        // <fn>
    public String lastName;         // <ln>
    public String position;         // <pos>
    public String team;             // <team>
    public String teamName;         // <teamsname>
    public String bats;             // <bats>
    public boolean throwsLeft;      // <thrwl>
    public String height;           // <hgt>
    public String weight;           // <wgt>
    public String birthDate;        // <dob>
    public String jerseyNumber;     // <jnum>

    // set by a <ssn> tag (season stats), cleared by a <tday> tag (today's stats)
    public boolean seasonal;

    /**
     * Subclasses extend this and call it first; apart from isChildTag, it is the only place that
     * changes seasonal.
     */
    public void reset() {
        this.playerId = null;
        this.firstName = null;
        this.lastName = null;
        this.position = null;
        this.team = null;
        this.teamName = null;
        this.bats = null;
        this.throwsLeft = false;
        this.height = null;
        this.weight = null;
        this.birthDate = null;
        this.jerseyNumber = null;
        this.seasonal = false;
    }

    /**
     * Copies the profile fields only; seasonal keeps this object's own value.
     */
    public final void copyFrom(PlayerInfo obj) {
        this.playerId = obj.playerId;
        this.firstName = obj.firstName;
        this.lastName = obj.lastName;
        this.position = obj.position;
        this.team = obj.team;
        this.teamName = obj.teamName;
        this.bats = obj.bats;
        this.throwsLeft = obj.throwsLeft;
        this.height = obj.height;
        this.weight = obj.weight;
        this.birthDate = obj.birthDate;
        this.jerseyNumber = obj.jerseyNumber;
    }

    /**
     * Any other tag is refused and leaves seasonal unchanged.
     */
    public final boolean isChildTag(final String tag) {
        if (tag.equals("tday")) {
            this.seasonal = false;
            return true;
        } else if (tag.equals("ssn")) {
            this.seasonal = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * super.onElementStart is not called, so opening an element runs only the reset.
     */
    public final void onElementStart(final AttributeLookup atts) {
        this.reset();
    }

    public void onValue(final String name, final String value) {
        if (name.equals("id")) {
            this.playerId = value;
        } else if (name.equals("fn")) {
            this.firstName = value;
        } else if (name.equals("ln")) {
            this.lastName = value;
        } else if (name.equals("pos")) {
            this.position = value;
        } else if (name.equals("team")) {
            this.team = value;
        } else if (name.equals("teamsname")) {
            this.teamName = value;
        } else if (name.equals("bats")) {
            this.bats = value;
        } else if (name.equals("thrwl")) {
            // The presence of <thrwl> alone sets throwsLeft; its text is not read, and only reset
            // clears it.
            this.throwsLeft = true;
        } else if (name.equals("hgt")) {
            this.height = value;
        } else if (name.equals("wgt")) {
            this.weight = value;
        } else if (name.equals("dob")) {
            this.birthDate = value;
        } else if (name.equals("jnum")) {
            this.jerseyNumber = value;
        }
    }
}
