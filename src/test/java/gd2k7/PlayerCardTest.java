package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameInfoBox;
import com.brilavex.gameday2007.GameInfoDialog;
import com.brilavex.gameday2007.PlayerCardScreen;
import com.brilavex.net.PlayerStats;
import com.brilavex.ui.Widget;
import org.junit.Before;
import org.junit.Test;

/** player cards from the pitch-by-pitch popup and from a lineup row. */
public class PlayerCardTest {
    @Before
    public void reset() throws Exception {
        Served.reset();
    }

    /** The card's name, detail, throws/bats, birth and four stats lines, and its footer. */
    static String card() throws Exception {
        Phone.until("card", () -> Phone.top() instanceof PlayerCardScreen && Phone.top().children[1].tag != null);
        StringBuilder sb = new StringBuilder();
        for (int i : new int[] {1, 2, 3, 4, 8, 9, 10, 11}) sb.append(Phone.top().children[i].tag).append('\n');
        return sb.append(Phone.top().children[12].children[2].tag).toString();
    }

    @Test
    public void cardsShowTheStubsLinesAndTrackAddsToTheTracker() throws Exception {
        Phone.launchServed();
        Widget game = GameScreenTest.open(1);
        Served.key(Phone.FIRE);
        assertTrue(Phone.top() instanceof GameInfoBox);
        reachesItsBottomImage(Phone.top());
        Served.key(Phone.FIRE); // Pitcher Card
        assertEquals("River Kings\nRay Vollmer, P, #34\nThrows: Left | Bats: Right\n6-2 205 lbs | DOB: 04/12/1979\n"
                + "IP: 6.1 H: 7 R: 5 ER: 5\nBB: 2 SO: 5\n8-5-0 IP: 101.2 SO: 88\nERA: 3.41 WHIP: 1.22\nPRESS OK: TRACK", card());
        Served.key(Phone.FIRE);
        Served.key(Phone.FIRE); // Track Player? Yes
        assertTrue(card().endsWith("PRESS OK: REMOVE"));
        assertEquals(1, GDApp.playerTracker.count());
        PlayerStats tracked = (PlayerStats) GDApp.playerTracker.getItem(0);
        assertEquals("2104 Vollmer, R. P false", tracked.id + " " + tracked.position + " " + tracked.isBatter);

        Served.key(Phone.LEFT_SOFT); // back on the game screen, which loads again
        GameScreenTest.loaded(game);
        for (int i = 0; i < 4; i++) Served.key(Phone.LEFT); // to the home lineup
        Served.key(Phone.FIRE);
        assertEquals("Red Hill Owls\nDax Rennick, LF, #12\nThrows: Right | Bats: Right\n6-1 200 lbs | DOB: 02/09/1982\n"
                + "AB: 3 R: 1 H: 2 BB: 1 HR: 0\nRBI: 2 SB: 0 SO: 0 LOB: 1\nAVG: .287 AB: 404 H: 116\nHR: 15 RBI: 63 SB: 6\n"
                + "PRESS OK: TRACK", card());
        Served.key(Phone.RIGHT_SOFT); // MAIN MENU

        GameScreenTest.open(0);
        Served.key(Phone.RIGHT); // visitor lineup
        for (int i = 0; i < 4; i++) Served.key(Phone.DOWN);
        Served.key(Phone.FIRE); // a player the server has no stats for
        Phone.until("Data Unavailable", () -> Phone.top() instanceof GameInfoDialog);
        assertEquals("Data Unavailable", Phone.top().children[3].tag);
        reachesItsBottomImage(Phone.top());
    }

    /** A popup box or dialog is as tall as the top of its bottom image (child 0) plus its height. */
    static void reachesItsBottomImage(Widget box) {
        assertEquals(box.children[0].y + box.children[0].height, box.height);
    }
}
