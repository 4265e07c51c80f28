package com.brilavex.gameday2007;

import javax.microedition.lcdui.Graphics;

import com.brilavex.font.BitmapFont;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.WidgetCanvas;

/**
 * Full-screen out-of-memory notice. Any key returns to the main menu.
 */
public final class ErrorScreen extends BorderedWidget
{
    public ErrorScreen()
    {
        setFullScreen();
        backgroundColor = 0x000000;
        filled = true;
    }

    protected void paintContent( WidgetCanvas canvas )
    {
        int x = width / 2;
        int y = height / 3;

        int hiliteColor = 0x1000003;

        BitmapFont font = WidgetCanvas.instance.fonts[2];
        font.setColor( hiliteColor );
        font.drawString( canvas.graphics, "Error", x, y, Graphics.TOP | Graphics.HCENTER );
        y += font.getHeight();

        font.drawString( canvas.graphics, "Out of Memory", x, y, Graphics.TOP | Graphics.HCENTER );
        y += font.getHeight();

        // Adds a blank line between the message and the prompt.
        y += font.getHeight();

        font.setColor( 0x000003 );
        font.drawString( canvas.graphics, "Press Any Key", x, y, Graphics.TOP | Graphics.HCENTER );
        y += font.getHeight();
        font.drawString( canvas.graphics, "For Main Menu", x, y, Graphics.TOP | Graphics.HCENTER );
    }

    /**
     * Every key is consumed, whatever isRepeat is.
     */
    public boolean handlePress( int keyCode, int action, boolean isRepeat )
    {
        WidgetCanvas.instance.popToWidget( GDApp.mainMenu );
        WidgetCanvas.instance.repaint();
        return true;
    }

    /**
     * Pops down to the main menu before System.gc() so the dropped screens can be reclaimed
     * before this one is pushed.
     */
    public void show()
    {
        WidgetCanvas.instance.popToWidget( GDApp.mainMenu );

        System.gc();

        WidgetCanvas.instance.pushWidget( this );
        WidgetCanvas.instance.repaint();
    }
}
