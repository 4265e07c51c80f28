/*
 * Grid cell renderer that draws the image held in a Pair tag's second element, centred. While
 * drawSelected runs, it also shows a white bordered frame sized to enclose that image.
 */
package com.brilavex.gd2k7.tracker;

import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.Highlightable;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Pair;

import javax.microedition.lcdui.Image;

public final class ImagePopup extends ImageView implements Highlightable
{
	BorderedWidget frame = new BorderedWidget();
	
	public ImagePopup()
	{
		frame.visible = false;
		frame.color = 0xFFFFFF;
		frame.bordered = true;
		children = new Widget[]{frame};
		alignment = 3;
	}
	
	public final void paint(WidgetCanvas canvas)
	{
		// Any tag that is not a Pair leaves the previous image in place.
		if(tag instanceof Pair)
			image = (Image)((Pair)tag).second;
		// Two pixels wider and taller than the image, leaving a 1 px border on each side. A 40x30
		// logo gets a 42x32 frame centred in the cell.
		int w = image.getWidth() + 2;
		int h = image.getHeight() + 2;
		frame.setBounds((width - w)/2, (height - h)/2, w, h);
		super.paint(canvas);
	}

	public final void drawSelected(WidgetCanvas canvas)
	{
		frame.visible = true;
		render(canvas);
		frame.visible = false;
	}
}
