/*
 * Exercises the MIDlet's life cycle through Phone.launch, which does not answer the charge notice,
 * so each test chooses accept or reject itself. The guide URL points at local port 1 rather than
 * the stub server. The tests cover exiting from the menu, rejecting the notice, pausing with
 * another display current, and pausing while the splash is still up.
 */
package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.AdviceOfChargeScreen;
import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.SplashCanvas;
import com.brilavex.ui.WidgetCanvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** start, charge notice, pause/resume, exit. */
public class StartTest {
    @Test
    public void acceptGoesOnAndPauseResumeShowsCanvasAndExitRowEnds() throws Exception {
        // An empty value drops the image pack property from the JAD.
        Phone.launch("gravity-download-images: ", "gravity-guide-url: http://127.0.0.1:1/guide");
        Phone.until("charge notice", () -> Phone.top() instanceof AdviceOfChargeScreen);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);
        // Accepting stores the version, so isVersionChanged turns false; rejecting leaves it true.
        assertFalse("accepted version stored", AdviceOfChargeScreen.isVersionChanged());

        MIDletAccess access = MIDletBridge.getMIDletAccess(GDApp.loader);
        // Another Displayable is made current first, so seeing the canvas after resume shows that
        // startApp put it back.
        Display.getDisplay(GDApp.loader).setCurrent(new javax.microedition.lcdui.Form("other"));
        access.pauseApp();
        access.startApp();
        Phone.until("canvas back", () -> Display.getDisplay(GDApp.loader).getCurrent() == WidgetCanvas.instance);

        // Five DOWN presses reach the exit row of the main menu.
        for (int i = 0; i < 5; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until("MIDlet ended", () -> !Phone.running());
    }

    @Test
    public void rejectEndsTheMidlet() throws Exception {
        Phone.launch("gravity-guide-url: http://127.0.0.1:1/guide");
        Phone.until("charge notice", () -> Phone.top() instanceof AdviceOfChargeScreen);
        Phone.key(Phone.LEFT_SOFT);
        Phone.until("MIDlet ended", () -> !Phone.running());
        assertTrue(AdviceOfChargeScreen.isVersionChanged());
    }

    @Test
    public void pauseWhileTheSplashIsUpThenResumeGoesOn() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Thread launch = new Thread(() -> {
            try {
                Phone.launch("gravity-download-images: ", "gravity-guide-url: http://127.0.0.1:1/guide");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        launch.start();
        Object started;
        while ((started = MIDletBridge.getCurrentMIDlet()) == before || !(started instanceof Loader)) Thread.yield();
        Loader midlet = (Loader) started;
        // Holding the Loader's monitor keeps run() from building the app, so app is still null and
        // the pause and resume land while the splash is up.
        synchronized (midlet) { // run() builds the app under this lock
            assertNull(midlet.app);
            MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
            Phone.until("splash", () -> access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() instanceof SplashCanvas);
            access.pauseApp();
            access.startApp();
        }
        // join returns only after launch has seen the app start with its canvas current, despite
        // the pause.
        launch.join();
        Phone.until("charge notice", () -> Phone.top() instanceof AdviceOfChargeScreen);
        assertSame(WidgetCanvas.instance, Display.getDisplay(midlet).getCurrent());
    }
}
