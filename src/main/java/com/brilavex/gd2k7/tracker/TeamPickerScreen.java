/*
 * Second step of adding a player. It lists the teams of the league chosen on the previous screen
 * in a GridView, where each cell is a Pair of the team name and its large logo, drawn by
 * ImagePopup. Choosing a team pushes a PlayerPickerScreen for it, or a "Data Unavailable" dialog
 * if that screen reports it is not loaded. Keys -6, -8 and -11 pop this screen, and -7 opens help.
 */
package com.brilavex.gd2k7.tracker;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameInfoDialog;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.HelpMenuScreen;
import com.brilavex.ui.GridView;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.VectorListModel;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Pair;

import java.util.Vector;

public final class TeamPickerScreen extends ImageView implements SelectionListener
{
	GridView list;
	
	public TeamPickerScreen(boolean showAl)
	{
		super("tracker/GreyBarUpper.png");
		setFullScreen();
		this.backgroundColor = 0x000000;
		filled = true;

		children = new Widget[4];

		LabelView addPlayerLabel;
		(addPlayerLabel = new LabelView(3, 3)).setBounds(0, 0, image.getWidth(), image.getHeight());
		addPlayerLabel.alignment = 3;
		addPlayerLabel.tag = "Add Player: Pick Team";
		children[0] = addPlayerLabel;

		HeaderBar headerBar = new HeaderBar();
		headerBar.titleLabel.tag = "BACK";
		headerBar.valueLabel.tag = "HELP";

		children[1] = headerBar;
		
		VectorListModel vec = new VectorListModel();
		// The flag comes from LeaguePickerScreen: true lists the AL teams, false the NL teams.
		Vector teams = showAl ? GDApp.alTeams : GDApp.nlTeams;
		for(int i = 0; i < teams.size(); i++)
		{
			String team = (String) teams.elementAt(i);
			// ImagePopup.paint reads the logo from the Pair's second element.
			vec.addElement(new Pair(team, GDApp.getLargeLogo(team)));
		}
		
		list = new GridView(3, 3, vec);
		list.itemRenderer = new ImagePopup();
		// The grid fills the space between the title bar and the header bar's height.
		list.setBounds(
			0,
			addPlayerLabel.height,
			WidgetCanvas.instance.width,
			WidgetCanvas.instance.height - addPlayerLabel.height - headerBar.height);
		list.selectionListener = this;
		children[2] = list;
	}
	
	public final boolean handlePress(int keyCode, int gameAction, boolean repeat)
	{
		boolean handled = super.handlePress(keyCode, gameAction, repeat);
		if(!handled)
		{
			switch(keyCode)
			{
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
				WidgetCanvas.instance.repaint();
				break;
			}
		}
		return handled;
	}

	public final void onItemSelected(Object item, int index)
	{
		// The team is read from the grid's current selection rather than from the callback
		// arguments.
		Pair pair = (Pair) list.getSelectedItem();
		PlayerPickerScreen p = new PlayerPickerScreen(pair.getFirst());
		// Only a player screen that reports it is loaded is shown; otherwise the user gets the
		// dialog instead.
		if(p.isLoaded())
		{
			WidgetCanvas.instance.pushWidget(p);
		}
		else
		{
			GameInfoDialog d = new GameInfoDialog("Data Unavailable");
			WidgetCanvas.instance.pushWidget(d);
		}
		WidgetCanvas.instance.repaint();
	}
}
