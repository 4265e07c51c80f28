/*
 * Holds the live state of one game: the score, current pitcher and batter, count, inning, runners,
 * last play and a list of pitch chart events. Parsing fills it in place. onElementStart clears it,
 * and the <pchr>/<btr> tags decide whether the next <n> and <id> belong to the pitcher or the
 * batter. createChild hands out a reused ChartEvent for each <p>, and onChildEnd counts it.
 * GameData copies a parsed instance into a live one through copyValues, which
 * ListenableNetObject.update calls before notifying listeners.
 */
package com.brilavex.net;

import com.brilavex.utils.StringUtil;
import com.brilavex.xml.AttributeLookup;
import com.brilavex.xml.XmlException;

import java.util.Vector;

/**
 * Current data about a single game, child of GameData.
 * Also includes last play info and pitch charts child nodes.
 */
public final class GameDetails extends ListenableNetObject {
    public int homeRuns;                // <hruns>
    public int awayRuns;                // <aruns>
    public String pitcherName;          // <n> (inside <pchr>, inPitcher==true)
    public String era;                  // <era>
    public String pitcherId;            // <id> (inside <pchr>, inPitcher==true)
    public String batterName;           // <n>
    public String battingAverage;       // <avg>
    public String batterId;             // <id>
    /**
     * Pool of ChartEvent objects; only the first pitchCount entries belong to the current game,
     * and the rest are kept for reuse.
     */
    private final Vector pitches = new Vector(); // element type is ChartEvent
    private int pitchCount;             // number of occupied entries in pitches Vector

    //
    // The "last play" information
    //
    public String lastPlay;             // <lstr>
    public int strikes;                 // <ks>
    public int balls;                   // <bls>
    public int outs;                    // <o>
    public int inning;                  // <in>
    public boolean inningBottom;        // <inbot>
    public String runnerOnFirst;        // <f>
    public String runnerOnSecond;       // <s>
    public String runnerOnThird;        // <t>
    public String play;                 // <play>
    public String scoring;              // <scrng>

    /**
     * Because clear leaves this alone, an <n> or <id> that arrives before any <pchr> or <btr> goes
     * to the role selected last, or to the batter if none ever was.
     */
    private boolean inPitcher;     // true inside <pchr>, false inside <btr>

    /**
     * Zeroes pitchCount but keeps the ChartEvent objects in pitches, so the next parse refills
     * them instead of allocating new ones. inPitcher is not reset here.
     */
    public final void clear() {
        this.homeRuns = 0;
        this.awayRuns = 0;
        this.pitcherName = null;
        this.era = null;
        this.pitcherId = null;
        this.batterName = null;
        this.battingAverage = null;
        this.batterId = null;
        this.pitchCount = 0;
        this.lastPlay = null;
        this.strikes = 0;
        this.balls = 0;
        this.outs = 0;
        this.inning = 0;
        this.inningBottom = false;
        this.runnerOnFirst = null;
        this.runnerOnSecond = null;
        this.runnerOnThird = null;
        this.play = null;
        this.scoring = null;
    }

    /**
     * Grows the pool with new ChartEvents until index id exists. For example, with 2 pooled
     * events, ensurePitch(3) adds two and returns the fourth.
     */
    private ChartEvent ensurePitch(final int id) {
        while (id >= this.pitches.size()) {
            this.pitches.addElement(new ChartEvent());
        }
        return (ChartEvent) this.pitches.elementAt(id);
    }

    /**
     * Valid indices for the current game run from 0 to getPitchCount()-1. Higher indices may
     * return pooled events left from an earlier parse, and indices past the pool size make
     * Vector.elementAt throw.
     */
    public final ChartEvent getPitch(final int id) {
        return (ChartEvent) this.pitches.elementAt(id);
    }

    public final int getPitchCount() {
        return this.pitchCount;
    }

    /**
     * Clearing first means each parsed <game> replaces all earlier values instead of merging with
     * them.
     */
    public final void onElementStart(final AttributeLookup atts) {
        this.clear();
        super.onElementStart(atts);
    }

    public final void onElementEnd() throws XmlException {
        super.onElementEnd();
    }

    /**
     * Has a side effect: <pchr> and <btr> set inPitcher, which decides whether the <n> and <id>
     * that follow fill the pitcher fields or the batter fields.
     */
    public final boolean isChildTag(final String tag) {
        if (tag.equals("pchr")) {
            this.inPitcher = true;
            return true;
        } else if (tag.equals("btr")) {
            this.inPitcher = false;
            return true;
        } else {
            // <pchs> and <onbs> are accepted without changing inPitcher.
            return tag.equals("pchs") || tag.equals("onbs");
        }
    }

    /**
     * Repeats the role switch made in isChildTag, so inPitcher matches the tag whichever of the
     * two callbacks the parser reaches.
     */
    public final void onTagStart(final String tag, final AttributeLookup atts) throws XmlException {
        if (tag.equals("pchr")) {
            this.inPitcher = true;
        } else if (tag.equals("btr")) {
            this.inPitcher = false;
        }
        super.onTagStart(tag, atts);
    }

    public final void onValue(final String name, final String value) {
        if (name.equals("hruns")) {
            this.homeRuns = StringUtil.parseInt(value);
        } else if (name.equals("aruns")) {
            this.awayRuns = StringUtil.parseInt(value);
        } else if (name.equals("n")) {
            if (this.inPitcher) {
                this.pitcherName = value;
            } else {
                this.batterName = value;
            }
        } else if (name.equals("era")) {
            this.era = value;
        } else if (name.equals("avg")) {
            this.battingAverage = value;
        } else if (name.equals("id")) {
            if (this.inPitcher) {
                this.pitcherId = value;
            } else {
                this.batterId = value;
            }
        } else if (name.equals("lstr")) {
            this.lastPlay = value;
        } else if (name.equals("ks")) {
            this.strikes = StringUtil.parseInt(value);
        } else if (name.equals("bls")) {
            this.balls = StringUtil.parseInt(value);
        } else if (name.equals("o")) {
            this.outs = StringUtil.parseInt(value);
        } else if (name.equals("in")) {
            this.inning = StringUtil.parseInt(value);
        } else if (name.equals("inbot")) {
            // The presence of <inbot> alone marks the bottom half; its text is ignored, and only
            // clear sets it back to false.
            this.inningBottom = true;
        } else if (name.equals("f")) {
            this.runnerOnFirst = value;
        } else if (name.equals("s")) {
            this.runnerOnSecond = value;
        } else if (name.equals("t")) {
            this.runnerOnThird = value;
        } else if (name.equals("play")) {
            this.play = value;
        } else if (name.equals("scrng")) {
            this.scoring = value;
        }
    }

    public final void onChildEnd(final XmlElementHandler t) {
        if (t instanceof ChartEvent) {
            // Advancing the count when a child ends makes the next createChild hand out the
            // following slot. For example, after three closed <p> elements pitchCount is 3, and
            // the next <p> fills index 3.
            this.pitchCount++;
        }
    }

    public final XmlElementHandler createChild(final String tag) {
        // Any tag other than <p> gets no child handler.
        return tag.equals("p") ? this.ensurePitch(this.pitchCount) : null;
    }

    /**
     * Sources of any other type are ignored without copying anything.
     */
    protected final void copyValues(final ListenableNetObject cmp) {
        if (!(cmp instanceof GameDetails)) {
            return;
        }
        final GameDetails obj = (GameDetails) cmp;
        this.homeRuns = obj.homeRuns;
        this.awayRuns = obj.awayRuns;
        this.pitcherName = obj.pitcherName;
        this.era = obj.era;
        this.pitcherId = obj.pitcherId;
        this.batterName = obj.batterName;
        this.battingAverage = obj.battingAverage;
        this.batterId = obj.batterId;
        // Copies into this object's own pooled events, so the source's ChartEvent objects are
        // never shared. pitchCount is set after the loop, once every slot exists.
        for (int i = 0; i < obj.pitchCount; i++) {
            this.ensurePitch(i).copyFrom((ChartEvent) obj.pitches.elementAt(i));
        }
        this.pitchCount = obj.pitchCount;
        this.lastPlay = obj.lastPlay;
        this.strikes = obj.strikes;
        this.balls = obj.balls;
        this.outs = obj.outs;
        this.inning = obj.inning;
        this.inningBottom = obj.inningBottom;
        this.runnerOnFirst = obj.runnerOnFirst;
        this.runnerOnSecond = obj.runnerOnSecond;
        this.runnerOnThird = obj.runnerOnThird;
        this.play = obj.play;
        this.scoring = obj.scoring;
    }
}
