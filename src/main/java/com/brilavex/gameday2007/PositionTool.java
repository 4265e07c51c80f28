/*
 * Small movable widget that shows its own x,y position and draws a red crosshair, used to read
 * screen coordinates. Number keys 2, 4, 6 and 8 move it 10 pixels and the arrows move it 1. Key 5
 * logs the position against the stored centre and then stores it as the new centre, and FIRE
 * stores it and closes the tool. The centre is static, so a new tool opens where the last one left
 * off.
 */
package com.brilavex.gameday2007;

import javax.microedition.lcdui.Canvas;

import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

/**
 * Tool for picking locations on the screen (for use when hand-coding some positions).
 */
public final class PositionTool
extends Widget
{
	StringBuffer textBuffer = new StringBuffer();

	/**
	 * Set from the canvas when the class loads, so the first tool opens at the screen's middle;
	 * later updates persist across instances.
	 */
	static int centerX = WidgetCanvas.instance.width / 2;
	static int centerY = WidgetCanvas.instance.height / 2;

	public PositionTool()
	{
    	children = new Widget[1];
    	LabelView widget = new LabelView( 0, 3 );
    	widget.setBoundsWithFontHeight( 5, 5, 30 );
    	widget.backgroundColor = 0;
    	widget.filled = true;
    	children[0] = widget;
    	// The tool opens with its origin at the stored centre, 40 by 30 pixels.
    	setBounds( centerX, centerY, 40, 30 );
	}

    public final void paint( WidgetCanvas g )
    {
		// The label is rebuilt on each paint so it always shows the current position.
		textBuffer.setLength( 0 );
		textBuffer.append(x); textBuffer.append(","); textBuffer.append(y);
		children[0].tag = textBuffer.toString();
    	super.paint(g);
		// red crosshair
		g.graphics.setColor( 0xFF0000 );
		// Four 5-pixel strokes around (0,0), leaving the points between -1 and 1 undrawn.
		g.graphics.drawLine( -6, 0, -2, 0 );
		g.graphics.drawLine(  2, 0,  6, 0 );
		g.graphics.drawLine(  0, -6, 0, -2 );
		g.graphics.drawLine(  0, 2, 0, 6 );
    }

	public final boolean handlePress( int code, int action, boolean isRepeat )
    {
		boolean handled = super.handlePress( code, action, isRepeat );
		if ( !handled )
    	{
			// number keys move by 10 pixels
			switch ( code )
	    	{
				case Canvas.KEY_NUM2:
					y -= 10;
					WidgetCanvas.instance.repaint();
	    			handled = true;
	    			break;
				case Canvas.KEY_NUM4:
					x -= 10;
					WidgetCanvas.instance.repaint();
	    			handled = true;
	    			break;
				case Canvas.KEY_NUM5:
		    		// At 130,170 with centre 120,160 this logs "130,170 <- 120,160=10,10" and the
		    		// centre becomes 130,170.
		    		textBuffer.setLength( 0 );
		    		textBuffer.append(x); textBuffer.append(","); textBuffer.append(y);
		    		textBuffer.append(" <- ");
		    		textBuffer.append(centerX); textBuffer.append(","); textBuffer.append(centerY);
		    		textBuffer.append("="); textBuffer.append(x - centerX); textBuffer.append(","); textBuffer.append(y - centerY);
					centerX = x;
					centerY = y;
					Logger.logDefault( textBuffer.toString() );
					Logger.flushLog();
					WidgetCanvas.instance.repaint();
	    			handled = true;
	    			break;
				case Canvas.KEY_NUM6:
					x += 10;
					WidgetCanvas.instance.repaint();
	    			handled = true;
	    			break;
				case Canvas.KEY_NUM8:
					y += 10;
					WidgetCanvas.instance.repaint();
	    			handled = true;
	    			break;
			}
			if ( !handled )
			{
				// Arrows are checked only when no number key matched, so they move by single
				// pixels.
				switch ( action )
				{
					case Canvas.LEFT:
						x--;
						WidgetCanvas.instance.repaint();
						handled = true;
						break;

					case Canvas.RIGHT:
						x++;
						WidgetCanvas.instance.repaint();
						handled = true;
						break;

					case Canvas.UP:
						y--;
						WidgetCanvas.instance.repaint();
						handled = true;
						break;

					case Canvas.DOWN:
						y++;
						WidgetCanvas.instance.repaint();
						handled = true;
						break;

					case Canvas.FIRE:
						// The point is stored before the pop, so the next tool opens here.
						centerX = x;
						centerY = y;
						WidgetCanvas.instance.popWidget();
						WidgetCanvas.instance.repaint();
						handled = true;
						break;
				}
			}
    	}
		return handled;
    }


}
