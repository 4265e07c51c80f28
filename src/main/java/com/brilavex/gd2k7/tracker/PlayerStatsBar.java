/*
 * List row showing one player's stats on two lines, both rebuilt from a PlayerStats tag on every
 * paint using one reused StringBuffer. The header line holds the position plus AVG for batters or
 * ERA for pitchers. The detail line holds batting or pitching counts, or "Data Unavailable".
 * drawSelected switches the colours and font styles for a single render and then restores the
 * defaults.
 */
package com.brilavex.gd2k7.tracker;

import com.brilavex.net.PlayerStats;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.Highlightable;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class PlayerStatsBar extends BorderedWidget implements Highlightable
{
	LabelView header;
	LabelView detail;
	StringBuffer text = new StringBuffer();
	
	public PlayerStatsBar()
	{
		backgroundColor = 0xCDCDCD;
		filled = true;

		children = new Widget[2];
		
		header = new LabelView(3, 0x1000000);
		header.setBoundsWithFontHeight(4, 2, 50);
		children[0] = header;

		detail = new LabelView(3, 0);
		detail.setBoundsWithFontHeight(4, header.y + header.height + 2, 50);
		children[1] = detail;

		// Height ends 2 px below the detail label; width is the screen minus 7.
		setBounds(0, 0, WidgetCanvas.instance.width - 7, detail.y + detail.height + 1 + 1);
	}
	
	public final void layout()
	{
		super.layout();
		// Label widths follow the bar, minus the 4 px left inset and 1 px on the right.
		header.setBounds(header.x, header.y, width - 4 - 1, header.height);
		detail.setBounds(detail.x, detail.y, width - 4 - 1, detail.height);
	}
	
	public final void drawSelected(WidgetCanvas canvas)
	{
		backgroundColor = 0x6529;
		header.fontStyle = 0x1000003;
		detail.fontStyle = 3;
		render(canvas);
		backgroundColor = 0xCDCDCD;
		header.fontStyle = 0x1000000;
		detail.fontStyle = 0;
	}
	
	public final void paint(WidgetCanvas canvas)
	{
		if(tag instanceof PlayerStats)
		{
			PlayerStats stats = (PlayerStats) tag;
			
			text.setLength(0);
			text.append(stats.position);
			if(stats.isBatter)
			{
				if(stats.average != null)
				{
					// The dot is written here, so an average of "312" shows as "AVG:.312".
					text.append(" - AVG:.")
						.append(stats.average);
				}
			}
			else
			{
				// pitcher
				if(stats.era != null)
				{
					text.append(" - ERA:")
						.append(stats.era);
				}
			}
			header.tag = text.toString();
			text.setLength(0);
			if(stats.isBatter)
			{
				// The batter detail depends on id being set, and the pitcher detail depends on
				// inningsPitched.
				if(stats.id == null)
				{
					text.append("Data Unavailable");
				}
				else
				{
					text.append(stats.id)
						.append(", ")
						.append(stats.runs)
						.append(" R, ")
						.append(stats.rbi)
						.append(" RBI, ")
						.append(stats.stolenBases)
						.append(" SB, ")
						.append(stats.homeRuns)
						.append(" HR");
				}
			}
			else
			{
				// pitcher
				if(stats.inningsPitched == null)
				{
					text.append("Data Unavailable");
				}
				else
				{
					text.append(stats.inningsPitched)
						.append(" IP, ")
						.append(stats.hits)
						.append(" H, ")
						.append(stats.runsAllowed)
						.append(" R, ")
						.append(stats.earnedRuns)
						.append(" ER, ")
						.append(stats.walks)
						.append(" BB, ")
						.append(stats.strikeouts)
						.append(" SO");
				}
			}
			detail.tag = text.toString();
		}
		else if (tag == null)
		{
			// Any tag other than PlayerStats shows "null" or its class name in the header, with an
			// empty detail line.
			header.tag = "null";
			detail.tag = "";
		}
		else
		{
			header.tag = tag.getClass().getName();
			detail.tag = "";
		}
		super.paint(canvas);
		// White line across the bottom row, separating this bar from the next one.
		canvas.graphics.setColor(0xffffff);
		canvas.graphics.drawLine(0, height-1, width, height-1);
	}
}
