package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.NetProgressScreen;
import com.brilavex.gameday2007.PlayerCardScreen;
import com.brilavex.gd2k7.tracker.LeaguePickerScreen;
import com.brilavex.gd2k7.tracker.TrackerScreen;
import com.brilavex.net.AppConfig;
import com.brilavex.net.NetManager;
import com.brilavex.net.PlayerStats;
import com.brilavex.net.ProgressBar;
import com.brilavex.storage.Player;
import com.brilavex.storage.PlayerListStore;
import com.brilavex.storage.PlayerTracker;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** the player tracker, and the player DB and tracker records it rests on. */
public class TrackerTest {
    static String record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new String(rs.getRecord(id), "ISO-8859-1");
        } finally {
            rs.closeRecordStore();
        }
    }

    static void servedToGuide() throws Exception {
        Phone.launchServed("gravity-roster-chill: 1000");
        Phone.until("guide", () -> AppConfig.instance.getSetting("rosterv").equals("1"));
    }

    @Test
    public void addPlayerFromMainMenuShowsStubStatsThenRemove() throws Exception {
        servedToGuide();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until("tracker", () -> Phone.top() instanceof TrackerScreen);
        TrackerScreen tracker = (TrackerScreen) Phone.top();
        assertTrue("No Players Tracked", tracker.children[3].visible);

        Phone.key(Phone.RIGHT_SOFT); // ADD PLAYER: the DB load waits 1 s (chill), time to cancel
        Phone.until("loading", () -> Phone.top() instanceof NetProgressScreen);
        Phone.key(Phone.LEFT_SOFT);
        Phone.until("cancelled", () -> Phone.top() == tracker);
        assertTrue("DB not taken", GDApp.playerList.needsUpdate());

        Phone.key(Phone.RIGHT_SOFT);
        Phone.until("league", () -> Phone.top() instanceof LeaguePickerScreen);
        Phone.key(Phone.FIRE);   // AL
        Phone.key(Phone.RIGHT);  // bos
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 3; i++) Phone.key(Phone.DOWN); // 1204, the pitcher
        Phone.key(Phone.FIRE);
        Phone.until("card", () -> Phone.top() instanceof PlayerCardScreen);
        Phone.key(Phone.FIRE);   // Track Player?
        Phone.key(Phone.FIRE);   // Yes
        Phone.until("tracked", () -> GDApp.playerTracker.isTracked("1204"));
        for (int i = 0; i < 4; i++) Phone.key(Phone.LEFT_SOFT);
        Phone.until("fresh stats", () -> Phone.top() == tracker && tracker.visible
                && ((PlayerStats) GDApp.playerTracker.getItem(0)).era != null);
        PlayerStats p = (PlayerStats) GDApp.playerTracker.getItem(0);
        assertEquals("1204", p.id);
        assertFalse(p.isBatter);
        assertEquals("2.85", p.era);
        assertEquals("7.0", p.inningsPitched);
        assertTrue(tracker.children[2].visible);

        Phone.key(Phone.FIRE);   // Player Options
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);   // Remove Player
        Phone.until("removed", () -> Phone.top() == tracker && tracker.children[3].visible);
        assertEquals(0, GDApp.playerTracker.count());
    }

    @Test
    public void trackerRecordKeepsIdsAndPitcherMarkUpToForty() throws Exception {
        servedToGuide();
        PlayerTracker t = GDApp.playerTracker;
        assertTrue(t.addPlayer("1204", "Fairley, C. P", false));
        assertTrue(t.addPlayer("1201", "Castellan, R. CF", true));
        assertEquals("1201:Castellan, R. CF:1204:Fairley, C. P-P:", record("playertracker", 1));
        assertEquals("pids=1204&bids=1201&ops=N", NetManager.buildActiveQuery());

        PlayerTracker restarted = new PlayerTracker();
        assertEquals(2, restarted.count());
        PlayerStats first = (PlayerStats) restarted.getItem(0), second = (PlayerStats) restarted.getItem(1);
        assertEquals("1201", first.id);
        assertTrue(first.isBatter);
        assertEquals("1204", second.id);
        assertFalse(second.isBatter);
        assertEquals("Fairley, C. P", second.position);

        t.removePlayer("1201");
        assertEquals("1204:Fairley, C. P-P:", record("playertracker", 1));
        for (int i = 1; i < 40; i++) assertTrue(t.addPlayer("9" + i, "X, Y. SS", true));
        assertFalse("full at 40", t.addPlayer("999", "X, Y. SS", true));
        assertEquals(40, new PlayerTracker().count());
    }

    @Test
    public void playerDbStoresTeamsUnderVersionAndOnlyAWholeLoadCounts() throws Exception {
        servedToGuide();
        PlayerListStore db = GDApp.playerList;
        assertTrue(db.needsUpdate());
        assertTrue(db.updateFromNet());
        assertEquals("\u00011", record("playerlist", 1));
        assertFalse("version kept", new PlayerListStore().needsUpdate());

        assertTrue(db.loadTeam("kc"));
        assertEquals(4, db.count());
        Player p = (Player) db.getItem(3);
        assertEquals("5104 Wade Lorimer P", p.id + " " + p.firstName + " " + p.lastName + " " + p.position);
        assertFalse("no data for an unknown team", db.loadTeam("zz"));

        Player r = new Player();
        assertEquals(7, r.readRecord("bos7::B:P:".getBytes(), 3));
        assertEquals("7||B|P", r.id + "|" + r.firstName + "|" + r.lastName + "|" + r.position);

        // A roster of fewer than 30 teams is not taken: the version record stays "in progress".
        HttpServer short1 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        short1.createContext("/", ex -> {
            byte[] b = "<team =\"bal\"><&P id=\"1\" &F=\"A\" &L=\"B\" &S=\"P\"/></team>".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        short1.start();
        try {
            AppConfig.instance.setSetting("rosterurl", "http://127.0.0.1:" + short1.getAddress().getPort() + "/");
            AppConfig.instance.setSetting("rosterv", "2");
            db.progress = new ProgressBar();
            assertFalse(db.updateFromNet());
            assertEquals("\u0001LOAD_IN_PROGRESS", record("playerlist", 1));
            assertTrue(new PlayerListStore().needsUpdate());
        } finally {
            short1.stop(0);
        }
    }

    @Test
    public void deletedPlayerDbLoadsAgain() throws Exception {
        servedToGuide();
        PlayerListStore db = GDApp.playerList;
        db.deleteStore();
        assertTrue(db.needsUpdate());
        assertTrue(db.updateFromNet());
        assertTrue(db.loadTeam("kc"));
    }
}
