/*
 * Shows a full-screen error image with a HeaderBar along the bottom whose title defaults to "MAIN
 * MENU". onPress pops the top widget on FIRE or on key codes -6, -11 or -8, and reports every
 * press as handled; onRelease always returns false.
 */
package com.brilavex.gameday2007;

import com.brilavex.ui.ImageView;
import com.brilavex.ui.PointerListener;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

import javax.microedition.lcdui.Canvas;

public final class NetworkErrorScreen extends ImageView implements PointerListener {

    public NetworkErrorScreen() {
        this("net/network-error.png");
    }

    public NetworkErrorScreen(String imageName) {
        this(imageName, "MAIN MENU");
    }

    public NetworkErrorScreen(String imageName, String title) {
        super(imageName);

        setFullScreen();
        alignment = 3;
        backgroundColor = 0;
        filled = true;

        children = new Widget[1];
        HeaderBar b;
        b = new HeaderBar();

        b.titleLabel.tag = title;

        children[0] = b;
    }

    public final boolean onPress(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE ||
            keyCode == -6 ||
            keyCode == -11 ||
            keyCode == -8) {
            WidgetCanvas.instance.popWidget();
            WidgetCanvas.instance.repaint();
            return true;
        }
        else {
            // Any other key is consumed without effect.
            return true;
        }
    }

    public final boolean onRelease() {
        return false;
    }

}
