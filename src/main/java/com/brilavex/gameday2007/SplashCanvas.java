/*
 * Draws a splash image, centered at the top, on a black full-screen canvas, and starts the given
 * startup task on a new thread during the first paint. The task is cleared before its thread
 * starts, so later repaints never launch it again, and it runs only once the splash is being
 * drawn.
 */
package com.brilavex.gameday2007;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    Image splashImage;

    int screenWidth;
    int screenHeight;

    private Runnable startupTask;

    public SplashCanvas(Runnable task) throws IOException {
        setFullScreenMode(true);
        startupTask = task;
        splashImage = Image.createImage("/images/splash.png");
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Width and height are read again on each paint, so the fill and centering follow any size
     * change after full-screen mode is applied.
     */
    public final void paint(Graphics g) {
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Draw splash image at the top:
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight + 50);
        g.drawImage(splashImage, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);

        if (startupTask != null) {
            Thread startThread = new Thread(startupTask, "GD:Splash Canvas");
            startupTask = null;
            startThread.start();
        }
    }
}
