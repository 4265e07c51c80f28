package gd2k7;

import com.brilavex.ui.WidgetCanvas;
import java.lang.reflect.Field;
import server.DataServer;

/** Helpers of the tests that run against the stub server. */
final class Served {
    /** The tests' stub server, started once per JVM, with every switch back at its data's answer. */
    static DataServer reset() throws Exception {
        if (Phone.server == null) Phone.server = DataServer.start(0, "src/test/resources/stub-test-data.txt");
        DataServer s = Phone.server;
        s.version = "1.0.0";
        s.noGames = s.brokenImages = s.down = false;
        s.innings.clear();
        if (!s.subscribers.contains("test-handset")) s.subscribers.add("test-handset");
        return s;
    }

    /**
     * Presses a key once the canvas takes repeated keys again: stopping the audio (leaving a game
     * screen does) drops a key that repeats the last one for a while.
     */
    static void key(int code) throws Exception {
        Field f = WidgetCanvas.class.getDeclaredField("ignoreDuplicates");
        f.setAccessible(true);
        Phone.until("repeated keys taken", () -> {
            try {
                return !f.getBoolean(WidgetCanvas.instance);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Phone.key(code);
    }
}
