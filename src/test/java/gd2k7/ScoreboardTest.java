/*
 * Drives the scoreboard from the main menu's first row against the stub server. The grid lists the
 * guide's games, selecting a game leads to its screen or an image notice, and guide refreshes and
 * network failures reach the screen. mark puts a 1x1 image into ImageCache's private cache by
 * reflection, so assertSame can tell which image a screen shows. Each test resets the server's
 * switches first.
 */
package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameListScreen;
import com.brilavex.gameday2007.NetProgressScreen;
import com.brilavex.gameday2007.NetworkErrorScreen;
import com.brilavex.net.GameInfo;
import com.brilavex.ui.GridView;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.ImageView;
import java.lang.reflect.Field;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** main menu row 0, the grid of the guide's games. */
public class ScoreboardTest {
    @Before
    public void reset() throws Exception {
        Served.reset();
    }

    /** An image of its own for a name the jar lacks, so the screen showing it can be told apart. */
    static Image mark(String name) throws Exception {
        // A later lookup of this name finds the new image object itself, which assertSame can
        // recognise.
        Field f = ImageCache.class.getDeclaredField("cache");
        f.setAccessible(true);
        Image img = Image.createImage(1, 1);
        ((Hashtable) f.get(ImageCache.instance)).put(name, img);
        return img;
    }

    static GridView openGrid() throws Exception {
        Served.key(Phone.FIRE);
        // The screen can be on top before its grid child is set, so both conditions are awaited.
        Phone.until("grid", () -> Phone.top() instanceof GameListScreen && Phone.top().children[2] != null);
        return (GridView) Phone.top().children[2];
    }

    @Test
    public void gridHoldsTheGamesInTheirStatesAndFollowsTheGuide() throws Exception {
        Phone.launchServed();
        // Waiting for the first guide's 30000 delay ensures the guide has arrived; it is then cut
        // to 300 ms so that server changes show quickly.
        Phone.until("first guide", () -> GDApp.netManager.updateDelay == 30000);
        GDApp.netManager.updateDelay = 300;
        Image noGames = mark("net/no-games.png"), noFeeds = mark("net/no-feeds-upcoming.png");
        GridView grid = openGrid();
        StringBuilder tiles = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            GameInfo g = (GameInfo) grid.getSelectedItem();
            tiles.append(g.gameId).append(' ').append(g.gameState).append(' ')
                    .append(g.gameState == 0 ? g.displayTime : g.awayScore + "-" + g.homeScore + " " + g.inning).append(';');
            if (i < 4) Served.key(Phone.RIGHT);
        }
        assertEquals("g101 0 8:05PM;g102 1 3-5 7;g103 2 2-4 FINAL;g104 3 0-0 PPD;g105 0 9:10PM;", tiles.toString());

        Served.key(Phone.FIRE);
        // Four RIGHT presses select g105, which is upcoming; FIRE puts the no-feeds image over the
        // grid without hiding it.
        assertSame("upcoming game without feeds", noFeeds, ((ImageView) Phone.top()).image);
        assertFalse(Phone.top().opaque);
        Served.key(Phone.LEFT_SOFT);
        assertTrue(Phone.top() instanceof GameListScreen);

        // With the short delay, the next guide fetch finds no games, and the grid gives way to the
        // no-games error screen.
        Phone.server.noGames = true;
        Phone.until("no games", () -> Phone.top() instanceof NetworkErrorScreen && ((ImageView) Phone.top()).image == noGames);
    }

    @Test
    public void cancelThenNetworkErrorThenTheNextRequestFetchesTheGuideAgain() throws Exception {
        // The server is down from launch: the first request is cancelled, and the second fails
        // into NetworkErrorScreen and sets netBroken.
        Phone.server.down = true;
        Phone.launchServed();
        Served.key(Phone.FIRE);
        Phone.until("progress", () -> Phone.top() instanceof NetProgressScreen);
        Served.key(Phone.LEFT_SOFT);
        Phone.until("cancelled to the main menu", () -> Phone.top() == GDApp.mainMenu);
        Served.key(Phone.FIRE);
        Phone.until("network error", () -> Phone.top() instanceof NetworkErrorScreen);
        assertTrue(GDApp.netManager.netBroken);
        Phone.server.down = false;
        Served.key(Phone.LEFT_SOFT);
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);
        // Once the server is back, the next grid request loads all five games and clears
        // netBroken.
        assertEquals(5, openGrid().getItemCount());
        assertFalse(GDApp.netManager.netBroken);
    }
}
