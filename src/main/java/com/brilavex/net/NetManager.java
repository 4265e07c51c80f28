package com.brilavex.net;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import com.brilavex.utils.StringUtil;
import com.brilavex.utils.WaitSignal;
import com.brilavex.xml.NullXmlHandler;
import com.brilavex.xml.XmlContentHandler;
import com.brilavex.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Single worker thread that runs queued network operations one at a time and, when an update mode
 * is set, a periodic refresh. It is also the Callback for that refresh, so onResult can reschedule
 * it.
 */
public final class NetManager implements Runnable, Callback {
    private Thread thread;
    private WaitSignal stopSignal = new WaitSignal();
    /**
     * Permitted whenever work is queued or the update schedule changes, to wake the worker.
     */
    private WaitSignal workSignal = new WaitSignal();
    /**
     * Opened by cancelAll. httpGet checks it between steps so an operation in flight ends with
     * "Network operation canceled". It is reset before each new operation.
     */
    private WaitSignal actDieSignal = new WaitSignal();
    /**
     * pendingOps and pendingListeners are parallel: entry i of one belongs with entry i of the
     * other. They are always added to and removed from together while holding the pendingOps lock.
     */
    private final Vector pendingOps = new Vector();
    private final Vector pendingListeners = new Vector();

    /** The HTTP connection, if one is open */
    private HttpConnection con;
    private XmlParser xmlP;
    public boolean logEnabled = false;
    public String lastResponse;

    /**
     * 0 = none, 1 = periodic forced guide fetch, 2 = periodic info fetch.
     */
    private int updateMode = 0;
    private long timeOfNextUpdate;
    public long updateDelay = 20000L;
    public long retryDelay = 20000L;
    /**
     * The updateDelay saved by setFastPolling(true), restored by setFastPolling(false).
     */
    private long tmpUpdateDelay;

    /**
     * The game we are connected to. Its status is updated like this:
     *
     * 1. using acquire(), take the lock on the game
     * 2. Perform the desired update on the game object
     * 3. invoke notifyListeners() to update the world
     * 4. using release(), release the lock on the object
     */
    private GameInfo game;

    // When set, the next guide request is queued as a forced fetch
    private boolean forceGuide;
    private Guide guideCache;
    private Guide scratchGuide = new Guide();
    private GameData infoCache;
    private GameData scratchInfo = new GameData();
    public boolean parsingDisabled = false;
    private NullXmlHandler nullHandler = new NullXmlHandler();
    private boolean guideFetched;
    private String testResource;

    // When set, the guide is loaded from a bundled resource rather than over the net.
    public boolean testMode = false;
    public boolean netBroken;

    /**
     * The worker starts before xmlP is assigned. An httpGet reached before that point returns
     * "Parser was null".
     */
    public NetManager() {
        thread = new Thread(this, "GD:NetManager");
        thread.start();

        xmlP = new XmlParser();
    }

    public final void requestForceGuide() {
        synchronized (pendingOps) {
            forceGuide = true;
        }
    }

    /** Puts the guide operation in the pending operations queue.
     */
    public final void requestGuide(Callback who) {
        synchronized (pendingOps) {
            // If we are recovering from a network failure, then queue the guide fetch as
            // a regular BG operation, so that we can inform GD of the fail
            queueForceGuideIfNeeded(who);

            Logger.logDefault("Adding guide retrieval, force=" + forceGuide);

            // forceGuide applies only to the next guide request and is cleared below.
            pendingOps.addElement(forceGuide ? "_GUIDE_FORCE_" : "_GUIDE_");
            pendingListeners.addElement(who);
            forceGuide = false;
        }
        workSignal.permit();
    }

    /**
     * Fails all pending work and sets the game whose info is fetched.
     * 
     * @param game
     */
    public final void setGame(GameInfo game) {
        synchronized (pendingOps) {
            Logger.logDefault("Clearing all net work because game is set");
            // Listeners are told of the failure while the lock is still held, so their callbacks
            // run under it.
            failAllPending();

            this.game = game;
            // buildGameQuery takes the id from scratchInfo, so it must be set here. A null game
            // throws.
            scratchInfo.gameId = game.gameId;
        }
    }

    /**
     * Forgets the game set by setGame.
     */
    public final void clearGame() {
        synchronized (pendingOps) {
            this.game = null;
        }
    }

    /**
     * Drops the queued work without telling its listeners.
     */
    public final void clearCallback() {
        synchronized (pendingOps) {
            pendingOps.removeAllElements();
            pendingListeners.removeAllElements();
        }
    }

    /**
     * Invoke this method to put an "info fetch" in the pending operation queue.
     */
    public final void requestInfo(String str, Callback who) {
        synchronized (pendingOps) {
            // If we are recovering from a network failure, then queue the guide fetch as
            // a regular BG operation, so that we can inform GD of the fail
            queueForceGuideIfNeeded(who);

            Logger.logDefault("Adding infoOp, op=" + str);

            pendingOps.addElement(str);
            pendingListeners.addElement(who);
        }
        workSignal.permit();
    }

    /**
     * Use this method to request player list info
     */
    public final void requestPlayers(Callback who) {
        synchronized (pendingOps) {
            // If we are recovering from a network failure, then queue the guide fetch as
            // a regular BG operation, so that we can inform GD of the fail
            queueForceGuideIfNeeded(who);

            pendingOps.addElement("_PLAYERS_");
            pendingListeners.addElement(who);
        }
        workSignal.permit();
    }

    /**
     * While the net is broken, a request from anyone but GDApp first queues a
     * forced guide refresh for GDApp.
     */
    private void queueForceGuideIfNeeded(Callback who) {
        synchronized (pendingOps) {
            if (netBroken && who != GDApp.instance) {
                pendingOps.addElement("_GUIDE_FORCE_");
                pendingListeners.addElement(GDApp.instance);
            }
        }
    }

    /**
     * Invoke this method to cancel all pending operations. Every pending
     * listener is told that its work failed.
     */
    public final void cancelAll() {
        synchronized (pendingOps) {
            Logger.logDefault("canceling all net work");

            failAllPending();

            // Any httpGet in progress sees this at its next check. Closing the connection below
            // can also end a blocked read. con may be null; that throw is swallowed.
            actDieSignal.open();

            try {
                con.close();
            } catch (Throwable t) {
            }

            GDApp.playerList.cancel();

            ImageCache.instance.flushStorage();
        }
    }

    private void failAllPending() {
        synchronized (pendingOps) {
            Logger.logDefault("endAllWork: Notifying all pending listeners that they have failed");

            // deliverResult does nothing after shutdown, so no failures are reported once
            // stopSignal is open.
            for (int i = 0; i < pendingListeners.size(); i++)
                deliverResult((Callback) pendingListeners.elementAt(i), false, "All work canceled", null);

            pendingOps.removeAllElements();
            pendingListeners.removeAllElements();
        }
    }

    /*
     * Use this method to set the mode that the NetManager is in. The modes
     * are: 0 = none, 1 = guide updates, 2 = info updates.
     * 
     * If the mode is none and it is being set to another mode, then schedule
     * an automatic refresh
     */
    public final void setUpdateMode(int newMode) {
        synchronized (pendingOps) {
            if (updateMode == newMode) {
                return;
            }

            // Only leaving mode 0 schedules a refresh, updateDelay from now (20000 ms by default).
            // Switching between 1 and 2 keeps the existing schedule. Setting 0 stops the periodic
            // refresh without clearing timeOfNextUpdate.
            if (updateMode == 0) {
                Logger.logDefault("Setting UPDATE_NONE");

                updateMode = newMode;

                timeOfNextUpdate = System.currentTimeMillis() + updateDelay;

                workSignal.permit();
            } else
            {
                Logger.logDefault("Setting new update mode " + newMode);
                updateMode = newMode;
            }
        }
    }

    /**
     * This is where the thread hangs out
     */
    public final void run() {
        while (!stopSignal.isSignaled()) {
            // Run the periodic update when it is due
            long ttw = Long.MAX_VALUE;
            // ttw is only computed when a mode is set, because of short-circuit evaluation. An
            // update due within 100 ms runs now rather than waiting that short time.
            if (updateMode != 0
                    && (ttw = timeOfNextUpdate - System.currentTimeMillis()) < 100L) {
                // Nothing is scheduled until onResult sets a new time. If performUpdate ends
                // without delivering a result, periodic updates stay off.
                timeOfNextUpdate = Long.MAX_VALUE;

                // Clears a cancel left over from earlier work so it does not abort this update.
                actDieSignal.reset();

                Logger.logAtLevel(1, "performUpdate start");
                performUpdate();
                Logger.logAtLevel(1, "performUpdate end");
            } else {
                // Here ttw is at least 100 ms, or Long.MAX_VALUE when no mode is set, so the wait
                // lasts until the next permit.
                Logger.logAtLevel(1, "ttw=" + ttw);

                // Wait for a potential timeout
                workSignal.awaitTimeout(ttw);

                Logger.logAtLevel(1, "woke up!");
                if (stopSignal.isSignaled()) {
                    break;
                }

                // Now that a new operation is present, remove one and do the
                // work!

                String str;
                Callback interested;

                synchronized (pendingOps) {
                    // A wake-up from the timeout alone finds no queued op. The loop then rechecks
                    // whether the update is due.
                    if (pendingOps.size() == 0) {
                        Logger.logAtLevel(1, "no normal work");
                        continue;
                    }

                    str = (String) pendingOps.elementAt(0);
                    interested = (Callback) pendingListeners.elementAt(0);

                    // Clear any earlier cancellation before starting new work
                    actDieSignal.reset();
                    pendingOps.removeElementAt(0);
                    pendingListeners.removeElementAt(0);

                }

                // Markers are compared by reference. Only the literals queued by this class match,
                // so any other string, even with the same text, is sent to fetchInfo.
                if (str == "_GUIDE_") {
                    Logger.logAtLevel(1, "start guide");
                    fetchGuide(interested, false);
                    Logger.logAtLevel(1, "end guide");
                } else if (str == "_GUIDE_FORCE_") {
                    Logger.logAtLevel(1, "start guide force");
                    fetchGuide(interested, true);
                    Logger.logAtLevel(1, "end guide force");
                } else if (str == "_PLAYERS_") {
                    Logger.logAtLevel(1, "start player update");
                    fetchPlayers(interested);
                    Logger.logAtLevel(1, "end player update");
                } else {
                    Logger.logAtLevel(1, "start info op");
                    fetchInfo(str, interested);
                    Logger.logAtLevel(1, "end info op");
                }

                // Now that this operation has finished, wake up again if more
                // work is waiting.
                synchronized (pendingOps) {
                    if (pendingOps.size() > 0) {
                        workSignal.permit();
                    }
                }
            }
        }
    }

    public final void shutdown() {
        // Opened first so the loop exits and deliverResult stops calling back. workSignal is then
        // opened to wake a waiting worker.
        stopSignal.open();

        // wake up
        workSignal.open();

        try {
            con.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Delivers the cached guide unless a fetch is forced or none is cached yet.
     */
    private void fetchGuide(Callback p, boolean force) {
        // Served from cache unless forced. The first fetch always goes to the net because the
        // cache is still null.
        if (!force && guideCache != null) {
            deliverResult(p, true, null, guideCache);
            return;
        }

        StringBuffer sbURL = new StringBuffer();
        sbURL.append(AppConfig.instance.getSetting("gravity-guide-url"));

        sbURL.append("?handsetid=");
        sbURL.append(AppConfig.instance.getSetting("gravity-handset-id"));

        // Only on carrier 3's first fetch are subid and prodid added, with placeholders when the
        // app properties are empty. guideFetched is set after any attempt, successful or not, so
        // later URLs omit them.
        if (GDApp.carrierId == 3 && !guideFetched) {
            String subid = GDApp.loader.getAppProperty("CarrierDeviceId");
            if (StringUtil.isEmpty(subid))
                subid = "DEFAULT_SUB_ID";

            String prodid = GDApp.loader.getAppProperty("gravity-prod-id");
            if (StringUtil.isEmpty(prodid))
                prodid = "DEFAULT_PROD_ID";

            sbURL.append("&subid=");
            sbURL.append(subid);
            sbURL.append("&prodid=");
            sbURL.append(prodid);
        }

        String fullURL = sbURL.toString();

        // testResource makes httpGet read this bundled resource instead of opening the URL. It is
        // cleared right after, so only this fetch uses it.
        if (testMode) {
            testResource = "/test/guide.xml";
        }

        /* Fetch the guide. */
        String errorMessage = httpGet(fullURL, scratchGuide, p);
        testResource = null;

        System.gc();

        if (errorMessage != null) {
            deliverResult(p, false, errorMessage, null);
        } else {
            // Callers always receive the same guideCache instance. Each successful parse goes into
            // scratchGuide and is then applied to it.
            if (guideCache == null) {
                guideCache = new Guide();
            }

            guideCache.update(scratchGuide);
            deliverResult(p, true, errorMessage, guideCache);
        }

        guideFetched = true;
    }

    private void fetchInfo(String str, Callback p) {
        String fullURL;
        String err;

        // The query is appended as given, with no separator added.
        fullURL = AppConfig.instance.getSetting("gravity-info-url") + str;

        // scratchInfo is reused across fetches. Its flags are cleared first so that statusSet
        // below refers to this response.
        scratchInfo.clearFlags();

        err = httpGet(fullURL, scratchInfo, p);

        if (err != null) {
            deliverResult(p, false, err, null);
        } else {

            if (infoCache == null)
                infoCache = new GameData();

            infoCache.copyFrom(scratchInfo);

            if (parsingDisabled)
                infoCache.ticker.update(infoCache.ticker);

            if (scratchInfo.statusSet) {
                // Follows the lock protocol described on game. release runs even when the update
                // throws, because the catch takes every Throwable. Requires setGame to have been
                // called.
                if (game.acquire()) {
                    try {
                        game.setStatus(scratchInfo.statusText);
                        game.notifyListeners();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Logger.logAtLevel(0, "Exception while lock held");
                        Logger.logAtLevel(0, t.toString());
                    }

                    game.release();
                } else {
                    Logger.logAtLevel(0, "Unable to get lock on game object in order to update status");
                }
            }

            deliverResult(p, true, err, infoCache);
        }
    }

    private void fetchPlayers(Callback p) {
        // Loads the player DB when the guide's rosterv differs from the stored one.
        deliverResult(p, GDApp.playerList.updateFromNet(), "", GDApp.playerList);
    }

    private void deliverResult(Callback p, boolean status, String msg, Object result) {

        // After shutdown no callbacks are made. A throwing callback is caught so the worker thread
        // keeps running.
        if (stopSignal.isSignaled())
            return;

        Logger.logDefault("netResult s=" + (status ? "success" : "fail") + " msg=" + msg + " data=" + result);

        try {
            if (p != null) {
                p.onResult(status, msg, result);
            }
        } catch (Throwable t) {
            t.printStackTrace();

            Logger.logAtLevel(0, "Processing net result");
            Logger.logAtLevel(0, t.toString());

            if (t instanceof OutOfMemoryError)
                WidgetCanvas.oomHandler.show();
        }
    }

    /**
     * Fetches the URL (or the test resource) and parses the response with the
     * given handler. Opening the input stream is retried up to 20 times.
     * 
     * @return null on success, else an error message
     */
    private String httpGet(String str, XmlContentHandler handler, Callback p) {
        String error = null;
        int tryAttempt = 0;

        // A pass returns as soon as it gets a stream or fails in some other way. Only a failed or
        // null stream open retries, with a 400 ms sleep each time: at most 20 attempts, about 8 s
        // of sleeping.
        while (tryAttempt < 20) {
            // Only GDApp may use the net while it is broken
            if (netBroken && p != GDApp.instance) {
                return "Net broken for everyone except GDApp right now";
            }

            if (str == null) {
                return "URL was null";
            }

            if (handler == null) {
                return "Handler was null";
            }

            if (xmlP == null) {
                return "Parser was null";
            }

            if (logEnabled)
                Logger.clearBuffer();

            Logger.logDefault("GET:" + str);

            InputStream is = null;
            try {
                Logger.logDefault("tell listener connecting");

                if (actDieSignal.isSignaled())
                    return "Network operation canceled";

                Logger.logAtLevel(1, "Open the connection");
                if (testResource == null)
                    con = (HttpConnection) Connector.open(str);

                // A null connection returns this error at the end of the pass without a retry.
                if (testResource == null && con == null) {
                    error = "Unable to get HttpConnection";
                } else {
                    Logger.logAtLevel(1, "Open the input stream");

                    if (testResource == null) {
                        try {
                            Logger.logDefault("Attempting to open stream");
                            is = con.openInputStream();
                        } catch (Exception e) {
                            Logger.logDefault("OpenInputStream threw exception");
                            Logger.logDefault(e.toString());

                            try {
                                Thread.sleep(400);
                            } catch (Exception fg) {
                            }

                            // The next attempt opens a fresh connection, so this one is closed.
                            try {
                                con.close();
                            } catch (Exception ce) {
                            }
                            ++tryAttempt;
                            continue;
                        }

                        Logger.logAtLevel(1, "input stream opened!");
                    } else {
                        is = this.getClass().getResourceAsStream(testResource);
                    }

                    // A missing test resource also lands here and uses up all 20 attempts.
                    if (is == null) {
                        try {
                            Thread.sleep(400);
                        } catch (Exception e) {
                        }
                        ++tryAttempt;
                        continue;
                    }

                    if (actDieSignal.isSignaled())
                        return "Network operation canceled";

                    Logger.logAtLevel(1, "set handler");
                    xmlP.setHandler(handler);

                    // The whole response is buffered so it can be kept in lastResponse and
                    // printed. Stream and connection are closed before parsing from the copy.
                    if (logEnabled) {
                        Logger.logDefault("will log, create baos");

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] rec;

                        int b;
                        while ((b = is.read()) != -1)
                            baos.write(b);

                        try {
                            if (is != null)
                                is.close();
                        } catch (Exception e) {
                            Logger.logDefault("Stream failed to close");
                            Logger.logDefault(e.toString());
                        }

                        try {
                            if (con != null)
                                con.close();
                        } catch (Exception e) {
                            Logger.logDefault("Con failed to close");
                            Logger.logDefault(e.toString());
                        }

                        Logger.logDefault("read=" + b);

                        try {
                            baos.close();
                        } catch (Exception e) {
                            Logger.logDefault("baos failed to close");
                            Logger.logDefault(e.toString());
                        }

                        rec = baos.toByteArray();

                        // Both this String and the InputStreamReader parse use the platform
                        // default encoding.
                        lastResponse = new String(rec);
                        System.out.println(lastResponse);

                        // Parse ONLY if the operation has not been canceled
                        if (actDieSignal.isSignaled()) {
                            return "Network operation canceled";
                        }

                        Logger.logDefault("create bais");
                        InputStream in = new ByteArrayInputStream(rec);

                        Logger.logDefault("parser.parse");
                        xmlP.parse(new InputStreamReader(in));
                    }
                    else {
                        // Parse ONLY if the operation has not been canceled
                        if (actDieSignal.isSignaled()) {
                            return "Network operation canceled";
                        }

                        Logger.logDefault("parser.parse");
                        // The handler set above is replaced by nullHandler, so the handler passed
                        // in gets no events in this mode.
                        if (parsingDisabled) {
                            xmlP.setHandler(nullHandler);
                            xmlP.parse(new InputStreamReader(is));
                        } else {
                            xmlP.parse(new InputStreamReader(is));
                        }

                        if (is != null)
                            is.close();

                        if (con != null)
                            con.close();
                    }
                }

            } catch (Throwable t) {
                Logger.logAtLevel(0, "donet caught throwable");

                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Throwable e) {
                }

                try {
                    if (con != null) {
                        con.close();
                    }
                } catch (Throwable e) {
                }

                Logger.logAtLevel(0, t.toString());
                error = t.toString();

                t.printStackTrace();

                if (t instanceof OutOfMemoryError)
                    WidgetCanvas.oomHandler.show();
            }

            // A cancel takes precedence: once actDieSignal is open, the cancel message is returned
            // even if parsing succeeded.
            if (actDieSignal.isSignaled()) {
                Logger.logDefault("doNet op canceled exit");
                return "Network operation canceled";
            } else {
                Logger.logAtLevel(1, "doNet exit");
                return error;
            }
        }

        // The stream could not be opened in any attempt
        return "Could not open stream";
    }

    /**
     * Passes this as the callback so onResult sets the next run time. Throwables are caught so the
     * worker loop survives.
     */
    private void performUpdate() {
        try {
            Logger.logDefault("NM.updateOp()");

            switch (updateMode) {
            case 1:
                fetchGuide(this, true);
                break;
            case 2:
                fetchInfo(buildGameQuery(), this);
                break;
            /* Default case is to do nothing. */
            }

            Logger.logAtLevel(1, "NM.updateOp() FINISHED");
        } catch (Throwable t) {
            Logger.logAtLevel(0, "during performUpdateOperation");
            Logger.logAtLevel(0, t.toString());

            if (t instanceof OutOfMemoryError)
                WidgetCanvas.oomHandler.show();
        }
    }

    /**
     * Runs on the worker thread from performUpdate. A failure waits retryDelay, a success waits
     * updateDelay; the loop picks up the new time on its next pass.
     */
    public final void onResult(boolean status, String msg, Object result) {
        if (status == false) {
            timeOfNextUpdate = System.currentTimeMillis() + retryDelay;

            Logger.logDefault("netResult=Failure");
            Logger.logDefault(msg);

        } else {
            timeOfNextUpdate = System.currentTimeMillis() + updateDelay;

            Logger.logDefault("netResult=Success");
        }
    }

    /**
     * Builds a game query based on the current game and its state.
     */
    public final String buildGameQuery() {
        // With id 123: state 1 and inningIndex 5 give "gid=123&ops=AILT&in=5", state 2 gives
        // "gid=123&ops=SLT". Any state other than 0 to 3 returns "BAD GAME STATE" in place of a
        // query.
        StringBuffer sb = new StringBuffer();

        sb.append("gid=");
        sb.append(scratchInfo.gameId);
        sb.append("&");

        switch (game.gameState) {
        case 0:
        case 3:
            sb.append("ops=ALT");
            break;
        case 1:
            sb.append("ops=AILT");
            if (game.inningIndex != -1) {
                sb.append("&in=");
                sb.append(game.inningIndex);
            }
            break;
        case 2:
            sb.append("ops=SLT");
            break;
        default:
            return "BAD GAME STATE";
        }

        return sb.toString();
    }

    /**
     * For example id 42 as a player gives "pid=42&ops=P".
     */
    public static String buildIdQuery(String id, boolean isPlayer) {
        if (isPlayer)
            return "pid=" + id + "&ops=P";
        else
            return "bid=" + id + "&ops=B";
    }

    /**
     * Players 1 and 2 with batter 7 give "pids=1,2&bids=7&ops=N". Only batter 7 gives
     * "bids=7&ops=N". An empty tracker gives "&ops=N".
     */
    public static String buildActiveQuery() {
        StringBuffer plrBuf = new StringBuffer();
        StringBuffer batBuf = new StringBuffer();

        int n = GDApp.playerTracker.count();
        for (int i = 0; i < n; ++i) {
            PlayerStats ps = (PlayerStats) GDApp.playerTracker.getItem(i);

            if (ps.isBatter) {
                if (batBuf.length() == 0) {
                    batBuf.append("bids=");
                } else {
                    batBuf.append(",");
                }

                batBuf.append(ps.id);
            } else {
                if (plrBuf.length() == 0) {
                    plrBuf.append("pids=");
                } else {
                    plrBuf.append(",");
                }

                plrBuf.append(ps.id);
            }
        }

        if (plrBuf.length() != 0 && batBuf.length() != 0) {
            plrBuf.append("&");
        }

        plrBuf.append(batBuf.toString());
        plrBuf.append("&ops=N");

        return plrBuf.toString();
    }

    /**
     * Calls must alternate. Two true calls save 2000, and a false call before any true restores 0.
     * The new delay applies from the next onResult, not to the time already scheduled.
     */
    public final void setFastPolling(boolean flag) {
        if (flag) {
            tmpUpdateDelay = updateDelay;
            updateDelay = 2000L;
        } else {
            updateDelay = tmpUpdateDelay;
        }
    }
}
