/*
 * Holds a program guide parsed from XML: top-level values such as the radio stream, version and
 * server time, plus lists of games and scheduled shows. As the parser's content handler it clears
 * the counts in startDocument, stores simple tag values in onValue, hands out GAME and SHOW
 * entries from createChild and counts each finished one in onChildEnd. endDocument then turns TIME
 * into minutes and picks the current show. Game and show objects live in vectors that only grow,
 * and the counts mark how many are valid, so entries are reused across parses and copies; list
 * models expose the valid part.
 */
package com.brilavex.net;

import java.util.Vector;

public final class Guide extends ListenableNetObject implements com.brilavex.xml.XmlContentHandler
{
    public String version;
    public String radioStream;
    public String time;
    /**
     * TIME converted by endDocument to hours * 60 + minutes, compared with each show's
     * startMinutes.
     */
    private int timeMinutes;
    /**
     * Index into shows of the current show, or -1 when there are none; set by updateCurrentShow or
     * copied by copyValues.
     */
    private int currentShowIndex;
    /**
     * Both vectors hold reusable entries; only the first gameCount or showCount are valid, and
     * later slots are leftovers from earlier, longer documents.
     */
    private Vector games;
    private Vector shows;
    /**
     * Numbers of valid entries, incremented per finished child element and reset to zero by
     * startDocument.
     */
    private int gameCount;
    private int showCount;
    public String sponsor;

    /**
     * Created lazily and cached; they read the live counts, so they follow later parses.
     */
    private com.brilavex.ui.ListModel gameList;
    private com.brilavex.ui.ListModel showList;

    public String pdUrl;

    public String utcInMs;

    public String storeId;

    public String subCurrent;

    public String clientImages;

    public final int getGameCount()
    {
        return gameCount;
    }

    /**
     * An index past the valid count falls back to the first game, e.g. with 3 games gameAt(5)
     * returns game 0; that fallback needs at least one stored entry.
     */
    public final GameInfo gameAt(int index)
    {
        if (index >= gameCount)
        {
            index = 0;
        }
        return (GameInfo) games.elementAt(index);
    }

    /**
     * Grows the vector with fresh entries until index exists, so callers either reuse an existing
     * object or get a new one; e.g. size 2 and index 4 adds three entries.
     */
    private ScheduleEntry ensureShow(int index)
    {
        while (index >= shows.size())
        {
            shows.addElement(new ScheduleEntry());
        }
        return (ScheduleEntry) shows.elementAt(index);
    }

    private GameInfo ensureGame(int index)
    {
        while (index >= games.size())
        {
            games.addElement(new GameInfo());
        }
        return (GameInfo) games.elementAt(index);
    }

    /**
     * Searches forward from the game after current, wrapping to 0, for the first game whose
     * gameState is 1 or 2, checking at most gameCount games. E.g. with 3 games and current 2, the
     * search starts at 3, wraps to 0 and returns 0 if game 0 qualifies.
     */
    public final int nextGameIndex(int current)
    {
        GameInfo gm;

        current++;
        for (int i = 0; i < gameCount; i++)
        {
            if (current >= gameCount)
            {
                current = 0;
            }
            gm = (GameInfo) games.elementAt(current);
            if (gm.gameState == 2 || gm.gameState == 1)
            {
                break;
            }
            current++;
        }

        return current;
    }

    /**
     * Relies on currentShowIndex having been set by endDocument or copyValues; null comes back
     * only for -1.
     */
    public final ScheduleEntry getCurrentShow()
    {
        if (this.currentShowIndex != -1)
        {
            return (ScheduleEntry) this.shows.elementAt(this.currentShowIndex);
        }

        return null;
    }

    public final int getCurrentShowIndex()
    {
        return currentShowIndex;
    }

    /**
     * Assumes shows are in ascending startMinutes order. The result is the last show starting
     * before timeMinutes. It is 0 when shows exist but time is missing or no show starts earlier,
     * and -1 when there are no shows.
     */
    private void updateCurrentShow()
    {
        currentShowIndex = -1;
        if (showCount > 0)
        {
            this.currentShowIndex = 0;
        }

        if (this.time == null)
        {
            return;
        }

        for (int i = 0; i < this.showCount; i++)
        {
            ScheduleEntry se = (ScheduleEntry) this.shows.elementAt(i);
            if (se.startMinutes < timeMinutes)
            {
                currentShowIndex = i;
            }
            else
            {
                break;
            }
        }
    }

    public final com.brilavex.ui.ListModel getGameList()
    {
        if (null == this.gameList)
        {
            // The anonymous model keeps this guide and reads gameCount and the vector on every
            // call, so it is a live view rather than a snapshot.
            this.gameList = new com.brilavex.ui.ListModel()
            {
                private final Guide guide;

                {
                    this.guide = Guide.this;
                }

                public int count()
                {
                    return guide.gameCount;
                }

                public Object getItem(int index)
                {
                    return guide.games.elementAt(index);
                }
            };
        }

        return gameList;
    }

    public final com.brilavex.ui.ListModel getShowList()
    {
        if (null == this.showList)
        {
            // Same live view as the game list, over showCount and shows.
            this.showList = new com.brilavex.ui.ListModel()
            {
                private final Guide guide;

                {
                    this.guide = Guide.this;
                }

                public int count()
                {
                    return guide.showCount;
                }

                public Object getItem(int index)
                {
                    return guide.shows.elementAt(index);
                }
            };
        }

        return showList;
    }

    public Guide()
    {
        this.games = new Vector();
        this.shows = new Vector();
        this.gameCount = 0;
        this.showCount = 0;
    }

    /**
     * Counts go back to zero but the vectors keep their entries, so the coming parse overwrites
     * them in place; currentShowIndex is recomputed in endDocument.
     */
    public final void startDocument() throws com.brilavex.xml.XmlException
    {
        this.tag = "guide";
        this.gameCount = 0;
        this.showCount = 0;
        this.radioStream = null;
        this.version = null;
        this.storeId = null;
        this.time = null;
        this.sponsor = null;
        this.pdUrl = null;
        this.utcInMs = null;
        this.clientImages = null;
        this.subCurrent = null;
    }

    /**
     * TIME is read as hours and minutes around the first colon, e.g. "5:30" gives 5 * 60 + 30 =
     * 330. If the minutes part fails to parse, only the hours part is kept. If the hours part
     * fails, timeMinutes keeps its earlier value.
     */
    public final void endDocument() throws com.brilavex.xml.XmlException
    {
        if (time != null)
        {
            int colon = time.indexOf(':');
            if (colon != -1)
            {
                try
                {
                    timeMinutes = Integer.parseInt(time.substring(0, colon)) * 60;
                    timeMinutes += Integer.parseInt(time.substring(colon + 1));
                } catch (Exception ex)
                {
                }
            }
        }
        // Must run after timeMinutes is computed, since the show choice depends on it.
        updateCurrentShow();
    }

    public final boolean isChildTag(String tag)
    {
        return tag.equals("RADIO");
    }

    /**
     * Unknown tags are ignored. INFOURL is not kept on the guide but written to the app-wide
     * settings as gravity-info-url.
     */
    public final void onValue(String tagName, String val)
    {
        if (tagName.equals("RADIOSTREAM"))
        {
            this.radioStream = val;
        }
        else if (tagName.equals("VERSION"))
        {
            this.version = val;
        }
        else if (tagName.equals("STOREID"))
        {
            this.storeId = val;
        }
        else if (tagName.equals("TIME"))
        {
            this.time = val;
        }
        else if (tagName.equals("INFOURL"))
        {
            AppConfig.instance.setSetting("gravity-info-url", val);
        }
        else if (tagName.equals("PDURL"))
        {
            this.pdUrl = val;
        }
        else if (tagName.equals("UTCINMS"))
        {
            this.utcInMs = val;
        }
        else if (tagName.equals("SUBCURRENT"))
        {
            this.subCurrent = val;
        }
        else if (tagName.equals("CLIENTIMAGES"))
        {
            this.clientImages = val;
        }
    }

    /**
     * Counting only when a child is complete means createChild keeps handing out the same slot
     * until that element ends.
     */
    public final void onChildEnd(XmlElementHandler child)
    {
        if (child instanceof GameInfo)
        {
            gameCount++;
        }
        else if (child instanceof ScheduleEntry)
        {
            this.showCount++;
        }
    }

    /**
     * Returns the entry at the current count, reused or newly added; other tags get null.
     */
    public final XmlElementHandler createChild(String tagName)
    {
        if (tagName.equals("GAME"))
        {
            return ensureGame(gameCount);
        }
        else if (tagName.equals("SHOW"))
        {
            return ensureShow(showCount);
        }
        return null;
    }

    /**
     * Copies another guide into this one entry by entry, into reused objects, so existing list
     * models and entry references stay attached. Non-Guide arguments are ignored.
     */
    protected final void copyValues(ListenableNetObject other)
    {
        if (!(other instanceof Guide))
        {
            return;
        }

        Guide that = (Guide) other;
        radioStream = that.radioStream;
        version = that.version;
        storeId = that.storeId;
        time = that.time;
        sponsor = that.sponsor;
        pdUrl = that.pdUrl;
        utcInMs = that.utcInMs;

        clientImages = that.clientImages;
        subCurrent = that.subCurrent;
        timeMinutes = that.timeMinutes;
        currentShowIndex = that.currentShowIndex;

        for (int i = 0; i < that.gameCount; i++)
        {
            GameInfo g = ensureGame(i);
            g.copyFrom((GameInfo) that.games.elementAt(i));
        }
        // The count is set after copying; entries beyond it remain but fall outside the valid
        // range used by gameAt and the list models.
        gameCount = that.gameCount;

        for (int i = 0; i < that.showCount; i++)
        {
            ScheduleEntry se = ensureShow(i);
            se.copyFrom((ScheduleEntry) that.shows.elementAt(i));
        }
        showCount = that.showCount;
    }
}
