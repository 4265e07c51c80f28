package gd2k7;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator inside the test JVM and presses its keys as the host does. */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Launches with the main JAD; each "name: value" line given replaces or adds a property. */
    public static void launch(String... props) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/jad/gd2k7.jad"))) {
            boolean replaced = false;
            for (String p : props)
                replaced |= p.startsWith(line.substring(0, line.indexOf(':') + 1));
            if (!replaced) jad.append(line).append('\n');
        }
        for (String p : props)
            if (!p.endsWith(": ")) jad.append(p).append('\n');
        File f = File.createTempFile("gd2k7", ".jad");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) { w.write(jad.toString()); }
        if (running()) GDApp.shutdown();
        GDApp.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", f.getPath(), "gd2k7.Loader"});
        Loader midlet = (Loader) MIDletBridge.getCurrentMIDlet();
        until("app started", () -> GDApp.loader == midlet && midlet.started
                && MIDletBridge.getMIDletAccess(GDApp.loader).getDisplayAccess().getCurrent() == WidgetCanvas.instance);
    }

    /** True while the MIDlet has not ended. */
    public static boolean running() {
        return GDApp.loader != null && MIDletBridge.getMIDletContext(GDApp.loader) != null;
    }

    /** Presses and releases a key once the top screen has been drawn. */
    public static void key(int code) throws Exception {
        until("top screen drawn", () -> top() == null || top().initialized);
        DisplayAccess d = MIDletBridge.getMIDletAccess(GDApp.loader).getDisplayAccess();
        d.keyPressed(code);
        d.keyReleased(code);
        Thread.sleep(100);
    }

    public static Widget top() {
        return WidgetCanvas.instance.getTopWidget();
    }

    public static void until(String what, BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
