package gd2k7;

import com.brilavex.gameday2007.AdviceOfChargeScreen;
import com.brilavex.gameday2007.GDApp;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import server.DataServer;

/** Starts the MIDlet in MicroEmulator inside the test JVM and presses its keys as the host does. */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** The stub data server with the tests' data, started on a free port by the first launchServed. */
    public static DataServer server;

    /** Launches with the main JAD; each "name: value" given replaces or adds a property, "name: " drops it. */
    public static void launch(String... props) throws Exception {
        Map<String, String> jad = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("src/main/jad/gd2k7.jad")));
        lines.addAll(Arrays.asList(props));
        for (String line : lines) {
            int colon = line.indexOf(':');
            jad.put(line.substring(0, colon), line.substring(colon + 1).trim());
        }
        File f = File.createTempFile("gd2k7", ".jad");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            for (Map.Entry<String, String> e : jad.entrySet())
                if (!e.getValue().isEmpty()) w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        if (running()) GDApp.shutdown();
        GDApp.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", f.getPath(), "gd2k7.Loader"});
        Loader midlet = (Loader) MIDletBridge.getCurrentMIDlet();
        until("app started", () -> GDApp.loader == midlet && midlet.started
                && MIDletBridge.getMIDletAccess(GDApp.loader).getDisplayAccess().getCurrent() == WidgetCanvas.instance);
    }

    /** Launches against the stub data server as its current subscriber and accepts the charge notice. */
    public static void launchServed(String... props) throws Exception {
        if (server == null) server = DataServer.start(0, "src/test/resources/stub-test-data.txt");
        List<String> all = new ArrayList<>(Arrays.asList("gravity-guide-url: " + server.baseUrl() + "/guide",
                "gravity-handset-id: test-handset", "gravity-download-images: "));
        all.addAll(Arrays.asList(props));
        launch(all.toArray(new String[0]));
        until("charge notice", () -> top() instanceof AdviceOfChargeScreen);
        key(RIGHT_SOFT);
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
