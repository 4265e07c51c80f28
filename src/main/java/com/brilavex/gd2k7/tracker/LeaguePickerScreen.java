/*
 * Full-screen step for choosing the American or National League. It shows a title, an ALVsNL image
 * with two rollover overlays, and a header bar (BACK, HELP) and bottom bar. Any arrow key flips
 * showAl and swaps which overlay is visible. FIRE pushes a TeamPickerScreen for the chosen league.
 * Keys -6, -8 and -11 pop this screen, and -7 opens help.
 */
package com.brilavex.gd2k7.tracker;

import com.brilavex.gameday2007.BottomBar;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.HelpMenuScreen;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

import javax.microedition.lcdui.Canvas;

public final class LeaguePickerScreen extends ImageView
{
	ImageView rolloverAl;
	ImageView rolloverNl;
	boolean showAl = true;
	
	public LeaguePickerScreen()
	{
		super("tracker/GreyBarUpper.png");
		setFullScreen();
		this.backgroundColor = 0x000000;
		filled = true;

		children = new Widget[4];

		LabelView addPlayerLabel;
		(addPlayerLabel = new LabelView(3, 3)).setBounds(0, 0, image.getWidth(), image.getHeight());
		addPlayerLabel.alignment = 3;
		addPlayerLabel.tag = "Add Player: Pick League";
		children[0] = addPlayerLabel;

		HeaderBar headerBar = new HeaderBar();
		headerBar.titleLabel.tag = "BACK";
		headerBar.valueLabel.tag = "HELP";

		children[2] = headerBar;
		
		Widget bottomBar = new BottomBar(headerBar.height);
		children[3] = bottomBar;

		// This is the height left below the title and above the header bar. The bottom bar is
		// hidden when the league image would not fit beside it. For example, with height 208,
		// title 16 and header 20 this is 172; a 20 px bottom bar leaves 152, so a 160 px image
		// hides the bar.
		int contentHeight = WidgetCanvas.instance.height - addPlayerLabel.height - headerBar.height;
		ImageView alvAndNlImage = new ImageView("tracker/ALVsNL.png");
		
		if(contentHeight - bottomBar.height < alvAndNlImage.image.getHeight())
			bottomBar.visible = false;
		
		alvAndNlImage.setBounds(
			0, 
			addPlayerLabel.height, 
			WidgetCanvas.instance.width, 
			contentHeight);
			
		children[1] = alvAndNlImage;

		alvAndNlImage.children = new Widget[2];
		rolloverAl = new ImageView("tracker/ALRollover_0x13y_02.png");
		rolloverAl.setPosition(0, 0);
		rolloverAl.visible = true;
		alvAndNlImage.children[0] = rolloverAl;
		rolloverNl = new ImageView("tracker/NLRollover_0x84y_02.png");
		// The overlays sit at fixed offsets in the league image: AL at the top and NL 131 px down.
		rolloverNl.setPosition(0, 131);
		rolloverNl.visible = false;
		alvAndNlImage.children[1] = rolloverNl;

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
				WidgetCanvas.instance.repaint();
				handled = true;
				break;
			}
			if(!handled)
			{
				switch(gameAction)
				{
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.UP:
				case Canvas.DOWN:
					// There are only two choices, so any direction simply flips between them.
					showAl = !showAl;
					rolloverAl.visible = showAl;
					rolloverNl.visible = !showAl;
					WidgetCanvas.instance.repaint();
					handled = true;
					break;
				case Canvas.FIRE:
					{
						TeamPickerScreen p = new TeamPickerScreen(showAl);
						WidgetCanvas.instance.pushWidget(p);
						WidgetCanvas.instance.repaint();
						handled = true;
					}
					break;
				}
			}
		}
		// Keys not used here return false so the caller can handle them.
		return handled;
	}
}
