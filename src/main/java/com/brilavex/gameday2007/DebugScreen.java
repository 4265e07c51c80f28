/*
 * Log overlay that registers itself as the Logger's listener and shows log text in one
 * auto-scrolling TextView sized to the whole widget by layout. While hidden it reacts only to #,
 * which makes it visible and flushes the log. While visible, soft keys and up/down scroll the log
 * if eatKeys is on, and then number keys run debug commands such as paging, clearing, moving the
 * overlay and pushing tool widgets. With eatKeys on it reports every press and release as handled,
 * so widgets beneath never see them.
 */
package com.brilavex.gameday2007;

import javax.microedition.lcdui.Canvas;

import com.brilavex.ui.TextView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

/**
 * Debug overlay containing scrolling log text.  Shown and hidden
 * with the # key.
 */
public final class DebugScreen
	extends Widget
{
	public TextView logView;
	/**
	 * When true, the overlay swallows keys and soft keys and up/down scroll the log; key 3 flips
	 * it.
	 */
	boolean eatKeys = true;

	public DebugScreen()
	{
		// Registered at construction, so the Logger reports to the newest overlay built.
		Logger.setListener(this);
		children = new Widget[ 1 ];
		logView = new TextView( 1 );
		logView.autoScroll = true;
		logView.secondaryKeysEnabled = false;
		logView.primaryKeysEnabled = false;
		logView.filled = true;
		logView.backgroundColor = 0xFFFFFF;
		logView.color = 0x000000;
		children[ 0 ] = logView;
	}

    public final void layout()
    {
    	logView.setBounds( 0, 0, width, height );
    }

	public final void setLog( String text )
	{
		logView.setText( text );
	}

	/**
	 * Synchronized so appends to the log view do not overlap.
	 */
	public final synchronized void addLine( String text )
	{
		logView.append( text );
	}

    public final void paint( WidgetCanvas g )
    {
    	super.paint( g );
    }

    public final boolean handlePress( int code, int action, boolean isRepeat )
    {
    	if ( visible )
    	{
    		boolean handled = false;
    		// The soft key and arrow scrolling run only while keys are being eaten; the commands
    		// below run either way.
    		if (eatKeys) {
	    		// navigation (soft keys)
	    		switch (code) {
	    		case -6:
					logView.scrollBar.scrollToTop();
	    			WidgetCanvas.instance.repaint();
	    			handled = true;
	    			break;
	    		case -7:
					logView.scrollBar.scrollToEnd();
					WidgetCanvas.instance.repaint();
					handled = true;
	    			break;
	    		}
	    		if (!handled) {
		    		switch (action) {
		    		case Canvas.UP:
						logView.scrollBar.scrollBy(-1);
		    			WidgetCanvas.instance.repaint();
		    			handled = true;
		    			break;
		    		case Canvas.DOWN:
						logView.scrollBar.scrollBy(1);
						WidgetCanvas.instance.repaint();
		    			handled = true;
		    			break;
		    		}
	    		}
    		}
    		// Number key commands run whenever the overlay is visible, whether or not eatKeys is
    		// on.
    		if (!handled) {
	    		// menu options
	    		switch (code) {
	    		case Canvas.KEY_POUND:
					visible = false;
					WidgetCanvas.instance.repaint();
	    			handled = true;
	    			break;
	            case Canvas.KEY_NUM9:
					logView.scrollBar.pageDown();
					WidgetCanvas.instance.repaint();
		 			handled = true;
					break;
	            case Canvas.KEY_NUM8:
					logView.scrollBar.pageUp();
					WidgetCanvas.instance.repaint();
					handled = true;
					break;
	            case Canvas.KEY_NUM7:
					Logger.clearBuffer();
					// Both the Logger buffer and the shown text are cleared, so a later flush does
					// not bring old lines back.
					logView.setText("");
					System.gc();
					WidgetCanvas.instance.repaint();
					handled = true;
					break;
	            case Canvas.KEY_NUM6:
	                // The overlay hides itself so the pushed tool can be used; # shows it again.
	                WidgetCanvas.instance.pushWidget( new StreamPlayer() );
					visible = false;
					WidgetCanvas.instance.repaint();
					handled = true;
					break;
	            case Canvas.KEY_NUM5:
	                WidgetCanvas.instance.pushWidget( new PositionTool() );
					visible = false;
					WidgetCanvas.instance.repaint();
					handled = true;
					break;
	            case Canvas.KEY_NUM4:
	            	Logger.logDefault("Always:");
	            	Logger.logDefault("  # = toggle visible");
	            	Logger.logDefault("Visible & eating keys:");
	            	Logger.logDefault("  UP/DOWN = scroll 1 line");
	            	Logger.logDefault("  LSK/RSK = jump to top/bottom");
	            	Logger.logDefault("Visible:");
	            	Logger.logDefault("  1 = reset player list");
	            	Logger.logDefault("  2 = toggle top or bottom");
	            	Logger.logDefault("  3 = toggle eat keys");
	            	Logger.logDefault("  4 = this help message");
	            	Logger.logDefault("  5 = push MarkerWidget");
	            	Logger.logDefault("  6 = push StreamingTextWidget");
	            	Logger.logDefault("  7 = clear log");
	            	Logger.logDefault("  8 = page up");
	            	Logger.logDefault("  9 = page down");
	            	Logger.logDefault("  0 = System.gc");
					Logger.flushLog();
					WidgetCanvas.instance.repaint();
	            	handled = true;
	            	break;
	            case Canvas.KEY_NUM3:
	            	// Only flips the flag, so no repaint is needed.
	            	eatKeys = !eatKeys;
	           		handled = true;
	            	break;
	            case Canvas.KEY_NUM2:
	            	// y of 10 means the overlay is in the top half, so it moves to the bottom
	            	// half; on a 240x320 canvas the top bounds are 10,10,220,140 and the bottom
	            	// ones 10,170,220,140.
	            	if (y == 10) {
	            		setBounds( 10, WidgetCanvas.instance.height / 2 + 10, WidgetCanvas.instance.width - 20, WidgetCanvas.instance.height / 2 - 20 );
	            	} else {
	            		setBounds( 10, 10, WidgetCanvas.instance.width - 20, WidgetCanvas.instance.height / 2 - 20 );
	            	}
	            	WidgetCanvas.instance.repaint();
		 			handled = true;
					break;
	            case Canvas.KEY_NUM1:
	            	// Leaves handled false, so the result depends only on eatKeys.
	            	GDApp.playerList.reset();
					break;
	    		case Canvas.KEY_NUM0:
	    			Logger.logDefault("--");
	    			Logger.flushLog();
	    			System.gc();
					WidgetCanvas.instance.repaint();
	    			handled = true;
	    			break;
	    		}
    		}
   			// While visible and eating keys, every press counts as handled, even unmatched ones.
   			return eatKeys || handled;
    	} else {
    		// When hidden, only # is taken; every other key passes on.
    		if ( code == Canvas.KEY_POUND )
    		{
				visible = true;
				Logger.flushLog();
				WidgetCanvas.instance.repaint();
    			return true;
    		}
		}
    	return false;
    }

	public final boolean handleRelease( int code, int action )
    {
    	// Checks eatKeys alone, so releases are swallowed even while the overlay is hidden.
    	return eatKeys;
    }

}
