/*
 * Lists the day's games in a grid filled from a Guide that the net manager fetches. onEnter pushes
 * a progress screen and requests the guide. onResult pops that screen; on success it builds the
 * grid, subscribes to the Guide and sets update mode 1, after which Guide updates reach showGames
 * through handle. Update mode goes to 0 when the screen is hidden or destroyed and back to 1 on
 * resume, unless the last opened game's stateChanged flag was set meanwhile; in that case the
 * whole screen is replaced by a new one. FIRE opens the selected game, or shows a notice for an
 * upcoming game that has no feed.
 */
package com.brilavex.gameday2007;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import com.brilavex.gd2k7.gameinfo.GameInfoScreen;
import com.brilavex.net.Callback;
import com.brilavex.net.DataHandler;
import com.brilavex.net.GameInfo;
import com.brilavex.net.Guide;
import com.brilavex.net.ListenableNetObject;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.GridView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.PointerListener;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import com.brilavex.utils.StringUtil;

public final class GameListScreen extends BorderedWidget implements PointerListener, Callback, DataHandler {

    GridView gameList;
    NetProgressScreen progressScreen;
    Guide gameData;
    LabelView updatedLabel;
    /**
     * The game last opened from the list; onResume checks its stateChanged flag to decide whether
     * to rebuild the screen.
     */
    GameInfo feed;

    public GameListScreen() {
        backgroundColor = 0x000000;
        filled = true;
        setFullScreen();

        // Slot 2 stays empty until onResult puts the grid there; slot 3 holds the hidden debug
        // timestamp label.
        children = new Widget[4];

        // Create top
        GameInfoPanel topPanel = new GameInfoPanel();
        topPanel.buildHeader();
        children[0] = topPanel;

        // Create bottom rail
        HeaderBar buttons = new HeaderBar();
        buttons.titleLabel.tag = "BACK";
        buttons.valueLabel.tag = "HELP";
        children[1] = buttons;

        updatedLabel = new LabelView();
        updatedLabel.font = WidgetCanvas.instance.fonts[2];
        updatedLabel.fontStyle = 0;
        updatedLabel.backgroundColor = 0xFF3030;
        updatedLabel.filled = true;
        // One font line tall, sitting directly above the bottom button bar and as wide as it.
        updatedLabel.setBounds(0, buttons.y - updatedLabel.font.getHeight(), buttons.width, updatedLabel.font.getHeight());
        updatedLabel.alignment = 17;
        updatedLabel.visible = false;
        children[3] = updatedLabel;
    }

    /**
     * The progress screen stays on top of this one until onResult pops it.
     */
    public final void onEnter() {
        progressScreen = new NetProgressScreen();
        WidgetCanvas.instance.pushWidget(progressScreen);
        WidgetCanvas.instance.repaint();
        GDApp.netManager.requestGuide(this);
    }

    public final void onHide() {
        GDApp.netManager.setUpdateMode(0);
    }

    public final void onResume() {
        if (feed != null && feed.stateChanged) {
            GDApp.netManager.clearCallback(); // Remove netcallback action & callback
            // reset data
            GameListScreen newList = new GameListScreen();
            WidgetCanvas.instance.replaceWidget(newList);
            WidgetCanvas.instance.repaint();
        }
        else {
            if (gameData != null) {
                GDApp.netManager.setUpdateMode(1);
            }
        }
    }

    public final void onDestroy() {
        if (gameData != null) {
            gameData.removeListener(this);
            gameData = null;
        }

        GDApp.netManager.setUpdateMode(0);
    }

    /**
     * Each result first pops the progress screen. On failure, a second pop removes the screen then
     * on top, normally this list, and the error screen is pushed only if the user did not cancel.
     */
    public final void onResult(boolean success, String errorMessage, Object result) {
        // Pop the progress screen off the stack
        WidgetCanvas.instance.popWidget();

        if (!success) {
            Logger.logDefault("Network error");
            Logger.logDefault(errorMessage);
            WidgetCanvas.instance.popWidget();

            if (!progressScreen.cancelled) {
                // Create error display
                NetworkErrorScreen errorScreen = new NetworkErrorScreen();
                WidgetCanvas.instance.pushWidget(errorScreen);
            }
        }
        else {
            // Detaches from any earlier Guide so only the newest one calls handle.
            if (gameData != null) {
                gameData.removeListener(this);
            }

            gameData = (Guide) result;
            gameData.addListener(this);
            
            // Create the list view
            gameList = new GridView(3, 4, gameData.getGameList());
            // The grid sits 3 px from the left and 1 px below the top panel, and fills the height
            // left between the panels. For example, on a 240x320 canvas with a 40 px top panel and
            // a 20 px bar, it is 236 wide and 320-40-20-3 = 257 high.
            gameList.setBounds(
                    3,
                    children[0].height + 1,
                    WidgetCanvas.instance.width - 3 - 1,
                    WidgetCanvas.instance.height - children[0].height - children[1].height - 1 - 2);
            gameList.itemRenderer = new GameListItem(false);
            gameList.focusedRenderer = new GameListItem(true);

            children[2] = gameList;

            GDApp.netManager.setUpdateMode(1);
            
            showGames((Guide) result);
        }

        WidgetCanvas.instance.repaint();
    }

    /**
     * A guide with no games replaces this screen with a no-games image and clears the net
     * callback, which ends further updates. Otherwise the grid is refreshed and the update time is
     * stamped.
     */
    private void showGames(Guide result) {
        if (result.getGameCount() == 0) {
            NetworkErrorScreen messageScreen = new NetworkErrorScreen("net/no-games.png");
            WidgetCanvas.instance.replaceWidget(messageScreen);

            GDApp.netManager.clearCallback();
        }
        else {
            // Refresh item list
            gameList.refresh();

            // The time parts are not zero-padded, so 9:05:07.042 shows as "Updated @ 9:5:7.42".
            Calendar cal = Calendar.getInstance();
            StringBuffer buff = new StringBuffer();
            buff.append("Updated @ ");
            buff.append(cal.get(Calendar.HOUR_OF_DAY));
            buff.append(":");
            buff.append(cal.get(Calendar.MINUTE));
            buff.append(":");
            buff.append(cal.get(Calendar.SECOND));
            buff.append(".");
            buff.append(cal.get(Calendar.MILLISECOND));

            updatedLabel.tag = buff.toString();
        }
    }

    /**
     * Key codes -6, -8 and -11 all go back, the same codes HelpScreen treats as the left soft key;
     * -7 opens help.
     */
    public final boolean onPress(int keyCode, int keyAction) {
        boolean result = false;

        switch (keyCode) {
            case -6:
            case -8:
            case -11:
                WidgetCanvas.instance.popWidget();
                WidgetCanvas.instance.repaint();
                result = true;
                break;

            case -7:
                // Index 1 selects the "Scoreboard Screen" topic in HelpMenuScreen's list.
                HelpMenuScreen.openHelp(1);
                result = true;
                break;

            case Canvas.KEY_STAR:
                // The star key toggles the timestamp label only when logging is enabled; otherwise
                // it falls through to the key-action check.
                if (GDApp.logEnabled) {
                    updatedLabel.visible = !updatedLabel.visible;
                    WidgetCanvas.instance.repaint();
                    result = true;
                }
                break;

            default:
                break;
        }

        if (!result) {
            switch (keyAction) {
                case Canvas.FIRE: {
                    GameInfo game = (GameInfo) gameList.getSelectedItem();
                    // State 0 with no lines means the game has no feed yet, so a notice is pushed
                    // with its opaque and filled flags cleared.
                    if (game.gameState == 0 && game.lineCount == 0) {
                        // Upcoming games which don't have feeds available
                        NetworkErrorScreen ignoreScreen = new NetworkErrorScreen("net/no-feeds-upcoming.png", "BACK");
                        ignoreScreen.opaque = false;
                        ignoreScreen.filled = false;
                        WidgetCanvas.instance.pushWidget(ignoreScreen);

                        WidgetCanvas.instance.repaint();
                    }
                    else {
                        // Clearing the flag now lets onResume detect a change that happens while
                        // the game screen is open.
                        feed = game;
                        feed.stateChanged = false;

                        // The debug property or torture-test mode opens GuideScreen instead of the
                        // normal game info screen.
                        String memOn = GDApp.loader.getAppProperty("gravity-pbp-mem-debug");
                        if (StringUtil.isTrue(memOn) || GDApp.tortureTest) {
                            GuideScreen guide = new GuideScreen(feed);
                            WidgetCanvas.instance.pushWidget(guide);
                            WidgetCanvas.instance.repaint();
                        }
                        else {
                            GameInfoScreen.open(feed, false);
                        }
                    }
                    result = true;
                }
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    public final boolean onRelease() {
        return false;
    }

    /**
     * Listener callback from the Guide; other sources are ignored.
     */
    public final void handle(ListenableNetObject source) {
        if (source instanceof Guide) {
            showGames((Guide) source);
            WidgetCanvas.instance.repaint();
        }
    }
}
