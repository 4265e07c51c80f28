/*
 * Draws the ball, strike and out counts as rows of icons, reading them from the owner's game data
 * on each paint.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.ui.ImageCache;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CountIndicator extends Widget {
    // Properties
    GameInfoScreen owner;
    
    Image strikeImage;
    Image ballImage;
    Image outImage;
    
    /**
     * Constructor.
     */
    public CountIndicator(GameInfoScreen owner) {
        // load images
        this.strikeImage = ImageCache.instance.loadImage("gameinfo/RedStrike_count.png");
        this.ballImage = ImageCache.instance.loadImage("gameinfo/GreenBall_count.png");
        this.outImage = ImageCache.instance.loadImage("gameinfo/YellowOut_count.png");
        
        this.owner = owner;
    }
    
    public void paint(WidgetCanvas canvas) {
        super.paint(canvas);
        
        drawIcons(canvas, 4, this.ballImage, this.owner.gameData.game.balls, 4);
        drawIcons(canvas, 17, this.strikeImage, this.owner.gameData.game.strikes, 3);
        drawIcons(canvas, 30, this.outImage, this.owner.gameData.game.outs, 3);
    }
    
    private static void drawIcons(WidgetCanvas canvas, int y, Image image, int count, int max) {
        // Clamps the count to max (4 balls, 3 strikes, 3 outs) and places icons 13 px apart
        // starting at x 18, so two balls land at x 18 and 31 on row y 4. A zero or negative count
        // draws nothing.
        count = Math.min(count, max);
        for (int i = count - 1; i >= 0; i--) {
            canvas.graphics.drawImage(image, 18 + i * 13, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
