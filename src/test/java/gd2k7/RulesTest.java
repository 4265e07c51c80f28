/*
 * Checks the parsers, the guide's rules and NetManager's query builders directly, outside the UI,
 * after one launch for the whole class so GDApp's shared objects exist. The XML cases go through
 * parse, which feeds a string to an XmlParser with a given handler and returns that handler for
 * inspection. game and show build guide fragments. The ImageStore cases serve a generated pack
 * from a local HttpServer via download. The pack is built from block records, each a one-byte
 * type, a three-byte big-endian length and the payload.
 */
package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.net.AppConfig;
import com.brilavex.net.GameData;
import com.brilavex.net.GameInfo;
import com.brilavex.net.Guide;
import com.brilavex.net.NetManager;
import com.brilavex.storage.ImageStore;
import com.brilavex.xml.AttributeLookup;
import com.brilavex.xml.XmlContentHandler;
import com.brilavex.xml.XmlException;
import com.brilavex.xml.XmlParser;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the startup, scoreboard, game and player card rest on: the guide, game data and player parsers, NetManager's queries, ImageStore's pack. */
public class RulesTest {
    /**
     * Runs once for the class: the tests read GDApp.netManager, GDApp.playerTracker and
     * AppConfig.instance, which exist only after a launch.
     */
    @BeforeClass
    public static void start() throws Exception {
        Served.reset();
        Phone.launchServed();
    }

    /**
     * Generic in the handler type, so each caller gets its own Guide, GameData or Events back
     * without a cast.
     */
    static <T extends XmlContentHandler> T parse(T handler, String xml) throws Exception {
        XmlParser p = new XmlParser();
        p.setHandler(handler);
        p.parse(new StringReader(xml));
        return handler;
    }

    /**
     * Only INNING and STARTTIME vary; streams is raw XML placed inside the GAME element.
     */
    static String game(String inning, String start, String streams) {
        return "<GAME><INNING>" + inning + "</INNING><STARTTIME>" + start + "</STARTTIME>" + streams + "</GAME>";
    }

    /**
     * Every show ends at 23:00, so only the start time decides which show is current.
     */
    static String show(String start) {
        return "<SHOW><START_TIME>" + start + "</START_TIME><END_TIME>23:00</END_TIME></SHOW>";
    }

    @Test
    public void guideGivesStatesTimesStreamLinesShowAndSettings() throws Exception {
        Guide g = parse(new Guide(), "<RADIO><TIME>19:40</TIME>"
                + game("BEFORE", "19:05", "<HOMESTREAM_ENGLISH>u1</HOMESTREAM_ENGLISH><HOMETEAM_STATION>H</HOMETEAM_STATION>"
                        + "<AWAYSTREAM_SPANISH>u2</AWAYSTREAM_SPANISH><AWAYTEAM_ALTSTATION>A</AWAYTEAM_ALTSTATION>")
                + game("7", "12:00", "") + game("FINAL", "9:30", "") + game("SUSP", "0:15", "")
                + show("18:00") + show("19:00") + show("22:00") + "<CONFIG><P><N>rt</N><V>45000</V></P></CONFIG></RADIO>");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.getGameCount(); i++) s.append(g.gameAt(i).gameState).append(' ').append(g.gameAt(i).displayTime).append(';');
        // Inning text maps to a state: BEFORE gives 0, an inning number 1, FINAL 2 and SUSP 3.
        // 24-hour start times turn into 12-hour ones, so 0:15 becomes 12:15AM and 12:00 stays
        // 12:00PM.
        assertEquals("0 7:05PM;1 12:00PM;2 9:30AM;3 12:15AM;", s.toString());
        GameInfo a = g.gameAt(0);
        // Each URL pairs with its station: the English home stream is labelled Home with
        // HOMETEAM_STATION, and the Spanish away stream is labelled Visitante with
        // AWAYTEAM_ALTSTATION.
        assertEquals("2 Home: H u1 Visitante: A u2", a.count() + " " + a.getItem(0) + " " + a.getUrl(0) + " " + a.getItem(1) + " " + a.getUrl(1));
        // At TIME 19:40 the 19:00 show has started and the 22:00 one has not, so the index is 1.
        assertEquals(1, g.getCurrentShowIndex());
        // Each P entry in CONFIG goes into the shared AppConfig, with N as the name and V as the
        // value.
        assertEquals(45000, AppConfig.instance.getIntSetting("rt"));
        // Parsing the used Guide again gives one game, not five, so a new parse starts the game
        // list over.
        assertEquals(1, parse(g, "<GAME><INNING>PPD</INNING></GAME>").getGameCount());
    }

    @Test
    public void gameDataTellsResponseFromGameStatusAndFilesPlayerStats() throws Exception {
        // A status inside gstatus sets the game's status (statusSet, statusText), while the
        // top-level status sets ok.
        GameData d = parse(new GameData(), "<gd><status>ok</status><gstatus><status>PPD</status></gstatus></gd>");
        assertEquals("true true PPD", d.ok + " " + d.statusSet + " " + d.statusText);
        // After clearFlags, the second parse shows only what it sets itself: ok is false from
        // "error", and statusSet stays false.
        d.clearFlags();
        parse(d, "<gd><status>error</status><btr><tday><ab>3</ab></tday><ssn><ab>300</ab><avg>0</avg></ssn></btr>"
                + "<mplyrs><btr><id>7</id></btr><ptchr><id>1</id><era>2.50</era></ptchr></mplyrs></gd>");
        // tday fills today's figures and ssn the season's; an avg of 0 is shown as .000.
        assertEquals("false false true 3 300 .000", d.ok + " " + d.statusSet + " " + d.battingSet + " " + d.batting.atBats
                + " " + d.batting.seasonAtBats + " " + d.batting.average);
        // Players under mplyrs go into mvp in document order, btr entries as batters and ptchr
        // entries as pitchers with their era.
        assertEquals("2 true false 2.50", d.mvp.getCount() + " " + d.mvp.getEntry(0).isBatter + " " + d.mvp.getEntry(1).isBatter
                + " " + d.mvp.getEntry(1).era);
    }

    @Test
    public void queriesFollowTheGameStateAndTheTracker() throws Exception {
        // A fresh GameInfo with only an id keeps buildGameQuery apart from any game the app holds.
        GameInfo g = new GameInfo();
        g.gameId = "g9";
        NetManager nm = GDApp.netManager;
        nm.setGame(g);
        StringBuilder s = new StringBuilder();
        for (int state : new int[] {0, 1, 2, 3}) {
            g.gameState = state;
            s.append(nm.buildGameQuery()).append(';');
        }
        g.gameState = 1;
        g.inningIndex = 5;
        // States 0 and 3 ask for ALT, 1 for AILT and 2 for SLT. Setting inningIndex to 5 in state
        // 1 appends &in=5.
        assertEquals("gid=g9&ops=ALT;gid=g9&ops=AILT;gid=g9&ops=SLT;gid=g9&ops=ALT;gid=g9&ops=AILT&in=5",
                s + nm.buildGameQuery());
        // true gives a pid query with ops=P, false a bid query with ops=B.
        assertEquals("pid=4&ops=P bid=4&ops=B", NetManager.buildIdQuery("4", true) + " " + NetManager.buildIdQuery("4", false));
        // With nothing tracked, the active query is only &ops=N, with no id keys.
        assertEquals("&ops=N", NetManager.buildActiveQuery());
        GDApp.playerTracker.addPlayer("7", "A, B. SS", true);
        assertEquals("bids=7&ops=N", NetManager.buildActiveQuery());
        GDApp.playerTracker.addPlayer("1", "C, D. P", false);
        GDApp.playerTracker.addPlayer("2", "E, F. P", false);
        // Pitchers come before batters, and among pitchers the last one added comes first: 2, then
        // 1.
        assertEquals("pids=2,1&bids=7&ops=N", NetManager.buildActiveQuery());
    }

    /**
     * Lays out one pack record. For 300 data bytes, the length bytes are 0, 1, 44 (300 = 256 +
     * 44), then the data follows.
     */
    static byte[] block(int type, byte[] data) {
        byte[] b = new byte[4 + data.length];
        b[0] = (byte) type;
        b[1] = (byte) (data.length >> 16);
        b[2] = (byte) (data.length >> 8);
        b[3] = (byte) data.length;
        System.arraycopy(data, 0, b, 4, data.length);
        return b;
    }

    /** Serves the pack once and stores it; the images are about 30 KB, so each lands in a big record of its own. */
    static ImageStore download(ImageStore store, byte[] first, int images) throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write(first);
        // The seed fixes the noise, so the PNG sizes repeat from run to run. Noise keeps
        // compression from shrinking each image well below the size the big records are meant for.
        Random r = new Random(1);
        for (int i = 0; i < images; i++) {
            BufferedImage img = new BufferedImage(100 + i, 100, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) img.setRGB(x, y, r.nextInt());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            // Each image is a type 2 block holding its name, followed by a type 3 block holding
            // its PNG bytes.
            pack.write(block(2, ("i" + i).getBytes()));
            pack.write(block(3, png.toByteArray()));
        }
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, pack.size());
            ex.getResponseBody().write(pack.toByteArray());
            ex.close();
        });
        http.start();
        try {
            // Success is expected only when the header block is type 1 with a first data byte of
            // 1; first[4] is that data byte.
            assertEquals(first[0] == 1 && first[4] == 1, store.downloadImages("http://127.0.0.1:" + http.getAddress().getPort() + "/p", null));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            http.stop(0);
        }
        return store;
    }

    @Test
    public void packSpreadOverBigRecordsLoadsEachImageAndABadHeaderStoresNothing() throws Exception {
        ImageStore store = download(new ImageStore(), block(1, new byte[] {1}), 3);
        for (int i = 0; i < 3; i++) assertEquals(100 + i, store.loadImage("i" + i).getWidth());
        // A fresh ImageStore reads what the earlier one stored, so false here shows the pack
        // persisted.
        assertFalse(new ImageStore().needsDownload());
        download(new ImageStore(), block(1, new byte[] {2}), 1);
        // After the download with the other header byte, a download is needed again, so the bad
        // pack left nothing usable.
        assertTrue(new ImageStore().needsDownload());
    }

    /** The parser's events: start tags with their attributes, [text], end tags. */
    static class Events implements XmlContentHandler {
        final StringBuilder s = new StringBuilder();
        public void startDocument() {}
        public void endDocument() {}
        /**
         * The attributes are appended through their own string form, which is where text like
         * {x='1', y='2'} comes from.
         */
        public void startTag(String name, AttributeLookup attrs) { s.append('<').append(name).append(attrs).append('>'); }
        public void endElement(String name) { s.append("</").append(name).append('>'); }
        public void appendText(char[] c, int start, int length) { s.append('[').append(c, start, length).append(']'); }
    }

    @Test
    public void parserReadsSpacedTagsShortNamesQuotesAndCdataAndFailsOnUnclosedElements() throws Exception {
        // Self-closing tags report an end right after the start, whitespace-only text between tags
        // gives no event, and CDATA content reaches appendText unchanged, so the ] inside it
        // survives.
        assertEquals("<ab{}><p{x='1', y='2'}></p><p{a='it's', b='say \"hi\"'}></p><q{x='1'}></q><r{x='1'}></r><s{}></s>"
                + "<st{}></st>[a]b]</ab>",
                parse(new Events(), "<ab>\n <p x=\"1\" y='2' >\n</p><p a=\"it's\" b='say \"hi\"'/> <q\n  x=\"1\"/><r  x=\"1\" />"
                        + "<s /><st/>\n<![CDATA[a]b]]></ab>").s.toString());
        // A document that ends with an element still open must throw XmlException; reaching fail
        // means it parsed.
        try {
            parse(new Events(), "<a><b></b>");
            fail("a document ending inside <a> parsed");
        } catch (XmlException e) {
        }
        Guide g = parse(new Guide(), "<SHOW><START_TIME>18:00</START_TIME><TITLE>T</TITLE></SHOW>");
        // With no END_TIME, endTime stays null; the only show, with no TIME given, is still the
        // current one.
        assertEquals("1 6:00PM null T", g.getShowList().count() + " " + g.getCurrentShow().startTime + " "
                + g.getCurrentShow().endTime + " " + g.getCurrentShow().title);
    }

    @Test
    public void aSecondDownloadInTheSameSessionStoresThePackAgain() throws Exception {
        ImageStore store = download(new ImageStore(), block(1, new byte[] {1}), 1);
        // Downloading again into the same store with two images must replace the stored pack, so
        // i1 exists with width 101.
        assertEquals("a retry in the same session", 101, download(store, block(1, new byte[] {1}), 2).loadImage("i1").getWidth());
    }
}
