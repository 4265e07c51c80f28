/*
 * Draws the bottom status bar image a given distance above the canvas bottom, with one label whose
 * text setStatus replaces.
 */
package com.brilavex.gameday2007;

import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class BottomBar extends ImageView
{
    public BottomBar( int bottom )
    {
        super( "gameinfo/BottomBar.png" );

        // y is canvas height minus bottom minus image height, so the bar's lower edge sits exactly
        // bottom pixels above the canvas edge.
        setPosition( 0, WidgetCanvas.instance.height - bottom - image.getHeight() );

        children = new Widget[1];

        LabelView label;

        label = new LabelView();
        label.font = WidgetCanvas.instance.fonts[2];
        label.fontStyle = 3;
        label.setBounds( 106, 8, width, label.font.getHeight() );
        children[0] = label;
    }

    public void setStatus( String text )
    {
        children[0].tag = text;
    }
}
