/*
 * Runs a full-screen live-update status view with a title, an elapsed-time row and two memory
 * graphs. onEnter pushes a progress screen and asks the net manager for either the given game or
 * the guide. onResult pops that screen, then either shows the network error screen or subscribes
 * this screen to the returned objects and sets the update mode. Fast polling is switched on in the
 * constructor and off in onDestroy. The update mode is set back to 0 when the screen is hidden or
 * destroyed and restored in onResume.
 */
package com.brilavex.gameday2007;

import com.brilavex.net.Callback;
import com.brilavex.net.DataHandler;
import com.brilavex.net.GameData;
import com.brilavex.net.GameInfo;
import com.brilavex.net.Guide;
import com.brilavex.net.ListenableNetObject;
import com.brilavex.net.TickerList;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.GraphWidget;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

/**
 * Live-update status screen. With a null game it requests the guide and shows "Guide test".
 * Otherwise it requests that game and follows its updates. Memory use is graphed at the top on
 * every update and at the bottom as per-minute averages.
 */
public final class GuideScreen extends BorderedWidget implements Callback, DataHandler {
    GameInfo                   game;
    StringBuffer               statusText = new StringBuffer();
    /**
     * Four left-aligned rows stacked one font height apart below the title; updateStatus writes
     * into timestampLabel.
     */
    LabelView                  timestampLabel, sourceLabel, bitrateLabel, elapsedLabel;
    long                       startTime;
    /**
     * Created in onEnter; onResult reads its cancelled flag, so a result is expected only after
     * onEnter has run.
     */
    NetProgressScreen          loadingWidget;
    /**
     * Game data from the last successful game request; unsubscribeListeners detaches this screen
     * from its four objects.
     */
    GameData                   connectionResponse;
    private Guide              pendingResponse;
    /**
     * Time of the last bottom-graph sample; it starts at 0, so the first updateStatus call always
     * adds a bottom sample.
     */
    long                       lastMemorySample;
    GraphWidget                memoryGraphTop, memoryGraphBottom;

    public GuideScreen(GameInfo game) {
        LabelView l;
        int y;

        this.game = game;

        // Paired with setFastPolling(false) in onDestroy.
        GDApp.netManager.setFastPolling(true);

        setFullScreen();

        backgroundColor = 0;
        filled = true;

        children = new Widget[7];
        l = new LabelView(3, 3);
        // statusText is a reused buffer, so the title is copied out with toString before
        // updateStatus overwrites it.
        statusText.setLength(0);
        if (game == null) {
            statusText.append("Guide test");
        }
        else {
            statusText.append(game.awayTeamId);
            statusText.append(" @ ");
            statusText.append(game.homeTeamId);
        }
        l.tag = statusText.toString();

        // The title row starts a third of the way down, just under the top graph, which fills the
        // first third.
        y = height / 3;
        l.setBoundsWithFontHeight(0, y, width);
        l.alignment = 17;
        children[0] = l;

        // Two font heights leave one blank line between the title and the timestamp row.
        y += l.font.getHeight();
        y += l.font.getHeight();

        l = new LabelView(2, 3);
        timestampLabel = l;
        l.setBoundsWithFontHeight(20, y, width);
        l.alignment = 20;
        children[1] = l;

        y += l.font.getHeight();

        l = new LabelView(2, 3);
        sourceLabel = l;
        l.setBoundsWithFontHeight(20, y, width);
        l.alignment = 20;
        children[2] = l;

        y += l.font.getHeight();

        l = new LabelView(2, 3);
        bitrateLabel = l;
        l.setBoundsWithFontHeight(20, y, width);
        l.alignment = 20;
        children[3] = l;

        y += l.font.getHeight();

        l = new LabelView(2, 3);
        elapsedLabel = l;
        l.setBoundsWithFontHeight(20, y, width);
        l.alignment = 20;
        children[4] = l;

        memoryGraphTop = new GraphWidget(60);
        memoryGraphTop.setBounds(0, 0, width, height / 3);
        memoryGraphTop.showAverage = true;
        children[5] = memoryGraphTop;

        memoryGraphBottom = new GraphWidget(60);
        // The bottom graph ends one pixel above the bottom edge, e.g. a height of 300 gives y =
        // 199 with height 100, so the graph spans pixels 199 to 298.
        memoryGraphBottom.setBounds(0, height - height / 3 - 1, width, height / 3);
        memoryGraphBottom.color = 0x00ffff00;
        children[6] = memoryGraphBottom;


        // updateStatus needs timestampLabel and both graphs, so it can run only after every child
        // exists.
        startTime = System.currentTimeMillis();
        updateStatus();
    }

    /**
     * Formats the time since startTime as minutes, seconds and milliseconds, e.g. 125250 ms
     * becomes "Updating for 2m 5s 250ms", and adds the current used memory to the top graph. When
     * more than a minute has passed since the last bottom sample, the top graph's average is
     * copied to the bottom graph.
     */
    private void updateStatus() {
        long now;

        now = System.currentTimeMillis();

        statusText.setLength(0);
        statusText.append("Updating for ");
        long temp;
        temp = now - startTime;
        statusText.append(temp / (1000L * 60L));
        statusText.append("m ");
        temp %= (1000L * 60L);
        statusText.append(temp / 1000L);
        statusText.append("s ");
        temp %= 1000L;
        statusText.append(temp);
        statusText.append("ms");
        timestampLabel.tag = statusText.toString();
        long used = usedMemory();
        memoryGraphTop.addSample(used);

        if (now - lastMemorySample > 60L * 1000L) {
            memoryGraphBottom.addSample(memoryGraphTop.average);
            lastMemorySample = now;
        }
    }

    /**
     * Heap in use is total minus free, so it goes up with allocation and down after garbage
     * collection.
     */
    private static long usedMemory() {
        Runtime r;

        r = Runtime.getRuntime();
        return r.totalMemory() - r.freeMemory();
    }

    /**
     * The first pop removes the progress screen pushed in onEnter. The result is handled according
     * to its runtime type, and any other type only repaints.
     */
    public final void onResult(boolean success, String errorData, Object result) {
        WidgetCanvas.instance.popWidget();

        if (result instanceof GameData) {
            GameData data = (GameData)result;

            if (!success) {
                // We had an error
                if (!success) {
                    Logger.logDefault("Network error");
                    Logger.logDefault(errorData);
                } else {
                    Logger.logDefault("Server error");
                }

                // On failure a second widget is popped as well. Unless the load was cancelled, the
                // stack then returns to the main menu and the network error screen is shown over
                // it.
                WidgetCanvas.instance.popWidget();

                // If the load was cancelled, nothing more is done after the second pop.
                if (loadingWidget.cancelled) {
                }
                else {
                    WidgetCanvas.instance.popToWidget(GDApp.mainMenu);
                
                    NetworkErrorScreen network = new NetworkErrorScreen();
                    WidgetCanvas.instance.pushWidget(network);
                }
            }
            else {
                // Old subscriptions are removed before new ones are added, so a repeated result
                // does not register this screen twice.
                unsubscribeListeners();

                connectionResponse = data;

        // We need to subscribe to important objects
        connectionResponse.game.addListener(this);
        connectionResponse.post.addListener(this);
        connectionResponse.ticker.addListener(this);
        connectionResponse.home.addListener(this);
        // game is non-null here, because onEnter only requests game data when a game was given.
        game.addListener(this);

                // Mode 2 is used while following a game and mode 1 for the guide, the same choice
                // onResume makes.
                GDApp.netManager.setUpdateMode(2);
                // We seed with the ticker
                handle(connectionResponse.ticker);
            }
        }
        else if (result instanceof Guide) {
            Guide g = (Guide)result;

            if (!success) {
                // We had an error
                if (!success) {
                    Logger.logDefault("Network error");
                    Logger.logDefault(errorData);
                } else {
                    Logger.logDefault("Server error");
                }

                WidgetCanvas.instance.popWidget();

                if (loadingWidget.cancelled) {
                }
                else {
                    WidgetCanvas.instance.popToWidget(GDApp.mainMenu);
                
                    NetworkErrorScreen network = new NetworkErrorScreen();
                    WidgetCanvas.instance.pushWidget(network);
                }
            }
            else {
                unsubscribeListeners();

                // We need to seed this with the guide
                pendingResponse = g;
        // Later guide updates arrive through handle, which refreshes the status.
        pendingResponse.addListener(this);
                GDApp.netManager.setUpdateMode(1);
                handle(pendingResponse);
            }
        }
        WidgetCanvas.instance.repaint();
    }
    /**
     * Each source is checked for null, so this can run before any result has arrived and again on
     * destroy.
     */
    private void unsubscribeListeners()  {
        if (connectionResponse != null) {
            connectionResponse.game.removeListener(this);
            connectionResponse.post.removeListener(this);
            connectionResponse.ticker.removeListener(this);
            connectionResponse.home.removeListener(this);
        }
        if (game != null) {
            game.removeListener(this);
        }
        if (pendingResponse != null) {
            pendingResponse.removeListener(this);
        }
    }
    /**
     * Only TickerList and Guide updates refresh the status; updates from any other subscribed
     * object are received but cause no change.
     */
    public final void handle(ListenableNetObject nobj) {
        if (nobj instanceof TickerList ||
            nobj instanceof Guide) {
            updateStatus();
            WidgetCanvas.instance.repaint();
        }
    }
    /**
     * The progress screen is pushed before the request is sent, so the first popWidget in onResult
     * removes it.
     */
    public final void onEnter() {
        loadingWidget = new NetProgressScreen();
        loadingWidget.setStatus("Loading Data");

        WidgetCanvas.instance.pushWidget(loadingWidget);
        WidgetCanvas.instance.repaint();

        if (game != null) {
            GDApp.netManager.setGame(game);
            GDApp.netManager.requestInfo(GDApp.netManager.buildGameQuery(), this);
        }
        else {
            GDApp.netManager.clearGame();
            GDApp.netManager.requestGuide(this);
        }
    }

    /**
     * Restores the update mode that onHide set to 0, chosen by whether a game was given.
     */
    public final void onResume() {
        if (game != null) {
            GDApp.netManager.setUpdateMode(2);
        }
        else {
            GDApp.netManager.setUpdateMode(1);
        }
    }

    public final void onHide() {
        GDApp.netManager.setUpdateMode(0);
    }
    /**
     * Stops updates, drops all listeners, then ends the fast polling that the constructor started.
     */
    public final void onDestroy() {
        GDApp.netManager.setUpdateMode(0);
        unsubscribeListeners();
        GDApp.netManager.setFastPolling(false);
    }

    /**
     * Number keys act only when the base class ignores them: 1 runs garbage collection, 2 resets
     * the top graph, 3 calls fillSamples on it, and 9 pops the top widget.
     */
    public final boolean handlePress(int keyCode, int gameAction, boolean repeated) {
        boolean ret;

        ret = super.handlePress(keyCode, gameAction, repeated);

        if (!ret) {
            switch (keyCode) {
                case '1':
                    System.gc();
                    WidgetCanvas.instance.repaint();
                    ret = true;
                    break;
                case '2':
                    memoryGraphTop.reset();
                    ret = true;
                    break;
                case '3':
                    memoryGraphTop.fillSamples();
                    ret = true;
                    break;
                case '9':
                    WidgetCanvas.instance.popWidget();
                    WidgetCanvas.instance.repaint();
                    ret = true;
                    break;
            }
        }

        return ret;
    }
}
