package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameListScreen;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.HelpScreen;
import com.brilavex.gameday2007.NetworkErrorScreen;
import com.brilavex.gd2k7.gameinfo.GameInfoScreen;
import com.brilavex.gd2k7.gameinfo.GamedayOptionsScreen;
import com.brilavex.gd2k7.gameinfo.InningPickerBox;
import com.brilavex.net.BoxScore;
import com.brilavex.net.GameDetails;
import com.brilavex.ui.Widget;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

/** FIRE on a tile opens the game screen; LEFT/RIGHT, the inning picker and the options menu. */
public class GameScreenTest {
    /** The old screen's audio stops on another thread, which may drop a repeated key just pressed. */
    static final String KEEP_REPEATS = "gravity-duplicate-interval: 0";

    @Before
    public void reset() throws Exception {
        Served.reset();
    }

    static GameInfoScreen loaded(Widget old) throws Exception {
        Phone.until("game data", () -> Phone.top() instanceof GameInfoScreen && Phone.top() != old
                && ((GameInfoScreen) Phone.top()).gameData != null);
        return (GameInfoScreen) Phone.top();
    }

    static GameInfoScreen open(int tile) throws Exception {
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);
        Served.key(Phone.FIRE);
        Phone.until("grid", () -> Phone.top() instanceof GameListScreen && Phone.top().children[2] != null);
        for (int i = 0; i < tile; i++) Served.key(Phone.RIGHT);
        Served.key(Phone.FIRE);
        return loaded(null);
    }

    static int view() throws Exception {
        Field f = GameInfoScreen.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        return f.getInt(Phone.top());
    }

    static int press(int key) throws Exception {
        Served.key(key);
        return view();
    }

    /** Waits for the lineup view to draw that team's name over its list. */
    static void lineupOf(String team) throws Exception {
        Phone.until(team + " lineup", () -> team.equals(Phone.top().children[0].children[0].tag));
    }

    /** Opens the options menu and picks the row that many steps down from the one it selects. */
    static void option(int down) throws Exception {
        Served.key(Phone.RIGHT_SOFT);
        // Its x reaches the edge a frame before it takes keys (state 1, open).
        Phone.until("options open", () -> Phone.top() instanceof GamedayOptionsScreen
                && (Integer) AudioTest.field(Phone.top(), "state") == 1);
        for (int i = 0; i < Math.abs(down); i++) Served.key(down > 0 ? Phone.DOWN : Phone.UP);
        Served.key(Phone.FIRE);
        Phone.until("options closed", () -> !(Phone.top() instanceof GamedayOptionsScreen));
    }

    @Test
    public void liveGameOpensOnPitchByPitchAndItsInningsReload() throws Exception {
        Phone.launchServed(KEEP_REPEATS);
        GameInfoScreen s = open(1);
        assertEquals(4, view());
        GameDetails d = s.gameData.game;
        assertEquals("R. Vollmer 3.41 D. Rennick 287", d.pitcherName + " " + d.era + " " + d.batterName + " " + d.battingAverage);
        assertEquals("3 B S B", d.getPitchCount() + " " + d.getPitch(0).eventType + " " + d.getPitch(1).eventType + " " + d.getPitch(2).eventType);
        assertEquals("2 1 1 7 true", d.balls + " " + d.strikes + " " + d.outs + " " + d.inning + " " + d.inningBottom);
        assertEquals("M. Okafor null L. Brandt", d.runnerOnFirst + " " + d.runnerOnSecond + " " + d.runnerOnThird);
        assertEquals(5, press(Phone.RIGHT));
        assertEquals(4, press(Phone.LEFT));
        assertEquals(3, press(Phone.LEFT));
        assertTrue(d.scoring, d.scoring.startsWith("Top 1st") && d.scoring.contains("Bottom 6th"));
        assertEquals(2, press(Phone.LEFT));
        assertTrue(d.play, d.play.startsWith("Top 7th"));

        Served.key(Phone.FIRE);
        assertTrue(Phone.top() instanceof InningPickerBox);
        Served.key(Phone.DOWN);
        Served.key(Phone.FIRE);
        s = loaded(s);
        assertEquals(6, s.feed.inningIndex);
        assertEquals(2, view());
        assertTrue(s.gameData.game.play, s.gameData.game.play.startsWith("Bottom 6th"));
        assertEquals(4, s.gameData.game.getPitchCount());

        option(4); // Update Data, Pitch-By-Pitch, On Base, Audio, Home Lineup
        assertEquals(0, view());
        lineupOf("Red Hill Owls");
        option(-4); // back up to Update Data
        s = loaded(s);
        option(8); // Help
        Phone.until("in-game help", () -> Phone.top() instanceof HelpScreen);
        Served.key(Phone.LEFT_SOFT);
        Served.key(Phone.LEFT_SOFT);
        assertSame(s, Phone.top());
        option(1); // Scoreboard, a row down from Help
        Phone.until("scoreboard", () -> Phone.top() instanceof GameListScreen);
    }

    @Test
    public void finalAndUpcomingGamesOpenOnTheirViews() throws Exception {
        Phone.launchServed(KEEP_REPEATS);
        GameInfoScreen s = open(2);
        assertEquals(6, view());
        BoxScore post = s.gameData.post;
        assertEquals("TEX 2 7 1 MIN 4 9 0 9", post.awayCode + " " + post.awayRuns + " " + post.awayHits + " " + post.awayErrors
                + " " + post.homeCode + " " + post.homeRuns + " " + post.homeHits + " " + post.homeErrors + " " + post.getInningCount());
        assertEquals("2", post.getInning(2).homeRuns);
        assertTrue(post.summary.startsWith("Kai Lindqvist") && post.homeRunText.contains("Haldane"));
        assertEquals(1, press(Phone.LEFT));
        assertEquals(0, press(Phone.LEFT));
        option(7); // Update Data, Postgame, Audio, Home Lineup, Visitor Lineup, Help, Scoreboard, Main Menu
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);

        open(0);
        assertEquals(0, view());
        lineupOf("Mill Town Foxes");
        assertEquals(1, press(Phone.RIGHT));
        lineupOf("Harbor Gulls");
    }

    @Test
    public void aStateChangeRebuildsTheScreen() throws Exception {
        Phone.launchServed(KEEP_REPEATS);
        Phone.until("first guide", () -> GDApp.netManager.updateDelay == 30000);
        Phone.server.innings.put("g101", "1"); // the cached guide still says BEFORE
        open(0);
        assertEquals(4, view());
        GDApp.netManager.updateDelay = 300;
        Phone.server.innings.put("g101", "PPD");
        Served.key(Phone.RIGHT_SOFT); // the options menu in and out, so the refresh is due anew
        Phone.until("options", () -> Phone.top() instanceof GamedayOptionsScreen);
        Served.key(Phone.RIGHT_SOFT);
        Phone.until("periodic refresh rebuilds it as the not-happening notice", () -> Phone.top() instanceof NetworkErrorScreen);
        assertEquals("BACK", ((HeaderBar) Phone.top().children[0]).titleLabel.tag);
    }
}
