/*
 * Stand-in for the device's media player. It is not part of the app: it is placed before the
 * emulator's own javax.microedition.media.Manager on the classpath, because in MicroEmulator
 * 2.0.4 createPlayer(String) gives null and the app's streams could not be played at all.
 *
 * Only "http://" locators are accepted; the player (StandInPlayer) reads the response and throws
 * the bytes away, it does not decode or sound anything. Every other scheme (rtsp://, file:,
 * capture:, device:...) is refused here, before any connection is made.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String[] CONTENT_TYPES = {
        "audio/3gpp", "video/3gpp", "audio/amr", "audio/mpeg", "audio/x-wav"
    };

    private static final String[] PROTOCOLS = { "http" };

    public Manager() {
    }

    /** Protocol null or "http" gives the content types above; any other protocol none. */
    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null || "http".equals(protocol)) {
            return copy(CONTENT_TYPES);
        }
        return new String[0];
    }

    /** Content type null or one of the types above gives "http"; any other type none. */
    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null) {
            return copy(PROTOCOLS);
        }
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i].equals(contentType)) {
                return copy(PROTOCOLS);
            }
        }
        return new String[0];
    }

    /**
     * Gives an unrealized player for an http:// locator. Nothing is connected here; realize()
     * opens the connection. Any other scheme throws MediaException without connecting.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (!locator.startsWith("http://")) {
            int colon = locator.indexOf(':');
            throw new MediaException("Locator not supported by the stand-in player: "
                    + (colon < 0 ? "(no scheme)" : locator.substring(0, colon + 1)));
        }
        return register(new StandInPlayer(locator, null, null));
    }

    /** Gives the same stand-in player, reading the given stream instead of a connection. */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        return register(new StandInPlayer(null, stream, type));
    }

    /**
     * Plays a sine tone on the desktop's sound output without blocking. note is a MIDI note
     * (69 = A4 = 440 Hz), duration is in milliseconds, volume 0..100 (clamped).
     */
    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        if (note < 0 || note > 127) {
            throw new IllegalArgumentException("note out of range: " + note);
        }
        if (duration <= 0) {
            throw new IllegalArgumentException("duration must be positive: " + duration);
        }
        volume = volume < 0 ? 0 : (volume > 100 ? 100 : volume);

        final float rate = 8000f;
        final double freq = 440.0 * Math.pow(2.0, (note - 69) / 12.0);
        final int samples = (int) Math.min((long) duration * 8, 8000L * 60);
        final byte[] pcm = new byte[samples];
        for (int i = 0; i < samples; i++) {
            pcm[i] = (byte) (Math.sin(2 * Math.PI * freq * i / rate) * 127 * volume / 100);
        }

        final SourceDataLine line;
        try {
            line = AudioSystem.getSourceDataLine(new AudioFormat(rate, 8, 1, true, false));
            line.open();
        } catch (Exception e) {
            throw new MediaException("No sound output for playTone: " + e);
        }
        Thread t = new Thread("stand-in playTone") {
            public void run() {
                try {
                    line.start();
                    line.write(pcm, 0, pcm.length);
                    line.drain();
                } finally {
                    line.close();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Lets the emulator close the player when the MIDlet is destroyed. */
    private static Player register(StandInPlayer p) {
        try {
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

    private static String[] copy(String[] a) {
        String[] b = new String[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }
}
