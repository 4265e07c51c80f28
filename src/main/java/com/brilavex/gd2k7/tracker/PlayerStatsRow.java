/*
 * List row 20 px tall holding a grey panel with two labels: a player's position code in a 27 px
 * column and the full name to its right, both taken from a Player tag at paint time. drawSelected
 * switches the panel colour and label fonts for one render and then restores them.
 */
package com.brilavex.gd2k7.tracker;

import com.brilavex.storage.Player;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.Highlightable;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class PlayerStatsRow extends Widget implements Highlightable
{
	BorderedWidget panel;
	LabelView codeLabel;
	LabelView nameLabel;

	public PlayerStatsRow()
	{
		children = new Widget[1];
		setBounds(0, 0, WidgetCanvas.instance.width - 7, 20);
		panel = new BorderedWidget();
		// The panel is 18 px tall at y=1, leaving a 1 px gap above and below inside each row.
		panel.setBounds(0, 1, width - 0 - 0, height - 1 - 1);
		panel.filled = true;
		panel.backgroundColor = 0xCDCDCD;
		children[0] = panel;

		panel.children = new Widget[2];
		
		codeLabel = new LabelView(3, 0x1000000);
		codeLabel.setBounds(3, 0, 27, panel.height);
		codeLabel.alignment = 3;
		panel.children[0] = codeLabel;

		nameLabel = new LabelView(3, 0x1000000);
		// Starts 35 px in, clear of the 27 px code column at x=3.
		nameLabel.setBounds(0 + 35, 0, panel.width - 35, panel.height);
		nameLabel.alignment = 6;
		panel.children[1] = nameLabel;
		
	}
	
	public final void drawSelected(WidgetCanvas canvas)
	{
		panel.backgroundColor = 0x6529;
		codeLabel.fontStyle = 0x1000003;
		nameLabel.fontStyle = 0x1000003;
		render(canvas);
		panel.backgroundColor = 0xCDCDCD;
		codeLabel.fontStyle = 0x1000000;
		nameLabel.fontStyle = 0x1000000;
	}
	
	public final void paint(WidgetCanvas canvas)
	{
		// A tag that is not a Player leaves the labels showing their previous text.
		if(tag instanceof Player)
		{
			Player p = (Player) tag;
			// The left column shows the position code (for example "P"), the right column the full
			// name.
			codeLabel.tag = p.position;
			nameLabel.tag = p.firstName + " " + p.lastName;
		}
		super.paint(canvas);
	}

}
