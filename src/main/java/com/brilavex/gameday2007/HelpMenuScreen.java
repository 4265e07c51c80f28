/*
 * Shows the help topic menu over the main menu background. The screen has a header image, a panel
 * image holding a list of (title, file) pairs, and a bottom button bar. Choosing a topic pushes a
 * HelpScreen for that file. openHelp lets other screens jump straight to a topic: it pushes the
 * menu and then the page, so backing out of the page returns to the menu.
 */
package com.brilavex.gameday2007;

import javax.microedition.lcdui.Canvas;

import com.brilavex.font.BitmapFont;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListView;
import com.brilavex.ui.VectorListModel;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Pair;

public final class HelpMenuScreen extends Widget {

    ListView topicList;

    public HelpMenuScreen() {
        children = new Widget[4];

        // Put the bg down
        children[0] = GDApp.instance.getMainMenuBackground();

        // Put the more ui elements over top
        ImageView head;
        children[1] = head = new ImageView(ImageCache.instance.loadImage("help/help-menu-header.png"));
        head.setPosition(0, 16);

        int panelY = head.y + head.height;

        ImageView panelBg = new ImageView(ImageCache.instance.loadImage("help/help-about-bg.png"));
        panelBg.setPosition(0, panelY);
        children[2] = panelBg;

        // Create button bar
        HeaderBar buttonBar;
        children[3] = buttonBar = new HeaderBar();
        buttonBar.titleLabel.tag = "BACK";
        buttonBar.valueLabel.tag = "SELECT";

        // Create the list
        panelBg.children = new Widget[1];

        BitmapFont font = WidgetCanvas.instance.fonts[3];
        VectorListModel topics = new VectorListModel();
        topics.addElement(new Pair("Overview", "overview.txt"));
        topics.addElement(new Pair("Scoreboard Screen", "scoreboard.txt"));

        // This topic exists only with sound support, so every later topic's index shifts by one
        // without sound; openHelp corrects for that shift.
        if (GDApp.soundSupported) {
            topics.addElement(new Pair("BaseballChannel~", "bbchannel.txt"));
        }

        topics.addElement(new Pair("In Game Screens", "ingame.txt"));
        topics.addElement(new Pair("Player Tracker~", "tracker.txt"));
        topics.addElement(new Pair("About", "about.txt"));

        // Uses the same bounds as HelpScreen's text panel, so the list and the help text occupy
        // the same area.
        topicList = new ListView(0, topics);
        topicList.setBounds(30, 25, 185, 182);
        topicList.wrapAround = false;

        LabelView normalRenderer = new LabelView();
        normalRenderer.font = font;
        normalRenderer.fontStyle = 0x1000003;
        normalRenderer.alignment = 6;
        normalRenderer.offsetX = 5;
        normalRenderer.setBounds(0, 0, topicList.width, 16);
        topicList.itemRenderer = normalRenderer;

        // The focused row uses the same font and layout as normal rows but adds a filled red
        // background.
        LabelView focusedLabel = new LabelView();
        focusedLabel.font = font;
        focusedLabel.fontStyle = 0x1000003;
        focusedLabel.alignment = 6;
        focusedLabel.backgroundColor = 0xFF0000;
        focusedLabel.filled = true;
        focusedLabel.offsetX = 5;
        focusedLabel.setBounds(0, 0, topicList.width, 16);
        topicList.focusedRenderer = focusedLabel;

        panelBg.children[0] = topicList;
    }

    private void showSelectedPage() {
        Pair selectedHelp = (Pair) topicList.getSelectedItem();

        // The last entry is About, which makes the page use the about header and version banner.
        boolean isAbout = topicList.getSelectedIndex() == topicList.getItemCount() - 1;
        HelpScreen selectedPage = new HelpScreen(isAbout, selectedHelp.getSecond());
        // The widget just below this menu on the stack; DONE on the page pops straight back to it
        // and skips the menu.
        selectedPage.previousScreen = (Widget) WidgetCanvas.instance.widgets.elementAt(WidgetCanvas.instance.widgets.size() - 2);
        WidgetCanvas.instance.pushWidget(selectedPage);

        WidgetCanvas.instance.repaint();
    }

    /**
     * index counts positions in the full list, including the sound topic. Without sound, indices
     * above 2 drop by one; for example, 3 ("In Game Screens") becomes 2, while 1 is unchanged.
     */
    public static void openHelp(int index) {
        if (!GDApp.soundSupported && index > 2) {
            index--;
        }

        HelpMenuScreen m = new HelpMenuScreen();
        m.topicList.setSelectedIndex(index);
        WidgetCanvas.instance.pushWidget(m);
        // The menu is pushed first so that showSelectedPage's second-from-top lookup finds the
        // caller's screen.
        m.showSelectedPage();
    }

    public final boolean handlePress(int keyCode, int keyAction, boolean isRepeat) {
        // Handle the standard behaviour first so it can do what it wants
        // with the key, like changing the focused element.
        boolean result = super.handlePress(keyCode, keyAction, isRepeat);

        if (!result) {
            switch (keyCode) {
                case -6:
                case -8:
                case -11:
                    WidgetCanvas.instance.popWidget();
                    WidgetCanvas.instance.repaint();
                    result = true;
                    break;
                case -7:
                    showSelectedPage();
                    result = true;
                    break;
                default:
                    break;
            }

            // FIRE opens the selected topic, the same as the right soft key (-7).
            if (!result && keyAction == Canvas.FIRE) {
                showSelectedPage();
                result = true;
            }
        }

        return result;
    }
}
