/*
 * Drives the MIDlet against the stub data server with an image pack property set, and checks both
 * outcomes of the pack download. A good pack fills the progress bar, lands in the "imageCache"
 * record store and supplies images through ImageCache. A broken pack leads to a text screen whose
 * left soft key ends the MIDlet. Served.reset runs before each test, so a switch such as
 * brokenImages set by one test is cleared for the next.
 */
package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.NetProgressScreen;
import com.brilavex.gameday2007.TextScreen;
import com.brilavex.net.ProgressBar;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.LabelView;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** the image pack named by gravity-download-images, read into RMS "imageCache". */
public class ImagePackTest {
    @Before
    public void reset() throws Exception {
        Served.reset();
    }

    @Test
    public void packIsStoredAndServesImagesTheJarLacks() throws Exception {
        Phone.launchServed("gravity-download-images: pack.bin");
        // The label three levels down is what tells the image load apart from other progress
        // screens.
        Phone.until("Loading Data", () -> Phone.top() instanceof NetProgressScreen && "Loading Data".equals(
                ((LabelView) Phone.top().children[0].children[0].children[0]).tag));
        // The bar is taken while its screen is on top, because it is read only after the main menu
        // has replaced that screen.
        ProgressBar bar = (ProgressBar) Phone.top().children[1];
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);
        // Reached only after the main menu shows, so a bar short of its max means the download
        // stopped early.
        assertEquals(bar.max, bar.value);
        assertEquals(30 * 3 + 10, bar.max);
        RecordStore rs = RecordStore.openRecordStore("imageCache", false);
        assertTrue(rs.getNumRecords() >= 2);
        // These sizes are checked against images the jar lacks, so they can only have come from
        // the stored pack.
        assertEquals(60, ImageCache.instance.loadImage("logos/lg/lg-blk-nyy.png").getWidth());
        assertEquals(30, ImageCache.instance.loadImage("logos/sm/grn/sm-grn-wsh.png").getHeight());
    }

    @Test
    public void brokenPackShowsImagesRequiredWhoseExitEnds() throws Exception {
        // Set before launch, so the first pack request already gets the broken answer.
        Phone.server.brokenImages = true;
        Phone.launchServed("gravity-download-images: pack.bin");
        Phone.until("images required", () -> Phone.top() instanceof TextScreen);
        assertEquals("EXIT", ((HeaderBar) Phone.top().children[3]).titleLabel.tag);
        Phone.key(Phone.LEFT_SOFT);
        Phone.until("MIDlet ended", () -> !Phone.running());
    }
}
