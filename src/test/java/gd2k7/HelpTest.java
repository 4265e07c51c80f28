/*
 * Tests the help pages and the charge notice. A direct launch with explicit properties first shows
 * the charge notice, which ACCEPT passes. The help menu then lists six topics, and a topic page
 * scrolls with NEXT and BACK. Without sound support, the menus lose an item and About starts with
 * the version. A last test checks that laying out text twice keeps the same wrapping. text and
 * assertPage are shared helpers, and DebugToolsTest reads its log through text.
 */
package gd2k7;

import static org.junit.Assert.*;

import com.brilavex.font.BitmapFont;
import com.brilavex.gameday2007.AdviceOfChargeScreen;
import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.HelpMenuScreen;
import com.brilavex.gameday2007.HelpScreen;
import com.brilavex.ui.ListView;
import com.brilavex.ui.TextView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Pair;
import com.brilavex.utils.TextWrapper;
import java.lang.reflect.Field;
import org.junit.Test;
import server.DataServer;

/** the help menu, its pages and About, and the text of the charge notice. */
public class HelpTest {
    /**
     * The field is looked up on TextView.class, so it is found even when the view's runtime class
     * is a subclass.
     */
    static String text(TextView view) {
        try {
            Field f = TextView.class.getDeclaredField("text");
            f.setAccessible(true);
            return ((TextWrapper) f.get(view)).getText();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The help page or notice on top: its title, the start of its text and its soft-key labels. */
    static void assertPage(String title, String textStart, String left, String right) throws Exception {
        // Pages and notices share one layout: the panel at children[2] holds the title label and
        // the text view, and the bar at children[3] holds the soft-key labels.
        Widget panel = Phone.top().children[2];
        HeaderBar keys = (HeaderBar) Phone.top().children[3];
        assertEquals(title, panel.children[0].tag);
        assertTrue(text((TextView) panel.children[1]).startsWith(textStart));
        assertEquals(left + " " + right, keys.titleLabel.tag + " " + keys.valueLabel.tag);
    }

    static ListView topics() {
        return (ListView) Phone.top().children[2].children[0];
    }

    @Test
    public void chargeNoticeThenTopicPagesTurnWithNextAndBack() throws Exception {
        // Port 0 starts the stub server on any free port if no earlier test started it. The launch
        // then sets the guide URL, handset id and image option itself.
        if (Phone.server == null) Phone.server = DataServer.start(0, "src/test/resources/stub-test-data.txt");
        Phone.launch("gravity-guide-url: " + Phone.server.baseUrl() + "/guide", "gravity-handset-id: test-handset",
                "gravity-download-images: ");
        Phone.until("charge notice", () -> Phone.top() instanceof AdviceOfChargeScreen);
        assertPage("Data Charges", "This application uses your phone's data connection", "REJECT", "ACCEPT");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);

        // Help is at index 3 of the main menu. Three DOWN presses in the topic list select index
        // 3.
        for (int i = 0; i < 3; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until("help menu", () -> Phone.top() instanceof HelpMenuScreen);
        assertEquals(6, topics().getItemCount());
        for (int i = 0; i < 3; i++) Phone.key(Phone.DOWN);
        assertEquals("In Game Screens", ((Pair) topics().getSelectedItem()).getFirst());
        Phone.key(Phone.FIRE);
        assertPage("In Game Screens", "LEFT and RIGHT switch between the views", "BACK", "NEXT");

        TextView body = (TextView) Phone.top().children[2].children[1];
        // NEXT scrolls the body down and relabels the right key DONE. BACK scrolls it back to 0,
        // and a second BACK returns to the topic list.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(body.scrollBar.getScrollPosition() > 0);
        assertEquals("DONE", ((HeaderBar) Phone.top().children[3]).valueLabel.tag);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(0, body.scrollBar.getScrollPosition());
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.top() instanceof HelpMenuScreen);
    }

    @Test
    public void withoutSoundTheChannelTopicIsLeftOutAndAboutStartsWithTheVersion() throws Exception {
        // Here two DOWN presses reach the help menu, one fewer than above, and it lists 5 topics
        // instead of 6.
        Phone.launchServed("gravity-sound-support: ");
        Phone.until("main menu", () -> Phone.top() == GDApp.mainMenu);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until("help menu", () -> Phone.top() instanceof HelpMenuScreen);
        assertEquals(5, topics().getItemCount());

        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until("about page", () -> Phone.top() instanceof HelpScreen);
        assertPage("About", "", "BACK", "DONE");
        String about = text((TextView) Phone.top().children[2].children[1]);
        // The first line may hold anything, then comes " version 1.0.0", a blank line and the
        // description. (?s) lets the rest span lines.
        assertTrue(about, about.matches("[^\n]*\n version 1\\.0\\.0\n\nBaseball scores and game details(?s).*"));
    }

    @Test
    public void textLaidOutAgainKeepsItsLastWord() throws Exception {
        Phone.launchServed();
        BitmapFont font = WidgetCanvas.instance.fonts[0];
        TextWrapper text = new TextWrapper();
        text.setFont(font);
        text.setText("Data charges may apply");
        // The same width is set twice, so a second layout of unchanged text must still give 2
        // lines.
        for (int layout = 0; layout < 2; layout++) {
            text.setWidth(font.stringWidth("Data charges may "));
            assertEquals("the last word wraps to a line of its own", 2, text.getLineCount());
        }
    }
}
