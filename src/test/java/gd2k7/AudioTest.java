/*
 * Drives the running app with key presses through Phone (launchServed, key, until, top) and checks
 * the audio features. The channel screen's show list, mute and what leaving it stops are checked,
 * along with the game screen's audio view with its lines, mute toggle and a refused stream, and
 * picking the stream that is already playing. Private state is read by reflection through field,
 * which the other test classes reuse. repeatsTaken is called before pressing a key that was just
 * pressed, because the canvas may drop it. One test rebuilds UrlSigner's digests with its own MD5
 * helper to check both URL forms.
 */
package gd2k7;

import static gd2k7.Phone.*;
import static org.junit.Assert.*;

import com.brilavex.gameday2007.ChannelScreen;
import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameInfoDialog;
import com.brilavex.gameday2007.GameListScreen;
import com.brilavex.gd2k7.gameinfo.GameInfoScreen;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListModel;
import com.brilavex.ui.ListView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.TextWrapper;
import com.brilavex.utils.UrlSigner;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.media.Player;
import org.junit.Test;

/** The baseball channel, game audio and signed stream URLs (the stub server checks each signature). */
public class AudioTest {
    /**
     * Finds the field only among those declared by o's runtime class, not its superclasses, and
     * casts it to whatever type the caller assigns. Any reflection failure becomes an
     * AssertionError, and a wrong target type shows up as a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starting a stream drops a key repeated within 800 ms for a while; the tests press faster than a user. */
    static void repeatsTaken() throws Exception {
        // Polls until the canvas flag reads false, so the next key that repeats the last one is
        // not dropped and its effect can be asserted.
        until("repeated keys taken", () -> !(Boolean) field(WidgetCanvas.instance, "ignoreDuplicates"));
    }

    /**
     * The status label keeps its text in tag, and callers compare it with equals against a String.
     */
    static Object status(Object channel) {
        return ((LabelView) field(channel, "statusLabel")).tag;
    }

    @Test
    public void channelListsShowsGoesOnAirMutesAndLeavingStopsAudioAndRotation() throws Exception {
        launchServed();
        until("main menu", () -> top() == GDApp.mainMenu);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        // The wait needs both the screen type and the status text, so the list and labels read
        // below already hold the guide's data.
        until("on the air", () -> top() instanceof ChannelScreen && "Now On the Air".equals(status(top())));
        ChannelScreen ch = (ChannelScreen) top();
        ListView shows = field(ch, "showList");
        assertEquals(3, shows.getItemCount());
        assertEquals("current show at the guide's 19:40", 1, shows.getSelectedIndex());
        assertEquals("Live Look-Ins", ((LabelView) field(ch, "infoButton")).tag);
        assertEquals("7:00PM - 10:00PM\nCalls from games in progress.",
                ((TextWrapper) field(field(ch, "infoText"), "text")).getText());
        assertTrue(((Widget) field(ch, "speakerIcon")).visible);
        repeatsTaken();
        // Three UP presses from index 1 would pass the top if paging wrapped, but the index stays
        // at 0. Three DOWN presses from 0 then stop at 2.
        for (int i = 0; i < 3; i++) key(UP);
        assertEquals("paging stops at the first show", 0, shows.getSelectedIndex());
        for (int i = 0; i < 3; i++) key(DOWN);
        assertEquals("paging stops at the last show", 2, shows.getSelectedIndex());

        repeatsTaken();
        // FIRE here mutes the audio. The player and the ticker thread are captured before leaving
        // so their state can be checked once the channel closes, and get() fails the test if no
        // thread has that name.
        key(FIRE);
        assertTrue(GDApp.audioManager.isMuted());
        Player player = field(GDApp.audioManager, "player");
        Thread rotation = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("GD:Ticker updates")).findFirst().get();
        key(LEFT_SOFT);
        until("main menu", () -> top() == GDApp.mainMenu);
        assertEquals(Player.CLOSED, player.getState());
        // Waits at most 11 s for the thread to end, and isAlive then shows whether it did.
        rotation.join(11000);
        assertFalse("rotation thread ended", rotation.isAlive());

        // The channel item is still selected on the main menu, so FIRE opens the channel again.
        key(FIRE);
        until("on the air again", () -> top() instanceof ChannelScreen && "Now On the Air".equals(status(top())));
    }

    @Test
    public void gameAudioListsLinesPlaysMutesAndRefusedStreamCannotConnect() throws Exception {
        launchServed();
        until("main menu", () -> top() == GDApp.mainMenu);
        key(FIRE);
        // A non-null tag on updatedLabel means the grid has loaded. RIGHT then FIRE opens the
        // second tile, game g102.
        until("scoreboard", () -> top() instanceof GameListScreen && ((Widget) field(top(), "updatedLabel")).tag != null);
        key(RIGHT);
        key(FIRE);
        until("game screen", () -> top() instanceof GameInfoScreen);
        GameInfoScreen game = (GameInfoScreen) top();
        assertEquals("g102", game.feed.gameId);
        // Two RIGHT presses turn the game screen to its audio view, which becomes children[0].
        key(RIGHT);
        key(RIGHT);
        Widget audio = field(game, "audioScreen");
        until("audio view", () -> game.children[0] == audio);
        ListModel lines = field(audio, "selectorItems");
        assertEquals("[Home: Radio 880, Away: Radio 660, Local: Radio 1400, Mute]", lines.toString());
        assertEquals("River Kings at Red Hill Owls", ((LabelView) field(audio, "selectorTitle")).tag);

        Widget speaker = field(audio, "speakerIcon");
        // FIRE plays the first line. Three DOWN presses from index 0 reach Mute at index 3, and
        // picking it mutes the audio and relabels the item Unmute.
        key(FIRE);
        until("playing", () -> speaker.visible);
        repeatsTaken();
        for (int i = 0; i < 3; i++) key(DOWN);
        key(FIRE);
        assertTrue(GDApp.audioManager.isMuted());
        assertEquals("Unmute", lines.getItem(3));

        // The flag is on the stub server that later tests share, so it is cleared in finally even
        // when an assertion fails. UP moves from Unmute to the third line before FIRE.
        server.refuseAudio = true;
        try {
            key(UP);
            key(FIRE);
            until("unable to connect", () -> top() instanceof GameInfoDialog);
            assertEquals("Unable to connect", top().children[3].tag);
            assertFalse(speaker.visible);
        } finally {
            server.refuseAudio = false;
        }
    }

    /**
     * BigInteger drops leading zero bytes, so %032x pads the hex back to 32 digits. Signum 1 keeps
     * the value positive.
     */
    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"))));
    }

    /** The time stamp is UTC yyyyMMddHHmmss of the clock plus UrlSigner.timeOffset. */
    static void assertStamp(long expected, String stamp) throws Exception {
        // Parsed as UTC. The 2000 ms delta covers the stamp's whole seconds and the time between
        // computing now and building the URL.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(expected, f.parse(stamp).getTime(), 2000);
    }

    @Test
    public void signedUrlsInPathAndQueryFormCarryTheirDigest() throws Exception {
        // timeOffset is static, so three days back stays in force for anything run later in the
        // same JVM.
        UrlSigner.timeOffset = -3 * 86400000L;
        long now = System.currentTimeMillis() + UrlSigner.timeOffset;

        // In the path form, the digest, user, stamp and client number become path segments before
        // mp4, and the extension becomes .3gp while the inner dot of clip.v2 stays. The second
        // argument shows in the client number as 003 here and 012 below.
        String url = UrlSigner.buildDownloadUrl("http://host/a/clip.v2.mp4", 3);
        Matcher m = Pattern.compile("http://host/a/(\\w{32})/demo_user/(\\d{14})/(\\d+)/mp4/clip\\.v2\\.3gp").matcher(url);
        assertTrue(url, m.matches());
        assertStamp(now, m.group(2));
        assertEquals("010007000003" + "01000000", m.group(3));
        // The digest covers the stamp, user, client number, file name and a fixed text, in that
        // order.
        assertEquals(md5(m.group(2) + "demo_user" + m.group(3) + "clip.v2.mp4" + "SECRET_PLACEHOLDER"), m.group(1));

        // In the query form the path and extension stay unchanged, and the same values travel as
        // parameters with ext=.3gp.
        url = UrlSigner.buildAuthUrl("http://host/a/clip.mp4", 12);
        m = Pattern.compile("http://host/a/clip\\.mp4\\?auth=(\\w{32})&user_id=demo_user&rtime=(\\d{14})&client_id=(\\d+)&ext=\\.3gp").matcher(url);
        assertTrue(url, m.matches());
        assertStamp(now, m.group(2));
        assertEquals("010007000012" + "01000000", m.group(3));
        assertEquals(md5(m.group(2) + "demo_user" + m.group(3) + "clip.mp4" + "SECRET_PLACEHOLDER"), m.group(1));

        // A URL with no slash before the name, or a name with no dot, gives the empty string.
        assertEquals("no file name", "", UrlSigner.buildDownloadUrl("clip.mp4", 3));
        assertEquals("no extension", "", UrlSigner.buildDownloadUrl("http://host/clip", 3));
    }

    @Test
    public void pickingThePlayingStreamAgainKeepsItAndAfterLeavingPlaysItAgain() throws Exception {
        launchServed();
        GameInfoScreen game = GameScreenTest.open(1);
        key(RIGHT);
        key(RIGHT);
        Widget audio = field(game, "audioScreen");
        until("audio view", () -> game.children[0] == audio);
        Widget speaker = field(audio, "speakerIcon");
        key(FIRE);
        until("playing", () -> speaker.visible);
        Player player = field(GDApp.audioManager, "player");
        repeatsTaken();
        // FIRE on the line already playing must keep the same player object; the sleep gives a
        // replacement time to appear.
        key(FIRE);
        Thread.sleep(1000);
        assertSame("the stream plays on", player, field(GDApp.audioManager, "player"));
        assertTrue(speaker.visible);

        // LEFT leaves the audio view and stops playback. Coming back and picking the line must
        // create a different player object.
        key(LEFT);
        until("stopped", () -> !speaker.visible);
        repeatsTaken();
        key(RIGHT);
        until("audio view", () -> game.children[0] == audio);
        key(FIRE);
        until("playing again", () -> speaker.visible && field(GDApp.audioManager, "player") != player);
    }
}
