/*
 * Shows one team's lineup as a header with the team name above a selectable player list.
 * setAwayTeam picks the team and refresh swaps in that team's player list as the list model, while
 * paint reads the team name afresh each time. Choosing a player marks the owner for refresh and
 * pushes a player card.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.gameday2007.PlayerCardScreen;
import com.brilavex.net.RosterEntry;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class LineUpScreen extends ImageView implements SelectionListener {
    // Properties
    GameInfoScreen owner;
    boolean awayTeam;
    LabelView lineupBox;
    ListView playerList;
    
    /**
     * Constructor.
     */
    public LineUpScreen(GameInfoScreen owner) {
        super("gameinfo/LineUpGreenBox.png");
        this.setPosition(0, 0);
        this.alignment = 17;
        this.owner = owner;
        
        // lineup box
        this.children = new Widget[2];
        this.lineupBox = new LabelView(3, 16777219);
        this.lineupBox.setBounds(0, 0, this.width, this.height);
        this.lineupBox.alignment = 3;
        this.children[0] = lineupBox;
        
        // list of players
        this.playerList = new ListView();
        this.playerList.itemRenderer = new OpposingPitcherBox();
        this.playerList.arrowKeysEnabled = false;
        this.playerList.selectionListener = this;
        this.children[1] = playerList;
    }
    
    public void layout() {
        super.layout();
        // The null check skips any layout pass that runs before the constructor assigns lineupBox.
        // The list takes the full canvas width below the header and the remaining height.
        if (this.lineupBox != null) {
        this.playerList.setBounds(0, this.lineupBox.height, WidgetCanvas.instance.width, this.height - this.lineupBox.height);
        }
    }
    
    public void setAwayTeam(boolean awayTeam) {
        this.awayTeam = awayTeam;
        refresh();
    }
    
    /**
     * Refresh the UI
     */
    public void refresh() {
        if (this.owner != null && this.owner.gameData != null) {
            this.playerList.setModel(this.awayTeam ? this.owner.gameData.away.getPlayerList() : this.owner.gameData.home.getPlayerList());
        }
    }
    
    public void paint(WidgetCanvas canvas) {
        if (this.owner != null && this.owner.gameData != null) {
            this.lineupBox.tag = this.awayTeam ? this.owner.gameData.away.name : this.owner.gameData.home.name;
        }
        super.paint(canvas);
    }
    
    public void onItemSelected(Object item, int selectedIndex) {
        // The row is read from the list rather than from the item argument, and it must be a
        // RosterEntry or the cast fails.
        RosterEntry ritem = (RosterEntry) this.playerList.getSelectedItem();
        
        this.owner.needsRefresh = true;
        // Both P and OP count as pitchers, and the player card receives this as a flag.
        boolean pitcher = "P".equals(ritem.position) || "OP".equals(ritem.position);
        PlayerCardScreen dialog = new PlayerCardScreen(ritem.playerId, pitcher);
        WidgetCanvas.instance.pushWidget(dialog);
        WidgetCanvas.instance.repaint();
    }
}
