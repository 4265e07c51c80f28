package com.brilavex.net;

import com.brilavex.xml.AttributeLookup;

import java.util.Vector;

public final class BoxScore extends ListenableNetObject {

    public String homeCode;
    public String awayCode;
    public String homeRuns;
    public String homeHits;
    public String homeErrors;
    public String awayRuns;
    public String awayHits;
    public String awayErrors;
    public String summary;
    public String homeRunText;

    /* Reusable inning entries; only the first inningCount are valid. */
    private Vector innings = new Vector();
    /**
     * Number of innings parsed so far. It is also the slot the next "in" child is written into.
     */
    private int inningCount;

    // Current type of stats. 
    private int statType = 0;

    /**
     * Selected by truns, thits or terrs: 0 is runs, 1 is hits, 2 is errors.
     */
    public final int getInningCount() {
        return inningCount;
    }

    /**
     * index must be below getInningCount(). Entries past it are cleared spares kept for reuse.
     */
    public final MatchupTeams getInning(int index) {
        return (MatchupTeams) innings.elementAt(index);
    }

    /**
     * Returns the inning at the index, growing the list as needed.
     */
    private MatchupTeams ensureInning(int n) {
        // Since n is inningCount, at most one entry is added per child.
        while (n >= innings.size())
            innings.addElement(new MatchupTeams());

        return (MatchupTeams) innings.elementAt(n);
    }

    public final void prepare() {
        super.prepare();
    }

    /**
     * Empties out the boxscore so the same instance can be reused for future
     * iterations.
     */
    public final void clear() {
        // Inning objects are cleared and kept for reuse. statType is not reset, so h/a values
        // before any stat tag go to the last type selected.
        homeCode = awayCode = homeRuns = homeHits = homeErrors = awayRuns = awayHits = awayErrors = summary = homeRunText = null;

        inningCount = 0;

        for (int i = 0; i < innings.size(); i++) {

            // Reset the reusable innings
            MatchupTeams p = (MatchupTeams) innings.elementAt(i);
            p.clear();
        }
    }

    /* ContentHandler methods. */

    public final void onElementStart(AttributeLookup atts) {
        clear();
    }

    public final void onChildEnd(XmlElementHandler child) {
        if (child instanceof MatchupTeams) {
            // An inning counts only when its element ends, so createChild keeps handing out the
            // same slot until then.
            ++inningCount;
        }
    }

    /**
     * Selects the stat type for the following h/a values.
     */
    public final boolean isChildTag(String str) {
        // Besides accepting the tag, this selects where later h/a values go. For example
        // <truns><h>3</h><a>1</a></truns> sets homeRuns "3" and awayRuns "1".
        if (str.equals("truns")) {
            statType = 0;
            return true;
        } else if (str.equals("thits")) {
            statType = 1;
            return true;
        } else if (str.equals("terrs")) {
            statType = 2;
            return true;
        } else if (str.equals("ins")) {
            // Don't change the statType here.
            return true;
        } else
            return false;
    }

    public final XmlElementHandler createChild(String str) {
        if (str.equals("in"))
            return ensureInning(inningCount);
        else
            return null;
    }

    public final void onValue(String tag, String value) {

        if (tag.equals("hcode"))
            homeCode = value;
        else if (tag.equals("acode"))
            awayCode = value;
        else if (tag.equals("h")) {
            switch (statType) {
            case 0:
                homeRuns = value;
                return;
            case 1:
                homeHits = value;
                return;
            case 2:
                homeErrors = value;
                return;
            }
        } else if (tag.equals("a")) {
            switch (statType) {
            case 0:
                awayRuns = value;
                return;
            case 1:
                awayHits = value;
                return;
            case 2:
                awayErrors = value;
                return;
            }
        } else if (tag.equals("smry"))
            summary = value.trim();
        else if (tag.equals("hrs"))
            homeRunText = value.trim();
    }

    /**
     * Anything that is not a BoxScore is ignored. Innings are copied into this instance's own
     * objects, and slots past bs.inningCount keep their earlier contents.
     */
    protected final void copyValues(ListenableNetObject p) {
        if (p instanceof BoxScore) {
            BoxScore bs = (BoxScore) p;

            homeCode = bs.homeCode;
            homeRuns = bs.homeRuns;
            awayCode = bs.awayCode;
            homeHits = bs.homeHits;
            homeErrors = bs.homeErrors;
            awayRuns = bs.awayRuns;
            awayHits = bs.awayHits;
            awayErrors = bs.awayErrors;
            summary = bs.summary;
            homeRunText = bs.homeRunText;

            for (int i = 0; i < bs.inningCount; i++)
                ensureInning(i).copyFrom((MatchupTeams) bs.innings.elementAt(i));

            inningCount = bs.inningCount;
        }
    }
}
