/*
 * Shows paged help text loaded from /help/<filename>: the first line is the title, and the
 * remaining lines are the body in a TextView whose scroll bar defines the pages. The soft keys and
 * direction keys turn pages. At the first page the left soft key, and at the last page the right
 * soft key, call handleSoftKey, which subclasses override to give those buttons their own meaning,
 * with backLabel and doneLabel naming them. A subclass that changes the labels after construction
 * must call refreshButtons again.
 */
package com.brilavex.gameday2007;

import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.TextView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.LineReader;

import javax.microedition.lcdui.Canvas;

public class HelpScreen extends BorderedWidget {

    /**
     * Screen title, read from the first line of the help file.
     */
    private String title;

    /**
     * Help content as lines of text with newlines.
     */
    private String body;

    /**
     * Current page of help text.
     */
    private int pageIndex;

    /**
     * Total pages in this help.
     */
    private int pageCount;

    /**
     * Button bar.
     */
    protected HeaderBar buttonBar;

    /**
     * The help text panel.
     */
    private TextView textPanel;

    /**
     * If this help was opened from another screen, the other screen.
     */
    public Widget previousScreen;

    /**
     * Text for LSK button.
     */
    protected String backLabel = "BACK";

    /**
     * Text for RSK button.
     */
    protected String doneLabel = "DONE";

    public HelpScreen(boolean about, String filename) {
        this(about, filename, true);
    }

    /**
     * about selects the about header image; with addVersion as well, a name and version banner is
     * placed before the body. If the file cannot be read, the title becomes the filename and the
     * body becomes the exception text, so the screen still builds.
     */
    public HelpScreen(boolean about, String filename, boolean addVersion) {
        try {
            LineReader in = new LineReader(getClass().getResourceAsStream("/help/" + filename));
            title = in.readLine();

            StringBuffer out = new StringBuffer();
            // Lines are joined with "\n" and no trailing newline; blank lines are kept because the
            // separator depends only on the buffer length.
            for (String line; (line = in.readLine()) != null;) {
                if (out.length() > 0) {
                    out.append("\n");
                }
                out.append(line);
            }

            in.close();
            body = out.toString();
        } catch (Exception e) {
            title = filename;
            body = e.toString();
        }

        // Initialize from help template
        setFullScreen();
        backgroundColor = 0x000000;
        filled = true;

        children = new Widget[4];

        // BG & Barz
        // The main menu image is reused as the background behind the help panel.
        children[0] = GDApp.instance.getMainMenuBackground();

        ImageView head;
        if (about) {
            head = new ImageView(ImageCache.instance.loadImage("help/about-menu-header.png"));
        } else {
            head = new ImageView(ImageCache.instance.loadImage("help/help-menu-header.png"));
        }
        head.setPosition(0, 16);

        children[1] = head;

        int panelY = head.y + head.height;

        ImageView panelBg = new ImageView(ImageCache.instance.loadImage("help/help-about-bg.png"));
        panelBg.setPosition(0, panelY);

        children[2] = panelBg;

        // Create button bar
        children[3] = buttonBar = new HeaderBar();

        // Title above the panel
        panelBg.children = new Widget[2];

        // The title sits at the top of the panel, and the text panel starts at y 25 below it.
        LabelView titleLabel = new LabelView(3, 0x1000003);
        titleLabel.tag = title;
        titleLabel.alignment = 20;
        titleLabel.setBounds(25, 4, 185, titleLabel.font.getHeight());
        panelBg.children[0] = titleLabel;

        // Create panel on top:
        textPanel = new TextView(0);
        textPanel.fontStyle = 3;
        textPanel.applyFont(WidgetCanvas.instance.fonts[3]);
        textPanel.setBounds(30, 25, 185, 182);
        // The text panel's own key handling is switched off, so scrolling happens only through
        // this screen's turnPage.
        textPanel.secondaryKeysEnabled = false;
        textPanel.primaryKeysEnabled = false;

        panelBg.children[1] = textPanel;

        // Set text:
        if (about && addVersion) {
            StringBuffer aboutBuffer = new StringBuffer();
            if (GDApp.soundSupported) {
                aboutBuffer.append("MLB.com Gameday~\n + Gameday Audio~\n version ");
            }
            else {
                aboutBuffer.append("MLB.com Gameday~\n version ");
            }
            aboutBuffer.append(GDApp.loader.getAppProperty("MIDlet-Version"));
            aboutBuffer.append("\n\n");
            aboutBuffer.append(body);

            textPanel.setText(aboutBuffer.toString());
        }
        else {
            textPanel.setText(body);
        }

        // Must run after setText, because the page count comes from the scroll bar for the text
        // that was set.
        pageCount = textPanel.scrollBar.pageCount();

        refreshButtons();
    }

    /**
     * The left label shows backLabel only on page 0 and BACK otherwise; the right label shows NEXT
     * until the last page, then doneLabel. With 3 pages: page 0 shows backLabel/NEXT, page 1
     * BACK/NEXT, page 2 BACK/doneLabel. A single page shows backLabel/doneLabel.
     */
    protected final void refreshButtons() {
        if (pageIndex == 0) {
            buttonBar.titleLabel.tag = backLabel;
        }
        else {
            buttonBar.titleLabel.tag = "BACK";
        }

        if (pageIndex < pageCount - 1) {
            buttonBar.valueLabel.tag = "NEXT";
        }
        else {
            buttonBar.valueLabel.tag = doneLabel;
        }
    }

    protected final void init() {
        // Places the button bar against the bottom edge of the canvas using the bar's own height.
        buttonBar.setBounds(0, WidgetCanvas.instance.height - buttonBar.height, width, height);
    }

    /**
     * User pressed a soft button.
     */
    protected void handleSoftKey(boolean left) {
        // DONE with a known previous screen pops back to it, possibly removing several screens;
        // every other case pops only this screen.
        if (!left && previousScreen != null) {
            WidgetCanvas.instance.popToWidget(previousScreen);
        }
        else {
            WidgetCanvas.instance.popWidget();
        }

        WidgetCanvas.instance.repaint();
    }

    /**
     * Callers check the bounds first, so pageIndex stays within 0..pageCount-1.
     */
    private void turnPage(int delta) {
        pageIndex += delta;
        textPanel.scrollBar.scrollToPage(pageIndex);
        refreshButtons();
        WidgetCanvas.instance.repaint();
    }

    public final boolean handlePress(int keyCode, int keyAction, boolean isRepeat) {
        boolean result = super.handlePress(keyCode, keyAction, isRepeat);

        // Soft keys are always reported as handled, whatever the superclass returned: away from
        // the edges they turn the page, and at the edges they go to handleSoftKey.
        switch (keyCode) {
            case -6:
            case -8:
            case -11:
                if (pageIndex > 0) {
                    turnPage(-1);
                }
                else {
                    handleSoftKey(true);
                }
                result = true;
                break;
            case -7:
                if (pageIndex < pageCount - 1) {
                    turnPage(1);
                }
                else {
                    handleSoftKey(false);
                }
                result = true;
                break;
            default:
                break;
        }

        // Direction keys turn pages but never leave the screen; at an edge they do nothing yet
        // still count as handled.
        if (!result) {
            switch (keyAction) {
                case Canvas.UP:
                case Canvas.LEFT:
                    if (pageIndex > 0) {
                        turnPage(-1);
                    }
                    result = true;
                    break;
                case Canvas.DOWN:
                case Canvas.RIGHT:
                    if (pageIndex < pageCount - 1) {
                        turnPage(1);
                    }
                    result = true;
                    break;
            }
        }

        return result;
    }
}
