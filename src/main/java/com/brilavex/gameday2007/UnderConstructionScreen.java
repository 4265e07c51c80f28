/*
 * Full-screen placeholder that centres an image on black beneath a red title banner, with a
 * scrolling text view filling the area under the banner and a soft-key footer. onPress maps the
 * clear keys and fire to closing the screen, the two soft keys to paging, and the arrow keys to
 * one-step scrolling.
 */
package com.brilavex.gameday2007;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.brilavex.ui.ImageCache;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.PointerListener;
import com.brilavex.ui.TextView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public class UnderConstructionScreen extends ImageView implements PointerListener
{
	public UnderConstructionScreen()
	{
		super( ImageCache.instance.loadImage( "under_the_construction.png" ) );

        setFullScreen();
        backgroundColor = 0x000000;
        filled = true;
        alignment = Graphics.HCENTER | Graphics.VCENTER;

        children = new Widget[3];
        LabelView label;

        label = new LabelView();
        label.tag = "Under the Construction";
        label.backgroundColor = 0xff0000;
        label.filled = true;
        label.font = WidgetCanvas.instance.fonts[1];
        label.fontStyle = 0;
        // The banner is 4 pixels taller than its font, with the text centred in it.
        label.setBounds( 0, 0, width, label.font.getHeight() + 4 );
        label.alignment = Graphics.HCENTER | Graphics.VCENTER;
        children[0] = label;

        pageList = new TextView( 1 );
        pageList.fontStyle = 3;
        pageList.applyFont( WidgetCanvas.instance.fonts[2] );
        // The text view starts 2 pixels under the banner and takes the rest of the screen height,
        // so a 320-pixel screen with a 20-pixel banner leaves 298 pixels for it.
        pageList.setBounds( 0, children[0].height + 2, width, height - 2 - children[0].height );
        pageList.autoScroll = true;
        children[1] = pageList;

        HeaderBar footer = new HeaderBar();
        footer.titleLabel.tag = "Page Up";
        footer.valueLabel.tag = "Page Down";
        children[2] = footer;
	}

    /**
     * Public, and nothing in this class writes text into it.
     */
    public TextView pageList;

    /**
     * Releases are never consumed.
     */
    public boolean onRelease()
    {
        return false;
    }

    public boolean onPress( int keyCode, int action )
    {
        // negative codes are device-specific soft and clear keys
        switch ( keyCode )
        {
            case -11:
            case -8:
                WidgetCanvas.instance.popWidget();
                WidgetCanvas.instance.repaint();
                return true;
            case -7:
                pageList.scrollBar.pageDown();
                return true;
            case -6:
                pageList.scrollBar.pageUp();
                return true;
        }
        // Up and left scroll back one step, and right and down forward one; fire also closes the
        // screen. Any unlisted key returns false.
        switch ( action )
        {
            case Canvas.UP:
            case Canvas.LEFT:
                pageList.scrollBar.scrollBy( -1 );
                return true;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                pageList.scrollBar.scrollBy( 1 );
                return true;
            case Canvas.FIRE:
                WidgetCanvas.instance.popWidget();
                WidgetCanvas.instance.repaint();
                return true;
        }
        return false;
    }
}
