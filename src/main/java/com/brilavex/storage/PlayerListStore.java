/*
 * Keeps a player roster in the "playerlist" record store and loads one team at a time.
 * updateFromNet downloads XML when the stored version differs from the rosterv setting, and
 * loadFromStream rebuilds the store while this object, as its own parse handler, writes one record
 * per team. Record 1 holds marker byte 1 plus the version; each team record is the team name then
 * colon-separated player fields. loadTeam finds a team's record via matches(), caches its id in
 * teamIds and fills the Player list behind count and getItem. cancel() and an optional watchdog
 * thread can close the network stream mid-load.
 */
package com.brilavex.storage;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.net.AppConfig;
import com.brilavex.net.ProgressBar;
import com.brilavex.ui.ListModel;
import com.brilavex.utils.Logger;
import com.brilavex.utils.StringUtil;
import com.brilavex.xml.XmlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class PlayerListStore extends com.brilavex.net.XmlElementHandler
        implements com.brilavex.xml.XmlContentHandler, ListModel, RecordFilter, Runnable
{
    /**
     * Reused Player objects; only the first playerCount belong to the current team.
     */
    private Vector players;
    private int playerCount;
    /**
     * Team whose players are held or being written; padded to three characters before use as a
     * key.
     */
    private String teamName;
    /**
     * Open record store, or null while closed; the load and lookup paths close it when done.
     */
    private RecordStore store;
    private int bytesWritten;
    /**
     * Cache from padded team name to record id, filled by loadTeam and onElementEnd and cleared
     * whenever the store is opened by openStore or rebuilt.
     */
    private Hashtable teamIds;

    /**
     * If non-null, this is the object that will be periodically updated with
     * the load progress.
     */
    public ProgressBar progress;
    /**
     * Set by cancel(), checked by the parse callbacks and loaders, and cleared by clearCanceled
     * and by updateFromNet once it gets past its first check.
     */
    private boolean canceled;
    /**
     * Version read from record 1, or "NO_VERSION" or "DELETED"; compared with rosterv to decide on
     * a download.
     */
    private String dbVersion;

    /**
     * If true, the record store is closed and re-opened after each team is
     * saved.
     */
    private boolean reopenStore = true;

    /**
     * First three bytes of the team name being looked up, used by matches().
     */
    private byte[] teamPrefix;

    private InputConnection connection;
    private InputStream input;
    /**
     * True while updateFromNet downloads; the watchdog loop runs only while it is set.
     */
    private boolean loading;
    /**
     * Time of the last parse or save activity, read by the watchdog.
     */
    private long lastActivity;
    private boolean timedOut;
    /**
     * Pause in milliseconds between opening the stream and parsing; 0 means none.
     */
    private long chillMillis;

    public PlayerListStore()
    {
        // Closing and reopening after each team is on by default unless gravity-roster-dbreopen
        // says otherwise.
        reopenStore = StringUtil.parseBoolean(GDApp.loader.getAppProperty("gravity-roster-dbreopen"), true);

        String chill = GDApp.loader.getAppProperty("gravity-roster-chill");
        if (!StringUtil.isNullOrEmpty(chill))
        {
            // An unparsable value leaves chillMillis at 0, so there is no pause.
            try
            {
                chillMillis = Long.parseLong(chill);
            }
            catch (Throwable t)
            {
                ;
            }
        }

        this.players = new Vector();
        this.teamIds = new Hashtable();
        // Opened only to read the stored version into dbVersion, then closed again.
        openStore();

        this.closeStore();
    }

    public void closeStore()
    {
        // Close errors are ignored and the field is cleared either way, so the next access reopens
        // it.
        if (null != this.store)
        {
            try
            {
                this.store.closeRecordStore();
            }
            catch (javax.microedition.rms.RecordStoreException e)
            {
            }
            store = null;
        }
    }

    public void deleteStore()
    {
        // Closed first, as RMS does not delete a store that is still open in this program.
        closeStore();

        try
        {
            javax.microedition.rms.RecordStore.deleteRecordStore("playerlist");
            Logger.logDefault("PlayerList record store deleted");
        }
        catch (Throwable ex3)
        {
            Logger.logDefault("While deleting store");
            Logger.logDefault(ex3.toString());
        }
        // Marks the stored version as gone, so it no longer matches the version that was loaded.
        dbVersion = "DELETED";
    }

    /**
     * Called before accessing store (other than the close() method) to open it,
     * if it isn't already opened.
     */
    private void openStore()
    {
        if (null != this.store)
        {
            return;
        }

        try
        {
            // Created if absent; team ids cached earlier are dropped and found again by loadTeam.
            this.store = javax.microedition.rms.RecordStore.openRecordStore("playerlist", true);
            this.teamIds.clear();
            try
            {
                byte[] versionBytes = this.store.getRecord(1);
                // A version record must start with byte 1; a missing record 1 or any other first
                // byte yields "NO_VERSION". E.g. bytes 1, '4', '2' give version "42".
                if (versionBytes.length < 1 || versionBytes[0] != 1)
                {
                    throw new javax.microedition.rms.InvalidRecordIDException();
                }
                dbVersion = new String(versionBytes, 1, versionBytes.length - 1);
            }
            catch (javax.microedition.rms.InvalidRecordIDException ex0)
            {
                dbVersion = "NO_VERSION";
            }
            Logger.logDefault("PD version=" + dbVersion);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Logger.logDefault("Unable to initialize record store");
            Logger.logDefault(ex.toString());
            this.store = null;

        }
    }

    private void loadFromStream(InputStream rIn, String sourceUrl,
            String versionString) throws javax.microedition.rms.RecordStoreException,
                                         IOException,
                                         com.brilavex.xml.XmlException
    {
        long startedAt = System.currentTimeMillis();
        if (this.store != null)
        {
            this.store.closeRecordStore();
        }
        // The whole store is discarded before loading, so a failed load leaves only what was
        // written during this attempt. A store already deleted by deleteStore is not there.
        try
        {
            // A store that is not there, such as one removed by deleteStore, is simply skipped.
            javax.microedition.rms.RecordStore.deleteRecordStore("playerlist");
        }
        catch (javax.microedition.rms.RecordStoreNotFoundException ex0)
        {
        }

        // Recreated empty, so the first addRecord below gets id 1 in the new store, the slot later
        // overwritten with the version.
        this.store = javax.microedition.rms.RecordStore.openRecordStore("playerlist", true);
        this.teamIds.clear();
        byte[] temp;

        {
            // Marks record 1 as an unfinished load; if parsing stops early the stored version
            // reads LOAD_IN_PROGRESS, which differs from a normal rosterv, so the next check
            // downloads again.
            temp = "LOAD_IN_PROGRESS".getBytes();
            byte[] t2 = new byte[temp.length + 1];
            t2[0] = 1;
            System.arraycopy(temp, 0, t2, 1, temp.length);
            this.store.addRecord(t2, 0, t2.length);
        }

        // Clears the player count and handler state before parsing starts.
        this.reset();

        InputStreamReader r = new InputStreamReader(rIn);
        com.brilavex.xml.XmlParser p = new com.brilavex.xml.XmlParser();
        p.setHandler(this);

        if (this.canceled)
        {
            throw new IOException("User canceled");
        }

        Logger.logDefault("Calling parser.parse");

        // Parsing drives createChild, onElementStart, onChildEnd and onElementEnd, which write
        // each team record as it ends; an exception from them aborts the load.
        p.parse(r);

        // updateFromNet sets max 31 and value 1 and each saved team adds one, so at least 30 teams
        // must be written; e.g. 29 teams leave 30 of 31 and the load fails.
        if (null != this.progress && this.progress.value < this.progress.max)
        {
            Logger.logDefault("Progress bar less than max, it is an error");
            throw new IOException("Did not load enough data");
        }

        // Cancel and the watchdog both work by closing the stream, so their flags are checked
        // again even after a parse that returned normally.
        if (!this.canceled && !this.timedOut)
        {
            // everything went-ok, so change the PD version
            temp = versionString.getBytes();
            byte[] t2 = new byte[temp.length + 1];
            t2[0] = 1;
            System.arraycopy(temp, 0, t2, 1, temp.length);
            // Only here is record 1 replaced with the requested version, making the finished load
            // current.
            this.store.setRecord(1, t2, 0, t2.length);
            this.dbVersion = versionString;
            long endedAt = System.currentTimeMillis();
            Logger.logDefault("Loaded PD from " + sourceUrl + " in " + (endedAt - startedAt) + "ms");
            r.close();
            System.gc();
        }
        else
        {
            Logger.logDefault("Loading from " + sourceUrl + " failed");
            throw new IOException("General failure - watchdog?");

        }
    }

    public boolean needsUpdate()
    {
        String dbUrl = AppConfig.instance.getSetting("rosterurl");
        String desiredVersion = AppConfig.instance.getSetting("rosterv");

        boolean willUpdate;
        // True only when rosterv is non-empty and differs from the stored version and rosterurl is
        // non-empty; e.g. stored "NO_VERSION", rosterv "7" and a URL set give true.
        willUpdate = StringUtil.isNotEmpty(desiredVersion) && !desiredVersion.equals(this.dbVersion);
        if (willUpdate && !StringUtil.isNullOrEmpty(dbUrl))
        {
            return true;
        }

        return false;
    }

    public boolean updateFromNet()
    {
        boolean success;

        // A pending cancel makes this return false without touching the store, and the flag stays
        // set.
        if (this.canceled)
        {
            return false;
        }

        com.brilavex.utils.Profiler.push("updatePlayerList");

        success = false;
        String dbUrl = AppConfig.instance.getSetting("rosterurl");
        String desiredVersion = AppConfig.instance.getSetting("rosterv");
        // Downloads only when the stored version differs; equal versions return true at once with
        // progress 100.
        if (!desiredVersion.equals(this.dbVersion))
        {
            this.connection = null;
            this.loading = true;
            try
            {
                // Progress starts at 1 of 31; each team saved in onElementEnd adds one.
                this.setProgressMax(31);
                this.setProgress(1);
                this.connection = (InputConnection) Connector.open(dbUrl);
                // cancel() may have run while the connection was opening.
                if (!this.canceled)
                {
                    this.input = this.connection.openInputStream();
                    if (this.chillMillis != 0)
                    {
                        Logger.logDefault("Will chill for " + this.chillMillis);
                        try
                        {
                            Thread.sleep(this.chillMillis);
                        }
                        catch (Throwable ex3)
                        {
                        }
                        Logger.logDefault("Done chilling");
                    }
                    else
                    {
                        Logger.logDefault("No chill time");
                    }
                    // Started after the pause, so chill time does not count toward the 30 s
                    // inactivity limit.
                    startWatchdog();
                    this.loadFromStream(this.input, dbUrl, desiredVersion);

                    // Reached only when loadFromStream returns normally; any Throwable above
                    // leaves success false.
                    success = true;
                }
            }
            catch (Throwable ex)
            {
                Logger.logDefault("in UpdateFromNet");
                Logger.logDefault(ex.toString());
                if (!this.canceled)
                {
                    Logger.logDefault("Error loading from url");
                    Logger.logDefault(dbUrl);
                    Logger.logDefault(ex.toString());
                }

            }
        }
        else
        {
            Logger.logDefault("Same PD version, no update needed");
            this.setProgress(100);
            com.brilavex.utils.Profiler.pop("updatePlayerList");
            this.canceled = false;
            return true;
        }

        // Cleanup for both outcomes: the stream and connection are closed and progress is
        // detached. loading is cleared before touchActivity wakes the watchdog, so it sees the
        // flag and exits.
        if (this.input != null)
        {
            try
            {
                this.input.close();
            }
            catch (Throwable ex3)
            {
            }
        }
        this.input = null;
        this.progress = null;
        this.loading = false;
        this.touchActivity();
        if (this.connection != null)
        {
            try
            {
                this.connection.close();
            }
            catch (Throwable ex3)
            {
            }
        }
        // The rebuilt store is closed; loadTeam reopens it on demand.
        this.closeStore();
        com.brilavex.utils.Profiler.pop("updatePlayerList");
        this.canceled = false;
        return success;
    }

    private void setProgressMax(int p)
    {
        if (null != this.progress)
        {
            this.progress.max = p;
        }
    }

    private void setProgress(int p)
    {
        if (null != this.progress)
        {
            this.progress.value = p;
        }
    }

    /**
     * Grows players with new entries until index exists, then returns that slot for reuse.
     */
    private Player ensurePlayer(int index)
    {
        while (index >= players.size())
        {
            players.addElement(new Player());
        }
        return (Player) this.players.elementAt(index);
    }

    public boolean loadTeam(String tname)
    {
        boolean success = false;

        if (this.store == null)
        {
            try
            {
                // Opened without creating, so a missing store makes the lookup fail.
                this.store = javax.microedition.rms.RecordStore.openRecordStore("playerlist", false);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                Logger.logDefault("Unable to open store");
                Logger.logDefault(ex.toString());
                return false;
            }
        }

        Integer recId;

        // Names are padded with spaces to three characters, e.g. "ny" becomes "ny ", matching how
        // onElementEnd stored them.
        while (tname.length() < 3)
        {
            tname = tname + " ";
        }

        recId = (Integer) this.teamIds.get(tname);
        if (recId == null)
        {
            // Set before enumerating because matches(), which the enumeration calls as its filter,
            // compares records with it.
            this.teamPrefix = tname.getBytes();
            try
            {
                RecordEnumeration re = this.store.enumerateRecords(this, null, false);
                if (re.hasNextElement())
                {
                    // Only the first matching record is used, and its id is cached for later
                    // lookups.
                    int id = re.nextRecordId();
                    recId = new Integer(id);
                    this.teamIds.put(tname, recId);
                }
                re.destroy();
            }
            catch (Throwable ex2)
            {
                ex2.printStackTrace();
            }
        }

        this.playerCount = 0;
        this.teamName = tname;
        if (null != recId)
        {
            try
            {
                byte[] recordBytes = this.store.getRecord(recId.intValue());
                // Player fields start after the three-byte team prefix; readRecord returns the
                // bytes it consumed, separators included, so the loop walks to the end of the
                // record.
                int offset = 3;
                while (offset < recordBytes.length)
                {
                    Player pp = ensurePlayer(this.playerCount);
                    offset += pp.readRecord(recordBytes, offset);

                    this.playerCount++;
                }
                success = true;
            }
            catch (Throwable ex3)
            {
                ex3.printStackTrace();
                Logger.logDefault("Error loading team " + this.teamName);
                Logger.logDefault(ex3.toString());
            }
        }

        else
        {
            Logger.logDefault("Unable to find an id for " + tname);
        }

        // Every path that got the store open closes it here, failures included.
        this.closeStore();

        return success;
    }

    public void reset()
    {
        // Clears parser handler state and empties the list view; stored Player objects are kept
        // for reuse.
        this.resetHandler();
        this.playerCount = 0;
    }

    public void clearCanceled()
    {
        this.canceled = false;
    }

    public void cancel()
    {
        // May be called from another thread: the flag stops the parse callbacks and closing the
        // stream ends the download.
        this.canceled = true;
        closeNetConnection();
    }

    private void closeNetConnection()
    {
        // Errors, including those from a null stream or connection, are swallowed so both closes
        // are attempted.
        Logger.logDefault("closeNetConnection()");
        try
        {
            this.input.close();
        }
        catch (Throwable ex)
        {
        }
        try
        {
            this.connection.close();
        }
        catch (Throwable ex2)
        {
        }
    }

    public void startDocument() throws XmlException
    {
    }

    public void endDocument() throws XmlException
    {
    }

    /**
     * This class is in charge of writing Players to the db as they are parsed,
     * so we implement this directly rather than returning a new handler every
     * time.
     */
    public com.brilavex.net.XmlElementHandler createChild(String eName)
    {
        // "team" elements are handled here directly. Each "&P" reuses the Player slot at
        // playerCount, which is reset per team.
        if (eName.equals("team"))
        {
            return this;
        }
        else if (eName.equals("&P"))
        {
            return this.ensurePlayer(this.playerCount);
        }

        return null;
    }

    /**
     * Called after a child element is fully read in; counts finished players.
     */
    public void onChildEnd(com.brilavex.net.XmlElementHandler child)
            throws XmlException
    {
        // Throwing aborts the parse, which is how cancel() stops a load mid-document.
        if (this.canceled)
        {
            throw new XmlException("Loading canceled");
        }

        this.touchActivity();

        if (child instanceof Player)
        {
            // Prints "." for even counts and ":" for odd ones, so players 0, 1 and 2 print ".:.".
            Logger.getStream().print(((this.playerCount % 2 == 0) ? "." : ":"));

            ++this.playerCount;
        }
    }

    /**
     * Called when a new team is read in, resets the player count for reuse.
     */
    public void onElementStart(com.brilavex.xml.AttributeLookup attr)
    {
        // The team name comes from the attribute looked up with an empty key and is lower-cased;
        // the count restarts so each team reuses the same Player slots.
        this.teamName = attr.lookup("").toLowerCase();
        this.playerCount = 0;

        Logger.logDefault("Starting team " + this.teamName);
        this.touchActivity();
    }

    /**
     * This is called after a team is read in, the players are written to db.
     */
    public void onElementEnd() throws XmlException
    {
        if (this.canceled)
        {
            throw new XmlException("Loading canceled");
        }

        byte[] recordBytes;

        try
        {
            this.tag = null;
            // Record layout read by loadTeam: padded team name, then each player's
            // id:first:last:position: fields, e.g. "ny 7:Al:Bo:P:".
            StringBuffer recordHeader = new StringBuffer();
            Logger.logDefault("Ending team " + this.teamName + " " + this.playerCount + " players");

            // start the record with the team name, padded to 3 characters as loadTeam reads it
            while (this.teamName.length() < 3)
            {
                this.teamName = this.teamName + " ";
            }
            recordHeader.append(this.teamName);

            // append each player to the string header
            for (int i = 0; i < this.playerCount; i++)
            {
                Player pp = (Player) this.players.elementAt(i);

                pp.appendTo(recordHeader);
            }

            recordBytes = recordHeader.toString().getBytes();
            Logger.logDefault("Saving record");
            // addRecord returns the new id, cached below so loadTeam can skip the search.
            int recordId = this.store.addRecord(recordBytes, 0, recordBytes.length);
            Logger.logDefault("Record saved");

            this.touchActivity();
            // When reopenStore is set the store is closed, memory collected and the store
            // reopened; reopening does not create a missing store.
            if (this.reopenStore)
            {
                Logger.logDefault("doing record store dance");
                this.store.closeRecordStore();
                System.gc();
                this.store = javax.microedition.rms.RecordStore.openRecordStore("playerlist", false);
                Logger.logDefault("Record store re-opened");
            }
            else
            {
                Logger.logDefault("Skipping record store dance");
            }

            this.touchActivity();

            this.bytesWritten += recordBytes.length;
            this.teamIds.put(this.teamName, new Integer(recordId));

            if (null != this.progress)
            {
                // Each saved team moves progress one step toward the 31 checked in loadFromStream.
                this.progress.value++;
            }
        }
        catch (Throwable ex2)
        {
            // Any failure becomes an XmlException, which ends the parse and makes the load fail.
            Logger.logDefault("During parse " + ex2.toString());
            ex2.printStackTrace();
            throw new XmlException(ex2.toString());
        }
    }

    /*  ListModel */
    public int count()
    {
        // List view of the current team; during a download it follows the team being parsed.
        return this.playerCount;
    }

    public Object getItem(int index)
    {
        return this.players.elementAt(index);
    }

    /**
     * Returns true if the given record matches the team being looked up.
     *
     */
    public boolean matches(byte[] record)
    {
        // Records shorter than three bytes never match; only three bytes of teamPrefix are
        // compared, so a longer record matches on its prefix.
        if (record.length >= 3
            && record[0] == teamPrefix[0]
            && record[1] == teamPrefix[1]
            && record[2] == teamPrefix[2])
        {
            return true;
        }
        return false;
    }

    /**
     * Watchdog thread, ensures that network load activity is ongoing.
     */
    public void run()
    {
        Logger.logDefault("Watchdog running");
        while (this.loading)
        {
            long timeNow = System.currentTimeMillis();
            long timeLast = this.lastActivity;
            // More than 30000 ms without activity sets timedOut and closes the stream, which ends
            // the parse and makes loadFromStream fail.
            if ((timeNow - timeLast) > 30000)
            {
                Logger.logDefault("Network timeout expired, closing connection");
                this.timedOut = true;
                closeNetConnection();
                break;
            }
            else
            {
                synchronized (this)
                {
                    try
                    {
                        // Waits out the rest of the 30 s window, e.g. 12000 ms since the last
                        // activity gives an 18000 ms wait; touchActivity's notifyAll wakes it
                        // early to check again.
                        this.wait(30000 - (timeNow - timeLast));
                    }
                    catch (InterruptedException ex)
                    {
                    }

                }
            }
        }
        Logger.logDefault("Watchdog stopped");
    }

    private void touchActivity()
    {
        // Records the time and wakes the watchdog so it recomputes its wait.
        this.lastActivity = System.currentTimeMillis();
        synchronized (this)
        {
            this.notifyAll();
        }
    }

    private void startWatchdog()
    {
        // Cleared for each load so an old timeout does not fail this one; the thread runs only
        // when gravity-roster-timeout is true.
        this.timedOut = false;
        if (StringUtil.parseBoolean(GDApp.loader.getAppProperty("gravity-roster-timeout"), false))
        {
            Logger.logDefault("Starting watchdog timer");
            // Stamped before the thread starts so its first check does not measure from a stale
            // lastActivity.
            this.touchActivity();
            Thread t = new Thread(this);
            t.start();
        }
        else
        {
            Logger.logDefault("Skipping watchdog timer");
        }
    }
}
