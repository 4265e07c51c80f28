/*
 * Builds a dialog from a top image, a bottom image, a selection image with an "Ok" label and a
 * title label, centred on the canvas, and pops itself on any key its children do not handle.
 */
package com.brilavex.gameday2007;

import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

/**
 * Dialog box showing a text message with an Ok button; any key that
 * is not otherwise handled closes it.
 */
public final class GameInfoDialog extends ImageView
{
	public GameInfoDialog( String title )
	{
		super("gameinfo/GameBoxTop.png");
		opaque = true;

		ImageView bottom = new ImageView("gameinfo/GameBoxBottom.png");
		bottom.setPosition( 0, image.getHeight() );
		ImageView select = new ImageView("gameinfo/GameBoxSelect.png");
		// The selection image and the "Ok" label sit where the bottom image begins, at the top
		// image's height.
		select.setPosition( 1, image.getHeight() );
        LabelView button;
		button = new LabelView( 3, 3 );
		button.offsetX = 6;
		button.textWidth = 1;
		button.offsetY = 2;
		button.textHeight = 1;
		button.setBoundsWithFontHeight( select.x, select.y, select.width );
		button.tag = "Ok";
		int height = bottom.y + bottom.height;

		// Centred horizontally at y 82; the height runs from the top image's top to the bottom
		// image's end.
		setBounds( (WidgetCanvas.instance.width - image.getWidth() ) / 2, 82, image.getWidth(), height );
		children = new Widget[ 4 ];
		children[ 0 ] = bottom;
		children[ 1 ] = select;
		children[ 2 ] = button;

        LabelView view;
        view = new LabelView( 3, 3 );
        view.offsetX = 8;
        view.textWidth = 1;
        view.offsetY = 6;
        view.textHeight = 1;
        view.setBounds( 0, 0, width, image.getHeight() );
        view.tag = title;
        children[ 3 ] = view;

	}

    public boolean handlePress( int keyCode, int action, boolean isRepeat )
    {
    	boolean handled = super.handlePress( keyCode, action, isRepeat );
		if ( !handled )
		{
			WidgetCanvas.instance.popWidget();
			WidgetCanvas.instance.repaint();
		}
    	// Returns true for every press, so no key ever reaches the widgets beneath the dialog.
    	return true;
    }
}
