package com.brilavex.gd2k7.gameinfo;

import com.brilavex.font.BitmapFont;
import com.brilavex.net.ChartEvent;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plots the at-bat's pitches as numbered balls. Green marks a ball, red a strike, blue anything
 * else.
 */
public final class PitchMap extends Widget {
    // Properties
    GameInfoScreen owner;
    
    Image ballRed;
    Image ballGreen;
    Image ballBlue;
    
    BitmapFont labelFont;
    int labelColor;
    
    int centerX;
    int centerY;
    int pitchWidth;
    int pitchHeight;
    
    int refWidth;
    int refHeight;
    
    /**
     * Constructor.
     */
    public PitchMap(GameInfoScreen owner) {
        this.ballRed = ImageCache.instance.loadImage("gameinfo/PitchBallRed.png");
        this.ballGreen = ImageCache.instance.loadImage("gameinfo/PitchBallGreen.png");
        this.ballBlue = ImageCache.instance.loadImage("gameinfo/PitchBallBlue.png");
        // Chart coordinates are taken as lying on a 220 x 220 grid and are scaled to the plot
        // area.
        this.refWidth = 220;
        this.refHeight = 220;
        
        this.owner = owner;
        
        this.labelFont = WidgetCanvas.instance.fonts[2];
        this.labelColor = 3;
        
        this.setBounds(121, 0, 118, 96);
        // The plot is inset by half a ball image on each side, so a ball centered on an edge stays
        // inside the widget.
        this.centerX = ballRed.getWidth() / 2;
        this.pitchWidth = this.width - this.centerX * 2;
        this.centerY = ballRed.getHeight() / 2;
        this.pitchHeight = this.height - this.centerY * 2;
        
        // center the pitchWidth if it is less than the actual width
        int totalWdiff = this.pitchWidth - this.pitchHeight;
        this.centerX += totalWdiff / 2;
        this.pitchWidth = this.pitchHeight;
    }
    
    public void paint(WidgetCanvas canvas) {
        super.paint(canvas);
        ChartEvent event;
        this.labelFont.setColor(this.labelColor);
        for (int eventIndex = 0; eventIndex < this.owner.gameData.game.getPitchCount(); eventIndex++) {
            event = this.owner.gameData.game.getPitch(eventIndex);
            
            // get the icon for the event type
            Image eventImage = this.ballBlue;
            if ("B".equals(event.eventType)) {
                // ball
                eventImage = this.ballGreen;
            } else if ("S".equals(event.eventType)) {
                // strike
                eventImage = this.ballRed;
            }
            
            // compute X,Y relative to pitch height
            // this will make sure aspect ratio is preserved
            // also rebase the coordinates based on some reference dimensions
            int cx = event.chartX * this.pitchWidth / this.refWidth;
            int cy = event.chartY * this.pitchHeight / this.refHeight;
            
            // make sure the values are always inside the rendering area
            cx = Math.min(Math.max( cx, 0 ), this.pitchWidth);
            cy = Math.min(Math.max( cy, 0 ), this.pitchHeight);
            
            // translate central coordinates
            cx += this.centerX;
            cy += this.centerY;
            canvas.graphics.drawImage(eventImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            
            // 1-based index
            String eventText = Integer.toString(eventIndex + 1);
            // The label is centered on the ball and numbers pitches in order from 1.
            this.labelFont.drawString(canvas.graphics, eventText, cx, cy, 3);
        }
    }
}
