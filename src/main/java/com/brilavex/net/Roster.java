/*
 * Holds a named list of roster entries parsed from XML, where the "n" value gives the name and
 * each "plyr" child fills one entry. Entries sit in a vector that only grows and playerCount marks
 * the valid prefix: onElementStart clears the count, createChild hands out the slot at that count,
 * and onChildEnd commits it. getPlayerList gives a live list view, and copyValues mirrors another
 * roster into the reused entries.
 */
package com.brilavex.net;

import java.util.Vector;

public final class Roster extends ListenableNetObject
{
    public String name;
    private Vector players;
    private int playerCount;
    private com.brilavex.ui.ListModel playerList;

    public Roster()
    {
        players = new Vector();
    }

    private RosterEntry ensurePlayer(int index)
    {
        while (index >= players.size())
        {
            players.addElement(new RosterEntry());
        }
        return (RosterEntry) players.elementAt(index);
    }

    /**
     * Besides clearing name and count, every stored entry gets resetHandler, including those
     * beyond playerCount.
     */
    public final void reset()
    {
        super.reset();

        this.clear();
        for (int i = 0; i < players.size(); i++)
        {
            RosterEntry re = (RosterEntry) players.elementAt(i);
            re.resetHandler();
        }
    }

    public final void clear()
    {
        name = null;
        playerCount = 0;
    }

    public final com.brilavex.ui.ListModel getPlayerList()
    {
        if (null == this.playerList)
        {
            // Reads playerCount and the vector on each call, so the view tracks later parses and
            // copies.
            this.playerList = new com.brilavex.ui.ListModel()
            {
                private final Roster roster;

                {
                    roster = Roster.this;
                }

                public int count()
                {
                    return roster.playerCount;
                }

                public Object getItem(int index)
                {
                    return roster.players.elementAt(index);
                }
            };
        }

        return playerList;
    }

    public final void onElementStart(com.brilavex.xml.AttributeLookup attr)
    {
        clear();
    }

    public final void onChildEnd(XmlElementHandler child)
    {
        if (child instanceof RosterEntry)
        {
            playerCount++;
        }
    }

    public final XmlElementHandler createChild(String tagName)
    {
        if (tagName.equals("plyr"))
        {
            return ensurePlayer(playerCount);
        }
        return null;
    }

    public final void onValue(String tagName, String val)
    {
        if (tagName.equals("n"))
        {
            name = val;
        }
    }

    /**
     * Non-Roster arguments are ignored; entries are copied into reused objects and the count is
     * set last.
     */
    protected final void copyValues(ListenableNetObject other)
    {
        if (!(other instanceof Roster))
        {
            return;
        }

        Roster that = (Roster) other;
        this.name = that.name;
        for (int i = 0; i < that.playerCount; i++)
        {
            RosterEntry re = ensurePlayer(i);
            re.copyFrom((RosterEntry) that.players.elementAt(i));
        }
        this.playerCount = that.playerCount;
    }
}
