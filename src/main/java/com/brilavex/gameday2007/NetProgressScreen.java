/*
 * Shows a full-screen waiting overlay while a network request runs. It holds a centered bordered
 * box with a status label on a top image, a nine-frame animation below it, and a progress bar that
 * is created only on demand. onResume starts a thread that repaints every 100 ms while running,
 * and paint picks the frame from the elapsed time; onHide and onDestroy clear running, which lets
 * the thread end. Every key is swallowed; back-type keys also cancel all network requests and stop
 * audio when the overlay is cancellable, and set cancelled, which GameListScreen reads in
 * onResult.
 */
package com.brilavex.gameday2007;

import javax.microedition.lcdui.Image;

import com.brilavex.net.ProgressBar;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

public final class NetProgressScreen extends BorderedWidget implements Runnable {
    /**
     * Set only by a user cancel, so the owner can tell a cancel apart from a network failure.
     */
    public boolean cancelled;
    public boolean cancellable = true;
    private boolean running;

    Image[] frames;
    LabelView statusLabel;
    int frameIndex;
    ImageView frameView;
    private long startTime;
    
    private ProgressBar progressBar;

    public NetProgressScreen() {
        setFullScreen();
        backgroundColor = 0x000000;
        filled = true;

        // Load images
        frames = new Image[9];
        StringBuffer nameBuffer = new StringBuffer();
        // Frame files are numbered 1 to 9 while the array index runs from 0 to 8.
        for (int i = 0; i < 9; i++) {
            nameBuffer.setLength(0);
            nameBuffer.append("net/MLB_animation");
            nameBuffer.append(i + 1);
            nameBuffer.append("_05.png");
            frames[i] = ImageCache.instance.loadImage(nameBuffer.toString());
        }

        ImageView topImage = new ImageView("net/animation-top.png");
        topImage.setPosition(1, 1);

        frameView = new ImageView(frames[0]);
        frameView.setPosition(1, topImage.y + topImage.height);

        // The box is 1 px wider than the top image and 1 px taller than the two images stacked,
        // and is centered on the canvas.
        int boxWidth = topImage.width + 2 - 1;
        int boxHeight = topImage.height + frameView.height + 2 - 1;

        // Create outer bordered box
        BorderedWidget box;
        box = new BorderedWidget();
        box.setBounds((WidgetCanvas.instance.width - boxWidth) / 2, (WidgetCanvas.instance.height - boxHeight) / 2, boxWidth, boxHeight);
        box.children = new Widget[2];
        box.children[0] = topImage;
        box.children[1] = frameView;
        box.color = 0xFFB320;
        box.borderWidth = 1;
        box.bordered = true;

        statusLabel = new LabelView(3, 0x1000003);
        statusLabel.setBounds(0, 0, topImage.width, topImage.height);
        statusLabel.offsetX = 4;
        statusLabel.alignment = 6;
        topImage.children = new Widget[1];
        topImage.children[0] = statusLabel;
        statusLabel.tag = "Connecting...";

        // Slot 1 stays empty until getProgressBar fills it.
        children = new Widget[2];
        children[0] = box;
    }

    /**
     * Created lazily, the bar is 40 px narrower than the screen, centered, 5 px high, and placed
     * halfway between the box bottom and the screen bottom. On a 240x320 screen with the box
     * ending at 200, it is 200 wide at x 20, y 260.
     */
    public final ProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar();
            int progressWidth = (width - 20) - 20;
            int topHeight = children[0].y + children[0].height;
            int progressHeight = topHeight + (height - topHeight) / 2;
            progressBar.setBounds((width - progressWidth) / 2, progressHeight, progressWidth, 5);
            progressBar.backgroundColor = 0x7B7D7B;
            progressBar.color = 0;
            children[1] = progressBar;
        }        
        
        return progressBar;
    }

    public final void paint(WidgetCanvas canvas) {
        // The first paint only records the start time and keeps frame 0. After that the frame
        // advances every 300 ms and wraps: 2000 ms gives 6, and 2700 ms gives 9 % 9 = 0.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        else {
            // Animate the icon
            long ms = (System.currentTimeMillis() - startTime);

            frameIndex = (int) (ms / 300L) % (frames.length);

            frameView.image = frames[frameIndex];
        }

        super.paint(canvas);
    }

    public final void setStatus(String statusText) {
        statusLabel.tag = statusText;
        WidgetCanvas.instance.repaint();
    }

    public final boolean handlePress(int keyCode, int keyAction, boolean isRepeat) {
        boolean result = super.handlePress(keyCode, keyAction, isRepeat);

        // When the superclass does not handle a key, it is still reported as handled, even when it
        // triggers no cancel.
        if (!result) {
            if (cancellable) {
                if (keyCode == -6 || keyCode == -11 || keyCode == -8) {
                    // Cancel the pending network request
                    cancelled = true;
                    statusLabel.tag = "Cancelling...";
                    WidgetCanvas.instance.repaint();
                    GDApp.netManager.cancelAll();
                    GDApp.audioManager.stop();
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Repainting alone drives the animation, because paint works out the frame from the clock; the
     * loop ends within about 100 ms of running being cleared.
     */
    public final void run() {
        try {
            while (running) {
                Thread.sleep(100L);
                WidgetCanvas.instance.repaint();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            Logger.logDefault("During animation");
            Logger.logDefault(t.toString());
        }
        
        Logger.logDefault("NetProg Animation stopped");
    }

    /**
     * Each resume starts a new thread; running is set before start so the loop is entered.
     */
    public final void onResume() {
        Thread animationThread = new Thread(this, "GD:NetProg Anim");
        running = true;
        animationThread.start();
        Logger.logDefault("NetProg Animation started");
    }

    public final void onDestroy() {
        running = false;
    }

    public final void onHide() {
        running = false;
    }
}
