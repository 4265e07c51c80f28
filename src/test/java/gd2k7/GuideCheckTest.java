/*
 * Checks what the guide fetched at launch decides, from values the stub server is given before
 * each launch. A newer version shows the upgrade dialog, which Skip leaves for the main menu with
 * both refresh delays set to 30000 ms. A version marked with a trailing '!' offers only
 * Exit/Upgrade. An empty subscriber list shows the not-subscribed notice. The two ending cases
 * press the right soft key, then expect the MIDlet to stop and a server URL to reach the listener
 * set up once in the static block.
 */
package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.NotSubscribedScreen;
import com.brilavex.gameday2007.UpgradeDialog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** the first guide's rt, VERSION and SUBCURRENT. */
public class GuideCheckTest {
    /** What the host was asked to open (MicroEmulator's headless platformRequest reports it). */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        // Each message text is collected into a list built for concurrent writers, because
        // messages may arrive on another thread than the test's.
        Message.addListener((level, title, text, t) -> requests.add(text));
    }

    @Before
    public void reset() throws Exception {
        Served.reset();
    }

    static String buttons() {
        // The soft-key bar is children[3]: titleLabel holds the left key and valueLabel the right.
        HeaderBar bar = (HeaderBar) Phone.top().children[3];
        return bar.titleLabel.tag + "/" + bar.valueLabel.tag;
    }

    static void endsAskingFor(String path) throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until("MIDlet ended", () -> !Phone.running());
        // Matches any collected request ending in the server's base URL plus the path.
        Phone.until("platform request", () -> requests.stream().anyMatch(r -> r.endsWith(Phone.server.baseUrl() + path)));
    }

    @Test
    public void optionalUpgradeSkipsOnAndRtSetsBothIntervals() throws Exception {
        Phone.server.version = "1.1.0";
        Phone.launchServed();
        Phone.until("upgrade dialog", () -> Phone.top() instanceof UpgradeDialog);
        assertEquals("Skip/Upgrade", buttons());
        assertEquals(30000, GDApp.netManager.updateDelay);
        assertEquals(30000, GDApp.netManager.retryDelay);
        Phone.key(Phone.LEFT_SOFT);
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);
        assertTrue(Phone.running());
    }

    @Test
    public void requiredUpgradeAsksForTheUpgradeUrlAndEnds() throws Exception {
        // Only the trailing '!' differs from the optional case, and it turns Skip into Exit.
        Phone.server.version = "1.1.0!";
        Phone.launchServed();
        Phone.until("upgrade dialog", () -> Phone.top() instanceof UpgradeDialog);
        assertEquals("Exit/Upgrade", buttons());
        endsAskingFor("/upgrade");
    }

    @Test
    public void notSubscribedNoticeAsksForTheSubscribeUrlAndEnds() throws Exception {
        // Emptying the list leaves the handset unsubscribed for this launch.
        Phone.server.subscribers.clear();
        Phone.launchServed();
        Phone.until("not-subscribed notice", () -> Phone.top() instanceof NotSubscribedScreen);
        assertEquals("EXIT/SUBSCRIBE", buttons());
        endsAskingFor("/subscribe");
    }
}
