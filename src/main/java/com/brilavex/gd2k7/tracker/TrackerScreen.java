/*
 * Shows the user's tracked players as a scrolling stat list under a title, with a header bar
 * labelled for returning to the main menu and adding a player. Each resume switches between the
 * list and a "No Players Tracked" label. When players exist and the tracker is flagged modified,
 * it also requests fresh data from NetManager with this screen as the callback. Results return
 * through onResult: a player-list load leads to the league picker, while stat data is merged into
 * GDApp.playerTracker by handleResponse. The fire action opens an options box whose choice comes
 * back through onItemSelected to show a card or remove the player.
 */
package com.brilavex.gd2k7.tracker;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameInfoBox;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.NetProgressScreen;
import com.brilavex.gameday2007.NetworkErrorScreen;
import com.brilavex.gameday2007.PlayerCardScreen;
import com.brilavex.net.Callback;
import com.brilavex.net.GameData;
import com.brilavex.net.NetManager;
import com.brilavex.net.PlayerStats;
import com.brilavex.storage.PlayerListStore;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.VectorListModel;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

import javax.microedition.lcdui.Canvas;

public final class TrackerScreen extends ImageView implements Callback, SelectionListener {
    /**
     * Dialog shown during the stat refresh; handleResponse reads its cancelled flag to decide
     * whether to push the error screen.
     */
    NetProgressScreen waitDialog;
    /**
     * True only while handleResponse runs, so any onResume call made during it does not start
     * another server request.
     */
    private boolean refreshing;
    ListView playerList;
    LabelView emptyLabel;
    /**
     * Dialog for the player-list load started by the add key; kept so onResult can tell a
     * cancelled load from a failed one, and cleared once that result arrives.
     */
    NetProgressScreen loadingDialog;

    public TrackerScreen() {
        super("tracker/GreyBarUpper.png");
        setFullScreen();
        backgroundColor = 16777215;
        filled = true;
        opaque = true;
        // Four fixed slots, filled in order: title, header bar, player list, empty-state label.
        children = new Widget[4];

        LabelView title;
        (title = new LabelView(3, 3)).setBounds(0, 0, image.getWidth(), image.getHeight());
        title.alignment = 3;
        title.tag = "Player Tracker: My Players";
        children[0] = title;
        HeaderBar header;
        (header = new HeaderBar()).titleLabel.tag = "MAIN MENU";
        header.valueLabel.tag = "ADD PLAYER";
        children[1] = header;
        Widget renderer = new PlayerStatsBar();
        // Rows are as tall as the stat bar renderer, which draws every entry of
        // GDApp.playerTracker.
        this.playerList = new ListView(1, GDApp.playerTracker, renderer.height);
        this.playerList.itemRenderer = renderer;
        // The list gets the height left after the image strip and the header bar, e.g. a 320-pixel
        // screen with a 20-pixel image and a 30-pixel bar leaves 270.
        this.playerList.setBounds(0, image.getHeight(), this.width, this.height - image.getHeight() - header.height);
        children[2] = this.playerList;
        this.emptyLabel = new LabelView(3, 0);
        this.emptyLabel.setBoundsWithFontHeight(4, 22, this.width);
        this.emptyLabel.tag = "No Players Tracked";
        // Hidden until onResume finds the tracker empty.
        this.emptyLabel.visible = false;
        children[3] = this.emptyLabel;
    }

    public final void onResume() {
        Logger.logDefault("pts shown");
        // Exactly one of the list and the empty label is visible after this branch.
        if (GDApp.playerTracker.count() == 0) {
            this.playerList.visible = false;
            this.emptyLabel.visible = true;
        } else {
            this.playerList.visible = true;
            this.emptyLabel.visible = false;
            this.playerList.refresh();
        }

        // updateFromServer makes its own checks, so a resume with no players or an unmodified
        // tracker sends nothing.
        if (!this.refreshing) {
            this.updateFromServer();
        }

    }

    public final boolean handlePress(int keyCode, int gameAction, boolean repeated) {
        boolean handled;
        // The base view gets the key first; only keys it leaves unhandled reach the switches
        // below.
        if (!(handled = super.handlePress(keyCode, gameAction, repeated))) {
            LeaguePickerScreen picker;
            VectorListModel options;
            GameInfoBox optionsBox;
            NetProgressScreen dialog;
            switch (keyCode) {
                // left soft key and back/clear keys return to the main menu
                case -11:
                case -8:
                case -6:
                    WidgetCanvas.instance.popWidget();
                    WidgetCanvas.instance.repaint();
                    handled = true;
                    break;
                // right soft key adds a player, loading the player list first if needed
                case -7:
                    // The league picker needs the player list; if it is stale it is fetched first,
                    // and onResult opens the picker when it arrives.
                    if (GDApp.playerList.needsUpdate()) {
                        this.loadingDialog = dialog = new NetProgressScreen();
                        dialog.setStatus("Loading Players");
                        // The list store reports download progress into this dialog's bar.
                        GDApp.playerList.progress = dialog.getProgressBar();
                        WidgetCanvas.instance.pushWidget(dialog);
                        GDApp.playerList.clearCanceled();
                        GDApp.netManager.requestPlayers(this);
                        WidgetCanvas.instance.repaint();
                        handled = true;
                    } else {
                        picker = new LeaguePickerScreen();
                        WidgetCanvas.instance.pushWidget(picker);
                        WidgetCanvas.instance.repaint();
                        handled = true;
                    }
            }

            // Game actions are checked only when no key code above matched.
            if (!handled) {
                switch (gameAction) {
                    // fire opens the options for the selected player
                    case Canvas.FIRE:
                        // With no players there is nothing to act on, yet the press is still
                        // marked handled.
                        if (GDApp.playerTracker.count() > 0) {
                            (options = new VectorListModel()).addElement("View Player Card");
                            options.addElement("Remove Player");
                            options.addElement("Close");
                            (optionsBox = new GameInfoBox("Player Options", options)).choiceListener = this;
                            WidgetCanvas.instance.pushWidget(optionsBox);
                            WidgetCanvas.instance.repaint();
                        }

                        handled = true;
                }
            }
        }

        return handled;
    }

    public final void onEnter() {
        Logger.logDefault("pts pushed");
        // Marks the tracker modified on each push, so the next updateFromServer call sends a
        // request if players exist.
        GDApp.playerTracker.modified = true;
    }

    private void updateFromServer() {
        // Needs at least one tracked player and the modified flag; otherwise nothing is sent and
        // the screen stays visible.
        if (GDApp.playerTracker.count() > 0 && GDApp.playerTracker.modified) {
            // The screen stays hidden behind the wait dialog until handleResponse makes it visible
            // again.
            this.visible = false;
            this.waitDialog = new NetProgressScreen();
            this.waitDialog.setStatus("Updating ...");
            WidgetCanvas.instance.pushWidget(this.waitDialog);
            WidgetCanvas.instance.repaint();
            // The response arrives in onResult and, not being a PlayerListStore, goes on to
            // handleResponse.
            GDApp.netManager.requestInfo(NetManager.buildActiveQuery(), this);
        }
    }

    public final void onResult(boolean success, String error, Object result) {
        // A PlayerListStore result answers the add-player request from handlePress; any other
        // result answers the stat refresh.
        if (result instanceof PlayerListStore) {
            if (success) {
                // Removes the loading dialog before opening the picker in its place.
                WidgetCanvas.instance.popWidget();
                LeaguePickerScreen picker = new LeaguePickerScreen();
                WidgetCanvas.instance.pushWidget(picker);
                WidgetCanvas.instance.repaint();
            } else if (!this.loadingDialog.cancelled) {
                // A failed, uncancelled load goes through the same error path as a failed refresh,
                // with a null result.
                this.handleResponse(false, error, null);
            } else {
                // A cancelled load just removes its dialog and shows no error.
                WidgetCanvas.instance.popWidget();
                WidgetCanvas.instance.repaint();
            }

            this.loadingDialog = null;
        } else {
            this.handleResponse(success, error, result);
        }

    }

    /**
     * Pops the wait dialog first. On failure it pops one more widget, then returns to
     * GDApp.mainMenu and shows the error screen, unless the wait was cancelled.
     */
    private void handleResponse(boolean success, String error, Object result) {
        this.refreshing = true;
        WidgetCanvas.instance.popWidget();
        GameData data;
        boolean hasData = false;
        // Result is null on the player-list failure path, which leaves hasData false.
        if ((data = (GameData) result) != null) {
            hasData = data.mvpSet;
        }

        if (success && hasData) {
            // Only a successful response with its mvp data set updates the tracker.
            GDApp.playerTracker.mergeFrom(data.mvp);
        } else {
            if (success) {
                Logger.logAtLevel(10, "Server error");
                Logger.logAtLevel(10, data.ok ? "status=ok" : "status=error");
                Logger.logAtLevel(10, data.message);
            } else {
                Logger.logAtLevel(10, "Network error");
                Logger.logAtLevel(10, error);
            }

            // On any failure a second widget is popped after the first one above.
            WidgetCanvas.instance.popWidget();
            // If the wait dialog was cancelled, no error screen appears; a null dialog still leads
            // to the main menu and the error screen.
            if (this.waitDialog == null || !this.waitDialog.cancelled) {
                WidgetCanvas.instance.popToWidget(GDApp.mainMenu);
                NetworkErrorScreen errorScreen = new NetworkErrorScreen();
                WidgetCanvas.instance.pushWidget(errorScreen);
            }
        }

        // Restores the screen hidden by updateFromServer and lifts the guard, on success and
        // failure alike.
        this.refreshing = false;
        this.visible = true;
        WidgetCanvas.instance.repaint();
    }

    public final void onItemSelected(Object source, int index) {
        // Index 2, Close, has no case and does nothing here.
        switch (index) {
            case 0: {
                // Both cases act on the row currently selected in the list, not on the options
                // box.
                PlayerStats selected = (PlayerStats) this.playerList.getSelectedItem();
                // positions ending in 'P' are pitchers
                boolean pitcher = selected.position.charAt(selected.position.length() - 1) == 'P';
                PlayerCardScreen card = new PlayerCardScreen(selected.id, pitcher);
                WidgetCanvas.instance.pushWidget(card);
                WidgetCanvas.instance.repaint();
                break;
            }
            case 1: {
                PlayerStats selected = (PlayerStats) this.playerList.getSelectedItem();
                GDApp.playerTracker.removePlayer(selected.id);
                this.playerList.refresh();
                // After removal, onResume switches to the empty label if this was the last player,
                // and may start a refresh if the tracker is flagged modified.
                this.onResume();
                WidgetCanvas.instance.repaint();
            }
        }

    }
}
