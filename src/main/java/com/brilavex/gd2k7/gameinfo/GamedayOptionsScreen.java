/*
 * Builds a menu that slides in from the right edge. The menu has "Update Data", then the tab
 * entries for the owner's current game state, then Help, Scoreboard and Main Menu. Each list row
 * is a Pair of a label and an Integer code: negative codes are fixed actions and non-negative
 * codes are tab indexes. The synchronized render and beginClose share state and startTime to run a
 * 200 ms tween in each direction. A selection only records pendingAction; the action runs in
 * render after the closing tween finishes and this widget has been popped.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.HelpMenuScreen;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.VectorListModel;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Pair;

import javax.microedition.lcdui.Canvas;

/**
 * Options menu that slides in from the right edge of the screen over a
 * GameInfoScreen and slides back out once it is closed.
 */
public final class GamedayOptionsScreen extends ImageView implements SelectionListener
{
	private GameInfoScreen owner;
	
	public GamedayOptionsScreen(GameInfoScreen owner)
	{
		super("gameinfo/SuperOptions-bg.png");

		// Starts just past the right edge (x equals the canvas width) and centred vertically, so
		// the first frames slide it into view.
		setPosition(
			WidgetCanvas.instance.width, 
			(WidgetCanvas.instance.height-image.getHeight())/2);
		
		this.owner = owner;
		
		// The resting x, where the panel's right edge lines up with the screen's right edge.
		targetX = WidgetCanvas.instance.width - width;

		children = new Widget[2];
		
		LabelView labelTitle;
		(labelTitle = new LabelView(3, 3)).setBoundsWithFontHeight(0, 5, width);
		labelTitle.alignment = 17;
		labelTitle.tag = "Gameday Options";
		children[0] = labelTitle;

		ImageView iv = new ImageView("gameinfo/SuperOptions-line.png");

		LabelView p;
		(p = new LabelView(3, 3)).offsetX = 7;
		p.alignment = 6;
		iv.innerView = p;

		iv.setPosition(0, 0);
		ImageView selected = new ImageView("gameinfo/SuperOptions-selected.png");
		(p = new LabelView(3, 4)).offsetX = 7;
		p.alignment = 6;
		selected.innerView = p;
		selected.setPosition(0, 0);

		VectorListModel m = new VectorListModel();
		m.addElement(new Pair("Update Data", new Integer(-1)));
		// States 0 and 3 start the tab cycle at tab 0, state 1 at tab 4 and state 2 at tab 6. Any
		// other state adds no tabs, leaving only the four fixed entries.
		switch(owner.feed.gameState)
		{
			case 0:
			case 3:
				fillLevelMenu(m, 0);
				break;
			case 1:
				fillLevelMenu(m, 4);
				break;
			case 2:
				fillLevelMenu(m, 6);
				break;
		}
		m.addElement(new Pair("Help", new Integer(-2)));
		m.addElement(new Pair("Scoreboard", new Integer(-3)));
		m.addElement(new Pair("Main Menu", new Integer(-4)));

		ListView list = new ListView(0, m);
		list.itemRenderer = iv;
		list.focusedRenderer = selected;
		list.arrowKeysEnabled = false;
		list.selectionListener = this;
		// The list is exactly as tall as its rows, so seven entries take seven times the row image
		// height.
		list.setBounds(
			0, 
			18, 
			width, 
			m.count() * iv.height);
		children[1] = list;

		// Reopening the menu puts the cursor back on the entry chosen last time.
		list.setSelectedIndex(owner.lastOptionIndex);
	}

	/**
	 * Follows this state's row of rightTransitions from start, adding each tab until the next
	 * one would lead back to start. The row must form a cycle through start, or the loop never
	 * ends.
	 */
	private void fillLevelMenu(VectorListModel m, int start)
	{
		int i = start;
		int j;
		while((j = GameInfoScreen.rightTransitions[owner.feed.gameState][i]) != start)
		{
			m.addElement(new Pair(GameInfoScreen.tabNames[i], new Integer(i)));
			i = j;
		}
		// The tab whose successor is start ends the loop before it is added, so it is appended
		// here. For a row mapping 0 to 2, 2 to 5 and 5 to 0, tabs 0, 2 and 5 are added.
		m.addElement(new Pair(GameInfoScreen.tabNames[i], new Integer(i)));
	}

	/**
	 * The tween only runs while the state is OPENING or CLOSING; OPEN draws at targetX with no
	 * timer.
	 */
	private int state = STATE_OPENING;
	private static final int STATE_OPENING = 0;
	private static final int STATE_OPEN = 1;
	private static final int STATE_CLOSING = 2;

	/**
	 * Zero means the current tween has not started, so the next render stamps the clock.
	 */
	private long startTime;
	private int targetX;
	
	public synchronized final void render(WidgetCanvas canvas)
	{
		if(state != STATE_OPEN)
		{
			if(startTime == 0)
			{
				startTime = System.currentTimeMillis();
			}
			else
			{
				long elapsedTime = System.currentTimeMillis() - startTime;
				System.out.println("elapsedTime=" + elapsedTime);
				if(elapsedTime > 200)
				{
					// The closing tween is done, so the widget is popped before its action runs.
					// The return stops it from painting after removal.
					if(state != STATE_OPENING)
					{
						canvas.popWidget();
						runPendingAction();
						return;
					}
					else
					{
						x = targetX;
						state = STATE_OPEN;
					}
				}
				else
				{
					// Scales 0 to 200 ms onto 0 to width pixels. With width 120 and 100 ms
					// elapsed, pos is 60: opening sits 60 px right of targetX and moving left,
					// while closing sits 60 px right and moving right.
					int pos = (int) (elapsedTime * width / 200);
					if(state == STATE_OPENING)
						x = targetX + (width - pos);
					else
						x = targetX + pos;
				}
			}
		}
		super.render(canvas);
		// Keeps frames coming while the panel is moving.
		if(state != STATE_OPEN)
			WidgetCanvas.instance.repaint();
	}

	private synchronized void beginClose()
	{
		if(state == STATE_CLOSING)
			return;

		if(state == STATE_OPENING)
		{
			// How far the panel still is from its resting x. Converting that distance to time
			// makes the closing tween start from the current spot. With width 120 and 30 px left,
			// elapsedTime is 50 ms, so closing resumes at pos 30.
			int pos = x - targetX;
			int elapsedTime = pos*200/width;
			startTime = System.currentTimeMillis() - elapsedTime;
			// adjust the start time to tween backwards
			System.out.println("startClose while opening");
			System.out.println("pos=" + pos + " elapsedTime=" + elapsedTime + 
				" firstPaint=" + startTime + " targetX=" + targetX + 
				" wX=" + x);
		}
		else 
		{
			// Closing from fully open restarts the timer on the next render.
			startTime = 0;
		}
		state = STATE_CLOSING;
		WidgetCanvas.instance.repaint();
	}

	/**
	 * Always returns true, so no key reaches the screens underneath. While opening only key -7
	 * counts, and while closing every key is ignored.
	 */
	public final boolean handlePress(int keyCode, int gameAction, boolean repeat)
	{
		switch(state)
		{
		case STATE_OPENING:
			if(keyCode == -7)
			{
				beginClose();
			}
			break;
		case STATE_OPEN:
			{
				boolean handled = super.handlePress(keyCode, gameAction, repeat);
				if(!handled)
				{
					switch(keyCode)
					{
					case -7:
						beginClose();
						handled = true;
						break;
					}
					if(!handled)
					{
					// A FIRE the list did not use closes the menu with no pending action.
					switch (gameAction)
					{
					case Canvas.FIRE:
						beginClose();
						break;
					}
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * A negative code that no case matches, so closing without a selection does nothing in
	 * runPendingAction.
	 */
	private int pendingAction = -99999;

	private void runPendingAction()
	{
		if(pendingAction < 0)
		{
			switch(pendingAction)
			{
			case -4 /* main menu */:
				WidgetCanvas.instance.popToWidget(GDApp.mainMenu);
				WidgetCanvas.instance.repaint();
				break;
			case -3 /* scoreboard */:
				WidgetCanvas.instance.popWidget();
				WidgetCanvas.instance.repaint();
				break;
			case -2 /* help */:
				HelpMenuScreen.openHelp(3);
				break;
			case -1 /* Update data */:
				{
					// Builds a new GameInfoScreen on the same feed and hands it to replaceWidget.
					GameInfoScreen s = new GameInfoScreen(owner.feed);
					WidgetCanvas.instance.replaceWidget(s);
					WidgetCanvas.instance.repaint();
				}
				break;
			}
		}
		else
		{
			// send message to owner
			owner.showScreen(pendingAction);
		}
	}
	
	public final void onItemSelected(Object selectedItem, int index)
	{
		owner.lastOptionIndex = index;
		beginClose();
		// Closing starts first, but the code is read here before any later render can finish the
		// tween and run it.
		if(selectedItem instanceof ListView)
		{
			pendingAction = ((Integer) ((Pair) ((ListView) selectedItem).getSelectedItem()).second).intValue();
		}
	}
}
