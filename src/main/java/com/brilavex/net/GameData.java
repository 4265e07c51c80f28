/*
 * Receives one parsed game response and merges it into a longer-lived copy. While parsing,
 * createChild hands out the embedded section objects for each known tag, and onChildEnd raises the
 * matching *Set flag when that section closes. onValue keeps the response status, the message and
 * the game status text here. copyFrom then copies into another GameData only the flagged sections,
 * so sections absent from a response keep their earlier contents. The flags and inGameStatus are
 * lowered only by clearFlags, so a reused instance keeps them until that is called.
 */
package com.brilavex.net;

import com.brilavex.xml.XmlContentHandler;
import com.brilavex.xml.XmlException;

/**
 * XML top-level parser for game data.
 * All core game data (with pitches) is stored in the embedded child node, while
 * XML status and message elements are stored directly in this object.
 */
public final class GameData extends XmlElementHandler implements XmlContentHandler {
    /**
     * Identifies the game the section data belongs to; copyFrom empties every section when the
     * incoming id is a different reference.
     */
    public String gameId;
    public GameDetails game;
    public boolean gameSet;
    public TickerList ticker;
    public boolean tickerSet;
    public Roster home;
    public Roster away;
    public boolean teamsSet;
    public BoxScore post;
    public boolean postSet;
    public String statusText;
    public boolean statusSet;
    public PitcherStats pitching;
    public boolean pitchingSet;
    public BattingStats batting;
    public boolean battingSet;
    public MvpList mvp;
    public boolean mvpSet;

    // Once a <gstatus> tag has been seen, <status> is read as the game status text;
    // before that it is the status of the response.
    private boolean inGameStatus;

    // true when the response <status> is "ok"
    public boolean ok;
    public String message;

    public GameData() {
        this.game = new GameDetails();
        this.ticker = new TickerList();
        this.home = new Roster();
        this.away = new Roster();
        this.post = new BoxScore();
        this.pitching = new PitcherStats();
        this.batting = new BattingStats();
        this.mvp = new MvpList();
    }

    /**
     * Lowers every section flag but leaves the section data untouched, and returns <status> to
     * meaning the response status.
     */
    public final void clearFlags() {
        this.gameSet = false;
        this.tickerSet = false;
        this.teamsSet = false;
        this.postSet = false;
        this.statusSet = false;
        this.pitchingSet = false;
        this.battingSet = false;
        this.mvpSet = false;
        this.inGameStatus = false;
    }

    /**
     * When cmp carries another gameId (checked with != on the references, not equals), every
     * section is emptied first so nothing of the old game remains. Otherwise earlier data stays
     * and is overwritten only where cmp has its flag set. Afterwards the flags mirror cmp's.
     */
    public final void copyFrom(final GameData cmp) {
        if (cmp.gameId != this.gameId) {
            this.game.clear();
            this.ticker.clear();
            this.home.clear();
            this.away.clear();
            this.post.clear();
            this.statusText = null;
            this.pitching.reset();
            this.batting.reset();
            this.mvp.reset();
            this.gameId = cmp.gameId;
        }
        this.clearFlags();

        this.ok = cmp.ok;
        this.message = cmp.message;

        // For GameDetails, TickerList and MvpList, update copies under the section's lock and then
        // notifies its listeners. The pitching section is copied by plain field assignment with no
        // notification.
        if (cmp.gameSet) {
            this.game.update(cmp.game);
            this.gameSet = true;
        }
        if (cmp.tickerSet) {
            this.ticker.update(cmp.ticker);
            this.tickerSet = true;
        }
        if (cmp.teamsSet) {
            this.home.update(cmp.home);
            this.away.update(cmp.away);
            this.teamsSet = true;
        }
        if (cmp.postSet) {
            this.post.update(cmp.post);
            this.postSet = true;
        }
        if (cmp.statusSet) {
            this.statusText = cmp.statusText;
            this.statusSet = cmp.statusSet;
        }
        if (cmp.pitchingSet) {
            this.pitching.copyFrom(cmp.pitching);
            this.pitchingSet = true;
        }
        if (cmp.battingSet) {
            this.batting.copyFrom(cmp.batting);
            this.battingSet = true;
        }
        if (cmp.mvpSet) {
            this.mvp.update(cmp.mvp);
            this.mvpSet = true;
        }
    }

    public final void startDocument() throws XmlException {
        // nothing to do
    }

    public final void endDocument() throws XmlException {
        // nothing to do
    }

    public final boolean isChildTag(final String tag) {
        // Once <gstatus> is accepted, <status> means the game status text for the rest of the
        // parse.
        if (tag.equals("gstatus")) {
            this.inGameStatus = true;
            return true;
        } else {
            return tag.equals("lineup");
        }
    }

    public final void onValue(final String name, final String value) {
        if (name.equals("status")) {
            if (!this.inGameStatus) {
                // Any value other than exactly "ok" counts as failure.
                this.ok = value.equals("ok");
            } else {
                this.statusText = value;
                this.statusSet = true;
            }
        } else if (name.equals("msg")) {
            this.message = value;
        }
    }

    /**
     * The same section objects are returned on every call and refilled in place. Home, away, post,
     * pch, btr and mplyrs get resetHandler here, while GameDetails and TickerList clear themselves
     * in their own onElementStart. Unknown tags get null.
     */
    public final XmlElementHandler createChild(final String tag) {
        if (tag.equals("game")) {
            return this.game;
        } else if (tag.equals("ticker")) {
            return this.ticker;
        } else if (tag.equals("home")) {
            this.home.resetHandler();
            return this.home;
        } else if (tag.equals("away")) {
            this.away.resetHandler();
            return this.away;
        } else if (tag.equals("post")) {
            this.post.resetHandler();
            return this.post;
        } else if (tag.equals("pch")) {
            this.pitching.resetHandler();
            return this.pitching;
        } else if (tag.equals("btr")) {
            this.batting.resetHandler();
            return this.batting;
        } else if (tag.equals("mplyrs")) {
            this.mvp.resetHandler();
            return this.mvp;
        }
        return null;
    }

    /**
     * <home> and <away> both end as a Roster, so either one alone sets teamsSet.
     */
    public final void onChildEnd(final XmlElementHandler t) {
        if (t instanceof GameDetails) {
            this.gameSet = true;
        } else if (t instanceof TickerList) {
            this.tickerSet = true;
        } else if (t instanceof Roster) {
            this.teamsSet = true;
        } else if (t instanceof BoxScore) {
            this.postSet = true;
        } else if (t instanceof PitcherStats) {
            this.pitchingSet = true;
        } else if (t instanceof BattingStats) {
            this.battingSet = true;
        } else if (t instanceof MvpList) {
            this.mvpSet = true;
        }
    }
}
