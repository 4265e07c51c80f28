/*
 * Builds the full-screen main menu from a background image, an overlay image and a list that uses
 * this class as its model. handlePress first tracks a hidden five-key sequence; once the whole
 * sequence is typed, the next key toggles one debug setting. Otherwise the key goes to the base
 * class, then to the exit keys, then to extra debug keys while logging is on, and finally FIRE
 * opens the selected entry. When GDApp.soundSupported is false, the list has one row fewer and row
 * indices from 2 upward are raised by one, so the switch cases still reach the same screens.
 */
package com.brilavex.gameday2007;

import com.brilavex.gd2k7.tracker.TrackerScreen;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.ListModel;
import com.brilavex.ui.ListView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import javax.microedition.lcdui.Canvas;

public final class MainMenu extends BorderedWidget implements ListModel {

    ListView        menu;
    /**
     * Free memory stored after the last -7 memory diff; it starts at 0, so the first diff logs the
     * negative of the current free memory.
     */
    private long    lastFreeMemory;
    /**
     * For the debug flag toggle keys.  This is what we check against
     * while someone is pounding the keyboard in search of the sequence
     * to unlock the debug flags.  Once they hit the sequence we set
     * debugUnlocked
     */
    private int debugKeySequence[] = {
        '3', '3', '2', '8', '4',
    };
    /**
     * Position in debugKeySequence of the next key expected.
     */
    private int         keySequenceIndex;
    /**
     * Used to unlock the debug flag keys
     */
    private boolean     debugUnlocked;

    public MainMenu() {
        System.out.println("Starting main menu widget");

        backgroundColor = 0;
        filled = true;

        setFullScreen();

        children = new Widget[2];
        ImageView background = GDApp.instance.getMainMenuBackground();
        background.setPosition(0, 0);
        children[0] = background;

        System.out.println("Loading background");

        ImageView overlay;
        overlay = new ImageView(ImageCache.instance.loadImage("mainmenu/GDA2007MainMenu_0x16y_02.png"));
        // The overlay starts just below the background image and carries the list as its only
        // child.
        overlay.setBounds(0, 
                          background.height, 
                          WidgetCanvas.instance.width, 
                          WidgetCanvas.instance.height);
        children[1] = overlay;
        overlay.children = new Widget[1];

        System.out.println("Creating menu");

        menu = new ListView(0, this);

        if (GDApp.soundSupported) {
            // The list area is taller when sound is supported, to fit the extra row.
            menu.setBounds(12, 52, 218, 198);
        }
        else {
            menu.setBounds(12, 52, 218, 165);
        }
        BorderedWidget normalRenderer, focusedRenderer;

        normalRenderer = new BorderedWidget();
        // Rows use a plain renderer, and the focused row uses one with a red two-pixel border.
        menu.itemRenderer = normalRenderer;

        focusedRenderer = new BorderedWidget();
        focusedRenderer.color = 0x00ff0000;
        focusedRenderer.bordered = true;
        focusedRenderer.borderWidth = 2;
        focusedRenderer.paddingTop = 1;
        focusedRenderer.paddingBottom = 1;

        menu.focusedRenderer = focusedRenderer;

        overlay.children[0] = menu;
    }

    public final boolean handlePress(int keyCode, int gameAction, 
                               boolean repeated) {
        boolean ret;

        ret = false;

        // After unlocking, the very next key ends debug mode. Keys 1 to 5 act on a setting and any
        // other key does nothing, but in every case the key is consumed and the sequence starts
        // again.
        if (debugUnlocked) {
            switch (keyCode) {
                case '1':
                    GDApp.logEnabled = !GDApp.logEnabled;
                    Logger.logAtLevel(Integer.MIN_VALUE,
                                      "Debugging Keys " +
                                      (GDApp.logEnabled ? "On" : "Off"));
                    break;
                case '2':
                    GDApp.tortureTest = !GDApp.tortureTest;
                    Logger.logAtLevel(Integer.MIN_VALUE,
                                      "PBP Torture Test " +
                                      (GDApp.tortureTest ? "On" : "Off"));
                    break;
                case '3':
                    // Key 3 does not toggle anything; it sets the logger's maximum level to the
                    // highest or lowest value depending on the current log flag.
                    if (GDApp.logEnabled) {
                        Logger.setMaxLevel(Integer.MAX_VALUE);
                    }
                    else {
                        Logger.setMaxLevel(Integer.MIN_VALUE);
                    }

                    break;
                case '4':
                    GDApp.netManager.parsingDisabled = !GDApp.netManager.parsingDisabled;
                    Logger.logAtLevel(Integer.MIN_VALUE,
                                      "Net parsing " + (GDApp.netManager.parsingDisabled
                                                       ? "disabled"
                                                       : "enabled"));

                    break;
                case '5':
                    GDApp.netManager.testMode = !GDApp.netManager.testMode;
                    Logger.logAtLevel(Integer.MIN_VALUE,
                                      "Use test guide " 
                                      + GDApp.netManager.testMode);
                    break;
            }
            // Reset our little flag thing
            keySequenceIndex = 0;
            debugUnlocked = false;
            ret = true;
        }
        else if (keyCode == debugKeySequence[keySequenceIndex]) {
            // They hit the next key in the sequence
            ++keySequenceIndex;
            if (keySequenceIndex == debugKeySequence.length) {
                debugUnlocked = true;
                keySequenceIndex = 0;
            }
        }
        else {
            keySequenceIndex = 0;
            debugUnlocked = false;
        }

        if (!ret) {
            ret = super.handlePress(keyCode, gameAction, repeated);
        }

        if (!ret) {
            // -11 and -8 shut the application down whenever nothing earlier handled them.
            if (keyCode == -11 ||
                keyCode == -8) {
                GDApp.shutdown();
                return true;
            }
            else if (GDApp.logEnabled) {
                // Debugging keys
                if (keyCode == -6) {
                    WidgetCanvas.instance.requestRepaint();
                    return true;
                }
                else if (keyCode == -7) {
                    // They want to diff memory
                    System.gc();
                    long curFree = Runtime.getRuntime().freeMemory();
                    Logger.logAtLevel(0, "mem diff=" + (lastFreeMemory - curFree));
                    WidgetCanvas.instance.repaint();

                    System.gc();
                    lastFreeMemory = Runtime.getRuntime().freeMemory();

                    return true;
                }
                else if (keyCode == '1') {
                       GuideScreen g = new GuideScreen(null);
                        WidgetCanvas.instance.pushWidget(g);
                        WidgetCanvas.instance.repaint();
                        return true;
                }
            }
        

            // Without sound, row 2 becomes index 3, so the five rows open the game list, the
            // tracker, the help menu, help page 5 and exit.
            if (gameAction == Canvas.FIRE) {
                int index = menu.getSelectedIndex();

                if (!GDApp.soundSupported && index >= 2) {
                    ++index;
                }

                switch (index) {
                    case 0:
                        GameListScreen g = new GameListScreen();
                WidgetCanvas.instance.pushWidget(g);
                WidgetCanvas.instance.repaint();
                        break;
                    case 1:
                        TrackerScreen t = new TrackerScreen();
        WidgetCanvas.instance.pushWidget(t);
        WidgetCanvas.instance.repaint();
                        break;
                    case 2:
                        ChannelScreen ch = new ChannelScreen();
        WidgetCanvas.instance.pushWidget(ch);
        WidgetCanvas.instance.repaint();
                        break;
                    case 3:
                        HelpMenuScreen s = new HelpMenuScreen();
    WidgetCanvas.instance.pushWidget(s);
    WidgetCanvas.instance.repaint();
                        break;
                    case 4:
                HelpMenuScreen.openHelp(5);
                        break;
                    case 5:
                        GDApp.shutdown();
                        break;
                }
                ret = true;
            }
        }

        return ret;
    }

    public final void onResume() {
        System.gc();
        ImageCache.instance.clear();
    }

    /**
     * Six rows with sound and five without; this count must agree with the index shift applied to
     * FIRE in handlePress.
     */
    public final int count() {
        return 5 + (GDApp.soundSupported ? 1 : 0);
    }

    /**
     * Every row's item is this menu object, so only the index tells the rows apart.
     */
    public final Object getItem(int index) {
        return this;
    }
}
