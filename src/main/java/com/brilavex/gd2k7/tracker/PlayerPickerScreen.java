/*
 * Lists the players of one team and opens a player card for the one chosen. The constructor loads
 * the team into the shared GDApp.playerList and shows it in a ListView drawn with PlayerStatsRow,
 * and isLoaded reports whether that load succeeded. Each key goes to the child widgets first, and
 * only keys they leave unhandled reach the back and help codes.
 */
package com.brilavex.gd2k7.tracker;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.HelpMenuScreen;
import com.brilavex.gameday2007.PlayerCardScreen;
import com.brilavex.storage.Player;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class PlayerPickerScreen extends ImageView implements SelectionListener
{
	/**
	 * Also read in onItemSelected to find the chosen player.
	 */
	ListView list;
	private boolean hasData;

	public PlayerPickerScreen(String team)
	{
		super("tracker/GreyBarUpper.png");
		setFullScreen();
		this.backgroundColor = 0xffffff;
		filled = true;

		children = new Widget[4];

		LabelView addPlayerLabel;
		(addPlayerLabel = new LabelView(3, 3)).setBounds(0, 0, image.getWidth(), image.getHeight());
		addPlayerLabel.alignment = 3;
		addPlayerLabel.tag = "Add Player: Pick Player";
		children[0] = addPlayerLabel;

		HeaderBar headerBar = new HeaderBar();
		headerBar.titleLabel.tag = "BACK";
		headerBar.valueLabel.tag = "HELP";

		children[1] = headerBar;

		LabelView teamNameBox;
		(teamNameBox = new LabelView(3, 3)).setBounds(0, addPlayerLabel.height,
			WidgetCanvas.instance.width, 20);
		teamNameBox.backgroundColor = 0;
		teamNameBox.filled = true;
		teamNameBox.tag = GDApp.teamFullNames.get(team);
		teamNameBox.offsetX = 3;
		teamNameBox.alignment = 6;
		children[2] = teamNameBox;
		
		// The result is kept for isLoaded. The list is built even if loading fails, so callers
		// must check isLoaded before showing this screen.
		hasData = GDApp.playerList.loadTeam(team);
		// Row height 20 matches PlayerStatsRow.
		list = new ListView(1, GDApp.playerList, 20);
		list.itemRenderer = new PlayerStatsRow();
		// Leaves a 1 px gap below the team name bar.
		int listTop = teamNameBox.y + teamNameBox.height + 1;
		list.setBounds(
			0, 
			listTop, 
			WidgetCanvas.instance.width, 
			WidgetCanvas.instance.height - listTop - headerBar.height);
		list.selectionListener = this;
		children[3] = list;
		
		// adjust scrollbar position
		list.scrollBar.y = list.scrollBar.y - 1;
		list.scrollBar.height = list.scrollBar.height + 1;

	}
	
	public final boolean isLoaded()
	{
		return hasData;
	}
	
	public final boolean handlePress(int keyCode, int gameAction, boolean repeat)
	{
		// Lets the list handle navigation keys before this screen sees them.
		boolean handled = super.handlePress(keyCode, gameAction, repeat);
		if(!handled)
		{
			switch(keyCode)
			{
			// These three key codes all go back one screen.
			case -6:
			case -8:
			case -11:
				WidgetCanvas.instance.popWidget();
				WidgetCanvas.instance.repaint();
				handled = true;
				break;
			case -7 /* HELP */:
				HelpMenuScreen.openHelp(4);
				handled = true;
				break;
			}
		}
		// Any other key returns false, so the key is left unhandled here.
		return handled;
	}
	
	public final void onItemSelected(Object item, int index)
	{
		// Reads the list's own selection; the callback arguments are not used.
		Player player = (Player) list.getSelectedItem();
		// A position code of "P" marks the player as a pitcher for the card.
		PlayerCardScreen p = new PlayerCardScreen(player.id, "P".equals(player.position));
		WidgetCanvas.instance.pushWidget(p);
		WidgetCanvas.instance.repaint();
	}
}
