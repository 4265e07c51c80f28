/*
 * Stand-in for the device's media player. It is not part of the app: it is placed before the
 * emulator's own javax.microedition.media.Manager on the classpath, because in MicroEmulator
 * 2.0.4 createPlayer(String) gives null and the app's streams could not be played at all.
 *
 * Only "http://" locators are accepted; the player (StandInPlayer) reads the response and throws
 * the bytes away, it does not decode or sound anything. With the system property
 * media.rtsp.server set to this machine's data server (e.g. http://127.0.0.1:8642), an rtsp://
 * locator is played from there: its host and port are replaced by the setting's, so nothing is sent
 * to the address it names. Every other scheme (rtsp:// without the setting, file:, capture:,
 * device:...) is refused here, before any connection is made. Only createPlayer(String), the one
 * Manager call the app makes, is offered.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    /**
     * Gives an unrealized player for an http:// locator. Nothing is connected here; realize()
     * opens the connection. Any other scheme throws MediaException without connecting.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        String server = System.getProperty("media.rtsp.server");
        if (server != null && locator.startsWith("rtsp://")) {
            int path = locator.indexOf('/', 7);
            locator = server + (path < 0 ? "/" : locator.substring(path));
        }
        if (!locator.startsWith("http://")) {
            int colon = locator.indexOf(':');
            throw new MediaException("Locator not supported by the stand-in player: "
                    + (colon < 0 ? "(no scheme)" : locator.substring(0, colon + 1)));
        }
        StandInPlayer p = new StandInPlayer(locator);
        try {
            // Lets the emulator close the player when the MIDlet is destroyed.
            org.microemu.MIDletBridge.addMediaPlayer(p);
        } catch (Throwable ignored) {
            // Not running inside MicroEmulator: nothing to register with.
        }
        return p;
    }

    static void unregister(Player p) {
        try {
            org.microemu.MIDletBridge.removeMediaPlayer(p);
        } catch (Throwable ignored) {
        }
    }
}
