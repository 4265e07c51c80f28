/*
 * Tests the hidden debug features reached from the main menu. These include toggles sent by key
 * sequence, such as logging, a raised log level, a live-update screen and forced fetches. The '#'
 * overlay and its numbered tools are covered too. Launch properties set the duplicate-key interval
 * and a fake screen width. The tests also cover recovery from OutOfMemoryError on three paths and
 * a key that redraws the menu. Screens are checked by the type of Phone.top(), and logged output
 * by searching the overlay's log text read through HelpTest.text.
 */
package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.ChannelScreen;
import com.brilavex.gameday2007.DebugScreen;
import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GuideScreen;
import com.brilavex.gameday2007.NetworkErrorScreen;
import com.brilavex.gameday2007.PositionTool;
import com.brilavex.gameday2007.StreamPlayer;
import com.brilavex.ui.ListView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import java.lang.reflect.Field;
import org.junit.Test;

/** Debug tools, key filtering, narrow layout and the out-of-memory screen. */
public class DebugToolsTest {
    static void mainMenu() throws Exception {
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);
    }

    /** The unlock sequence on the main menu, then the toggle's digit. */
    static void toggle(char digit) throws Exception {
        // Six key presses in all: the fixed sequence, then the digit that picks the toggle.
        for (char c : "33284".toCharArray()) Phone.key(c);
        Phone.key(digit);
    }

    /**
     * The whole log text is returned, so contains also matches lines logged earlier in the test.
     */
    static String log() {
        return HelpTest.text(WidgetCanvas.instance.logWidget.logView);
    }

    @Test
    public void keySequenceTogglesAndTheirEffects() throws Exception {
        Phone.launchServed();
        mainMenu();
        toggle('1');
        assertTrue("logging", GDApp.logEnabled);
        // The '7' key logs as kc=55, which is its character code. No such line appears until
        // toggle 3 raises the level.
        Phone.key('7');
        assertFalse(log().contains("kc=55"));
        toggle('3');
        Phone.key('7');
        Phone.until("key logged at the raised level", () -> log().contains("kc=55"));

        // With toggle 2 on, FIRE on a grid tile opens the live-update screen titled with the
        // matchup instead of the game screen. Then '9' and LEFT_SOFT lead back to the main menu.
        toggle('2');
        ScoreboardTest.openGrid();
        Phone.key(Phone.FIRE);
        Phone.until("live-update screen for the game", () -> Phone.top() instanceof GuideScreen);
        assertEquals("SEA @ BOS", Phone.top().children[0].tag);
        Phone.key('9');
        Phone.key(Phone.LEFT_SOFT);
        mainMenu();
        toggle('2');

        // With toggle 4 on, opening a game ends on the network error screen.
        toggle('4');
        ScoreboardTest.openGrid();
        Phone.key(Phone.FIRE);
        Phone.until("game request without data", () -> Phone.top() instanceof NetworkErrorScreen);
        Phone.key(Phone.LEFT_SOFT);
        mainMenu();
        Thread.sleep(1700); // the game screen stopped its audio on leaving: a repeated key is dropped for 1.6 s
        toggle('4');

        // The live-update screen asks for the guide, then forces a fetch every 2 s; each update
        // shows the time since it opened.
        toggle('5');
        Phone.key('1');
        Phone.until("live-update screen", () -> Phone.top() instanceof GuideScreen);
        assertEquals("Guide test", Phone.top().children[0].tag);
        // The seconds part matches 2 to 9 or any two digits, so it holds only after at least 2 s
        // have been shown.
        Phone.until("an update after 2 s", () -> ((String) Phone.top().children[1].tag).matches("Updating for \\d+m ([2-9]|\\d\\d)s.*"));
        Phone.key('9');
        mainMenu();
        assertEquals("the bundled guide's games, not the server's five", 4, ScoreboardTest.openGrid().getItemCount());
    }

    @Test
    public void overlayAndItsToolsAct() throws Exception {
        // A log level of 100 is set at launch. In the overlay, '7' clears the log and '4' logs the
        // help list.
        Phone.launchServed("gravity-log-level: 100");
        mainMenu();
        DebugScreen overlay = WidgetCanvas.instance.logWidget;
        Phone.key('#');
        assertTrue(overlay.visible);
        Phone.key('7');
        Phone.key('4');
        Phone.until("help list", () -> log().contains("4 = this help message"));
        // LEFT_SOFT then DOWN scroll the log by one line, so the scroll position is 1.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.DOWN);
        assertEquals(1, overlay.logView.scrollBar.getScrollPosition());
        Phone.key('7');
        Phone.until("cleared", () -> !log().contains("help message"));
        // Key 2 moves the overlay to half the canvas height plus 10.
        Phone.key('2');
        assertEquals(WidgetCanvas.instance.height / 2 + 10, overlay.y);
        Phone.key('3');
        Phone.key(Phone.DOWN);
        assertEquals("keys pass while not eaten", 1, ((ListView) GDApp.mainMenu.children[1].children[0]).getSelectedIndex());
        Phone.key('3');

        // The position tool logs the moved point, its start and the difference; the expected line
        // is matched exactly.
        Phone.key('5');
        Phone.until("position tool", () -> Phone.top() instanceof PositionTool);
        Phone.key(Phone.RIGHT);
        Phone.key('6');
        Phone.key('2');
        Phone.key('5');
        Phone.until("point logged", () -> log().contains("131,150 <- 120,160=11,-10"));
        Phone.key(Phone.FIRE);
        mainMenu();

        // The media stand-in plays rtsp:// from the stub server; key 1 is unsigned, key 9 signed.
        System.setProperty("media.rtsp.server", Phone.server.baseUrl());
        // Runs once for key '1' and once for '9'. The first line on the page is the URL, and it
        // must appear only once in the page text.
        for (char stream : "19".toCharArray()) {
            Phone.key('#');
            Phone.key('6');
            Phone.until("stream test player", () -> Phone.top() instanceof StreamPlayer);
            Phone.key(stream);
            Phone.until("stream started", () -> String.valueOf(HelpTest.text(((StreamPlayer) Phone.top()).pageList)).contains("Start returned"));
            String shown = HelpTest.text(((StreamPlayer) Phone.top()).pageList);
            String url = shown.substring(0, shown.indexOf('\n'));
            assertEquals("each line once", shown.indexOf(url), shown.lastIndexOf(url));
            Phone.key(-8);
            mainMenu();
        }

        // Looking the field up on WidgetCanvas.class finds it even if the instance's runtime class
        // is a subclass, which AudioTest.field would not.
        Field monitor = WidgetCanvas.class.getDeclaredField("memWidget");
        monitor.setAccessible(true);
        // Key 0 shows the memory monitor, and RIGHT_SOFT then logs a memory difference.
        Phone.key('0');
        assertTrue(((Widget) monitor.get(WidgetCanvas.instance)).visible);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until("memory diff", () -> log().contains("mem diff="));
    }

    @Test
    public void duplicateIntervalDropsRepeatedKeysAndFakeWidthNarrowsTheLayout() throws Exception {
        Phone.launchServed("gravity-duplicate-interval: 3000", "gravity-fake-w: 176");
        mainMenu();
        Thread.sleep(2000); // a former launch's audio shutdown lets repeated keys through again 1.6 s after it
        // The fake width of 176 becomes the main menu's width.
        assertEquals(176, GDApp.mainMenu.width);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until("channel", () -> Phone.top() instanceof ChannelScreen);
        // Leaving stops the audio, which drops a repeated key for twice the interval.
        Phone.key(Phone.LEFT_SOFT);
        // The selection was 2 when the channel was left. The first DOWN makes it 3, and the second
        // DOWN, 1 s later, falls inside the dropping window, so 3 remains.
        Phone.key(Phone.DOWN);
        Thread.sleep(1000);
        Phone.key(Phone.DOWN);
        assertEquals(3, ((ListView) GDApp.mainMenu.children[1].children[0]).getSelectedIndex());
    }

    @Test
    public void outOfMemoryShowsTheErrorScreenAndAnyKeyReturnsToTheMainMenu() throws Exception {
        Phone.launchServed();
        mainMenu();
        // The first path is a key handler that throws. FIRE reaches it, and any key on the error
        // screen ('5' here) returns to the main menu.
        WidgetCanvas.instance.pushWidget(new Widget() {
            public boolean handlePress(int key, int action, boolean repeat) {
                throw new OutOfMemoryError();
            }
        });
        WidgetCanvas.instance.repaint();
        Phone.key(Phone.FIRE);
        Phone.until("error screen", () -> Phone.top() == WidgetCanvas.oomHandler);
        Phone.key('5');
        mainMenu();

        WidgetCanvas.instance.pushWidget(new Widget() {
            protected void init() {
                throw new OutOfMemoryError();
            }
        });
        // The widget throws from init during the paint that repaint requests, so no key is needed
        // to reach the error screen.
        WidgetCanvas.instance.repaint();
        Phone.until("error screen after paint", () -> Phone.top() == WidgetCanvas.oomHandler);
        Phone.key(Phone.DOWN);
        mainMenu();

        // The third path is a network callback that throws when its reply arrives, outside any key
        // or paint handling.
        GDApp.netManager.requestInfo("pid=1104&ops=P", (ok, msg, data) -> {
            throw new OutOfMemoryError();
        });
        Phone.until("error screen after a net callback", () -> Phone.top() == WidgetCanvas.oomHandler);
        Phone.key(Phone.LEFT_SOFT);
        mainMenu();
    }

    @Test
    public void repaintKeyRedrawsTheMainMenu() throws Exception {
        Phone.launchServed("gravity-log-level: -1000"); // logging on, yet no line logged, which would redraw too
        mainMenu();
        Thread.sleep(1000); // the start's own redraws are over
        // Clearing currentWidget and waiting for it to be set again shows that a redraw ran after
        // the key.
        WidgetCanvas.instance.currentWidget = null;
        Phone.key(Phone.LEFT_SOFT);
        Phone.until("menu drawn again", () -> WidgetCanvas.instance.currentWidget != null);
    }
}
