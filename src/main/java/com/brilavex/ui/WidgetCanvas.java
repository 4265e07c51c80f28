package com.brilavex.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.brilavex.font.BitmapFont;
import com.brilavex.gameday2007.DebugScreen;
import com.brilavex.gameday2007.ErrorScreen;
import com.brilavex.gameday2007.GDApp;
import com.brilavex.utils.Logger;
import com.brilavex.utils.Profiler;
import com.brilavex.utils.StringUtil;
import com.brilavex.utils.WaitSignal;

/**
 * The root canvas of the engine.
 */
public final class WidgetCanvas extends Canvas implements Runnable {

    //
    // Members
    //

    public static WidgetCanvas instance;

    /** The back buffer. Only used when necessary */

    private Image backBuffer;

    /** The graphics context to use */

    public Graphics graphics;

    /**
     *  The current widget being rendered
     */
    public Widget currentWidget;

    /**
     * The root widget is at index 0
     */

    public Vector widgets = new Vector();

    /**
     * Which widget is the topmost opaque one? Everything down the list from here
     * is rendered too.
     */

    int topOpaqueIndex = 0;

    /**
     * The widget origin stack
     */

     Vector originStack = new Vector();

    /**
     * The width and height of the LCD display.
     */
    public int width, height;

    /** Forced canvas width, or 0 when the real width is used */
    private int fixedWidth;

    /**
     * A stringbuffer used to log data to the debug console
     */

    private StringBuffer logBuffer = new StringBuffer();

    /** Set to true to ignore any key events that are sent too quickly or false to not ignore dupes. */
    protected boolean ignoreDuplicates = false;

    /** Maximum time between key events before registering as a new keystroke */
    protected long duplicateInterval = 800;

    /** Last registered key event */
    protected int lastKey = -999999;

    /** Time of the last registered key event */
    protected long lastKeyTime = 0;

    /**
     * The fonts that can be used in the applet
     */

    public BitmapFont[] fonts;

    /**
     * A widget that displays debugging information
     */
    public DebugScreen logWidget;

    /**
     * A widget that displays some useful stats
     */
    private MemoryMonitor memWidget;

    /** Thread that handles the key events */
    private Thread eventThread;

    /** Signal who lets the key event thread know when it's time to stop */
    private WaitSignal looper = new WaitSignal();

    /** Key event queue head */
    private int queueHead;

    /** Key event queue tail */
    private int queueTail;

    /** Queue that holds whether the key was released or not */
    private boolean[] queuedRelease = new boolean[10];

    /** Queue that holds the key code of the particular key event */
    private int[] queuedKeyCodes = new int[10];

    /** Queue that holds the video game key code (GameAction) of the particular key event */
    private int[] queuedGameActions = new int[10];

    /**
     * Four parallel arrays share one slot index per queued key event. queueHead is the next write
     * slot, queueTail the next read slot, and equal indices mean the queue is empty.
     */
    private boolean[] queuedRepeats = new boolean[10];

    /** A flag that tells paint() to skip itself once */
    private boolean skipNextPaint = false;

    /** Out of memory error handler */
    public static ErrorScreen oomHandler;

    //
    // Methods
    //

    public WidgetCanvas() throws Exception {
        super();
        // Full-screen mode is set before the size is read, because it can change the canvas
        // dimensions.
        setFullScreenMode(true);
        width = super.getWidth();
        height = super.getHeight();
        Logger.logDefault("Screen is " + width + "x" + height);

        // A positive value forces this logical width for layout. paint then centers that strip in
        // the real screen and blacks out the sides.
        fixedWidth = StringUtil.parseInt(GDApp.loader.getAppProperty("gravity-fake-w"));
        if (fixedWidth > 0) {
            width = fixedWidth;
        }

        // Load the fonts
        fonts = new BitmapFont[4];
        Profiler.push("fontLoad");
        fonts[0] = new BitmapFont("normal");
        fonts[1] = new BitmapFont("bold");
        fonts[2] = new BitmapFont("font9");
        fonts[3] = new BitmapFont("font12");
        Profiler.pop("fontLoad");

        // instance is assigned before the standard widgets are built, because their setBounds and
        // layout may reach WidgetCanvas.instance.
        instance = this;

        //
        // Set up the standard widgets
        //

        Profiler.push("logWidget");
        logWidget = new DebugScreen();
        // The log widget is inset 10 px and covers roughly the top half of the screen. On a
        // 176x208 screen its bounds are 10,10,156,84.
        logWidget.setBounds(10, 10, width - 20, height/2 - 20);
        logWidget.visible = false;
        Profiler.pop("logWidget");

        Profiler.push("memWidget");
        memWidget = new MemoryMonitor();
        memWidget.visible = false;
        Profiler.pop("memWidget");

        oomHandler = new ErrorScreen();

        //
        // Create a backbuffer if necessary
        //

        if (!isDoubleBuffered()) {
            Logger.logAtLevel(0,"Canvas is not natively double buffered. Creating a backing buffer");
            long mem = Runtime.getRuntime().freeMemory();
            // The back buffer uses the real screen size, not the forced width.
            backBuffer = Image.createImage(super.getWidth(), super.getHeight());
            // Subtracting free memory after the allocation from free memory before it gives the
            // size of the buffer.
            mem -= Runtime.getRuntime().freeMemory();
            Logger.logAtLevel(0,"Used "+mem+" bytes for backbuff");
        }

        //
        // Start the event handler
        //

        eventThread = new Thread(this, "GD:Key Handling");
        // The key thread starts last, after fonts, the standard widgets and instance exist.
        eventThread.start();
    }

    /**
     * Gets the maximum amount of time between key events before we can consider the event a duplicate keystroke.
     *
     * @return Maximum time between key events in ms
     */
    public final long getDuplicateInterval() {
        return duplicateInterval;
    }

    /**
     * Sets the maximum amount of time to allow between key events to be considered duplicates. Can be used to cure
     * any low-level keystroke registration issues while enabled.
     *
     * @param interval The maximum amount of time to allow between key events in ms
     */
    public final void setDuplicateInterval(long interval) {
        duplicateInterval = interval;
        Logger.logAtLevel(100,"Duplicate interval set to: "+(int)interval);
    }

    /**
     * Allow duplicate key events
     */
    public final void enableDuplicates() {
        ignoreDuplicates = false;
        Logger.logAtLevel(100,"Duplicate keypresses ENABLED");
    }

    /**
     * Do not allow duplicate key events
     */
    public final void disableDuplicates() {
        // Filtering with a zero interval could never match a key, so it is not turned on.
        if (duplicateInterval == 0) {
            return;
        }
        ignoreDuplicates = true;
        Logger.logAtLevel(1,"Duplicate keypresses DISABLED");
    }

    /**
     * Paints the graphical entrails of the engine
     */
    protected final void paint(Graphics g) {
        if (skipNextPaint) {
            skipNextPaint = false;
            return;
        }

        //
        // Setup the graphics for the current buffer
        //

        if (backBuffer == null) {
            graphics = g;
        } else {
            // Without native double buffering, all widgets render into backBuffer, which is
            // blitted to the screen at the end of paint.
            graphics = backBuffer.getGraphics();
        }

        //
        // Centers the canvas in the LCD display if necessary
        //

        if (fixedWidth != 0) {
            // Only g is translated. With a back buffer, widgets draw untranslated into it and this
            // offset applies to the blit. A 240-wide screen with a 176 forced width gives an
            // offset of 32.
            g.translate((super.getWidth() - fixedWidth) / 2, 0);
        }

        //
        // All this happens when things can go wrong, so let's not crash on error
        //

        int index = 0;
        try {

            //
            // Render all the widgets from the top opaque down
            //

            for (index = topOpaqueIndex; index < widgets.size(); index++) {
                currentWidget = (Widget)widgets.elementAt(index);
                currentWidget.render(this);
            }

            //
            // Draw our global widgets
            //

            if (GDApp.logEnabled) {
                if (logWidget != null) {
                    logWidget.render(this);
                }
            }
            if (GDApp.logEnabled) {
                if (memWidget != null) {
                    memWidget.render(this);
                }
            }

        } catch (Throwable e) {
            Logger.logAtLevel(0,"Ex widgix="+index);
            Logger.logAtLevel(0,e.toString());
            e.printStackTrace();
            if (e instanceof OutOfMemoryError) {
                oomHandler.show();
            }
        }

        //
        // Centers the canvas in the LCD display if necessary
        //

        if (fixedWidth != 0) {
            // The translation is reset to 0,0 before the blit and the side bars are drawn.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }

        //
        // Blit the back buffer to the screen if necessary
        //

        if (backBuffer != null) {
            g.drawImage(backBuffer, fixedWidth == 0 ? 0 : (super.getWidth() - fixedWidth) / 2, 0, Graphics.TOP | Graphics.LEFT);
        }

        //
        // Blank out the unused sections of the screen
        //

        if (fixedWidth != 0) {
            g.setColor(0);
            int centerOffset = (super.getWidth() - fixedWidth) / 2;
            // Left bar spans 0 to centerOffset and right bar starts at centerOffset + fixedWidth.
            // For 240 and 176 these are 0-32 and 208-240.
            g.fillRect(0, 0, centerOffset, getHeight());
            g.fillRect(centerOffset + fixedWidth, 0, centerOffset, getHeight());
        }
    }

    /**
     * Checks whether the key event repeats the last key within the duplicate interval while
     * duplicates are being ignored, and records the key and its time.
     *
     * @param k Key code of the current key event
     * @return true: Ignore this keypress
     *         false: Process this keypress
     */
    private boolean isDuplicateKey(int k) {
        // Make sure this is a duplicate key event
        if (ignoreDuplicates && (k == lastKey))
        {
            // Only the same key repeated within the interval while filtering is on counts as a
            // duplicate.
            lastKey = k;
            long curTime = System.currentTimeMillis();
            // Make sure it's within the maximum serial interval
            boolean result = ((curTime - lastKeyTime) < duplicateInterval);

            Logger.logAtLevel(100,"key: "+k+
                      ", interval: "+(curTime - lastKeyTime)+
                      ", max: "+duplicateInterval+
                      ", curTime: "+curTime);

            // Log that we're gonna ignore this one
            if (result) {
                Logger.logAtLevel(100,"Key DISABLED!!");
            }
            // The time is updated even for dropped keys, so a key repeating faster than the
            // interval keeps being dropped.
            lastKeyTime = curTime;
            return result;
        }
        lastKey = k;
        lastKeyTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Key codes -8 and -6 never produce repeat events.
     */
    private static boolean isRepeatableKey(int keyCode) {
        switch(keyCode) {
            case -8:
            case -6:
                return false;
            default:
                return true;
        }
    }

    protected final void keyPressed(int keyCode) {
        if (isDuplicateKey(keyCode)) {
            return;
        }
        // Key events are queued here and handled on the key thread, not in the platform callback.
        enqueueKey(false, keyCode, getGameAction(keyCode), false);
    }

    protected final void keyRepeated(int keyCode) {
        if (!isRepeatableKey(keyCode)) {
            return;
        }
        if (isDuplicateKey(keyCode)) {
            return;
        }
        enqueueKey(false, keyCode, getGameAction(keyCode), true);
    }

    protected final void keyReleased(int keyCode) {
        // Releases bypass the duplicate filter, so a release is queued even when its press was
        // dropped.
        enqueueKey(true, keyCode, getGameAction(keyCode), false);
    }

    protected final void sizeChanged(int w, int h) {
        if (fixedWidth != 0) {
            // With a forced width, the reported width is replaced, so only height changes can
            // trigger a resize.
            w = fixedWidth;
        }

        // Don't bother resizing if the size is the same as before

        if (w == width && h == height) {
            Logger.logDefault("Ignored size change because I was already that big");
            return;
        }
        width = w;
        height = h;
        if (!isDoubleBuffered()) {
            // The back buffer is recreated at the new real screen size.
            backBuffer = Image.createImage(super.getWidth(), super.getHeight());
        }
        Logger.logDefault("Screen size changed. Now " + width + "x" + height);
    }

    public final void pushWidget(Widget widget) {
        if (widget == null) {
            return;
        }
        // The widget stays invisible during onEnter and onResume, so a paint in the meantime skips
        // it.
        widget.visible = false;
        widgets.addElement(widget);

        // Set the root opaque index to this widget if it's opaque

        if (widget.opaque) {
            // A transparent push leaves topOpaqueIndex where it was.
            topOpaqueIndex = widgets.size() - 1;
        }

        // Notify the widget that we're hiding it, so it doesn't mess with new widgets

        if (widgets.size() > 1) {
            // The previous top gets onHide before the new widget's onEnter.
            Widget prev = (Widget)widgets.elementAt(widgets.size() - 2);
            prev.onHide();
        }

        widget.onEnter();
        widget.onResume();
        widget.visible = true;
    }

    public final void popWidget() {
        if (widgets.size() <= 0) {
            return;
        }

        // Order: remove the widget, recompute the opaque index, send onHide then onDestroy to the
        // removed widget, then send onResume to the new top.
        Widget cur = (Widget)widgets.elementAt(widgets.size() - 1);

        // Eliminate the current widget

        widgets.removeElementAt(widgets.size() - 1);

        // Update the opaque index

        updateTopOpaque();

        // Notify that we're hiding this guy

        cur.onHide();

        // Notify that we're dumping this guy

        cur.onDestroy();

        // Resume the new widget

        cur = getTopWidget();
        if (cur != null) {
            cur.onResume();
        }

        if (widgets.size() == 0) {
            Logger.logAtLevel(0,"Widget stack hit 0!!!");
        }
    }

    public final void popToWidget(Widget popTo) {
        Widget w;

        // Trace up the stack until we find the widget

        for (int pos = widgets.size() - 1;pos >= 0;pos--) {
            w = (Widget)widgets.elementAt(pos);
            if (popTo == w) {
                updateTopOpaque();

                // Notify the top guy that we were resumed

                w = getTopWidget();
                if (w != null) {
                    w.onResume();
                }

                // We're done

                return;
            }

            // Eliminate this widget from the stack

            widgets.removeElementAt(pos);

            // Notify the widget of all of this drama

        w.onHide();
            w.onDestroy();
        }

        if (widgets.size() == 0) {
            Logger.logAtLevel(0,"Popped To Empty! Widget stack hit 0!!!");
        }
    }

    public final void replaceWidget(Widget w) {
        if (w == null) {
            return;
        }
        // Does nothing on an empty stack; otherwise the new widget takes the top slot.
        if (widgets.size() == 0) {
            return;
        }
        w.visible = false;

        // Remove the current widget

        Widget cur = getTopWidget();
        widgets.removeElementAt(widgets.size() - 1);

        // Updated potential opaqueness

        cur.onHide();
        // The old widget is destroyed before the new one receives onEnter.
        cur.onDestroy();

        // Add the new widget

        widgets.addElement(w);

        // The index is recomputed from the whole stack. If no widget is opaque, topOpaqueIndex
        // keeps its previous value.
        updateTopOpaque();

        // Call init

        w.onEnter();

        w.onResume();
        w.visible = true;
    }

    public final Widget getTopWidget() {
        if (widgets.size() == 0) {
            return null;
        }
        return ((Widget)widgets.elementAt(widgets.size() - 1));
    }

    /**
     * Applies to currentWidget, the widget whose origin is on top of the origin stack. The clip is
     * undone by popOrigin or restoreClip.
     */
    public final void setClip(int x, int y, int w, int h) {
        // The previous clip is restored first, so the saved clip is the widget's outer clip.
        // Repeated setClip calls therefore replace each other rather than nest.
        restoreClip();

        currentWidget.savedClipX = graphics.getClipX();
        currentWidget.savedClipY = graphics.getClipY();
        currentWidget.savedClipWidth = graphics.getClipWidth();
        currentWidget.savedClipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, w, h);
        currentWidget.clipSaved = true;
    }

    public final void restoreClip() {
        if (currentWidget.clipSaved) {
            graphics.setClip(currentWidget.savedClipX, currentWidget.savedClipY,
                             currentWidget.savedClipWidth, currentWidget.savedClipHeight);
        }
        currentWidget.clipSaved = false;
    }

    public final void pushOrigin(Widget w) {
        // Translations accumulate, so each child is positioned relative to its parent's origin.
        graphics.translate(w.x, w.y);
        originStack.addElement(w);
        currentWidget = w;
    }

    public final void popOrigin(Widget w) {
        // On an empty stack nothing is undone, including the translation.
        if (originStack.size() == 0) {
            return;
        }
        // The clip is restored before translating back, because the saved clip coordinates are
        // relative to this widget's translation.
        restoreClip();
        graphics.translate(-w.x, -w.y);
        originStack.removeElementAt(originStack.size() - 1);
        // The parent becomes current again, so its own clip is the one its pop restores.
        if (originStack.size() > 0) {
            currentWidget = (Widget)originStack.lastElement();
        }
    }

    public final void requestRepaint() {
        skipNextPaint = false;
        instance.repaint();
    }

    private void updateTopOpaque() {
        Widget w;

        for (int pos = widgets.size() - 1;pos >= 0;pos--) {
            w = (Widget)widgets.elementAt(pos);
            if (w.opaque) {
                topOpaqueIndex = pos;
                return;
            }
        }
    }

    private void enqueueKey(boolean release, int keyCode, int gameAction, boolean isRepeat)
    {
        synchronized (this)
        {
            // One slot always stays empty so that a full queue can be told apart from an empty
            // one. The 10 slots hold 9 events, and a key arriving when the queue is full is
            // dropped.
            if (	(queueHead == queueTail - 1)    ||  // Full queue
                (	(queueTail == 0) &&             // Queue empty pointer at start
                (	queueHead == queuedRelease.length - 1)) /* and Queue head is at the end */)
            {
                return;
            }

            queuedRelease[queueHead] = release;
            queuedKeyCodes[queueHead] = keyCode;
            queuedGameActions[queueHead] = gameAction;
            queuedRepeats[queueHead] = isRepeat;
            queueHead++;
            if (queueHead == queuedRelease.length)
            {
                queueHead = 0;
            }

            // Wakes the key thread waiting in run().
            notify();
        }
    }

    public final void run()
    {
        boolean    release, isRepeat;
        int        keyCode, gameAction;

        // The loop ends once stopKeyHandling opens looper. A thread that is waiting only sees the
        // signal after the next key event or an interrupt.
        while(!looper.isSignaled())
        {
            // Get the keypress from the queue
            synchronized (this)
            {
                if (queueHead == queueTail)
                {
                    try
                    {
                        // An interrupt restarts the loop, which re-checks the stop signal before
                        // reading the queue.
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        continue;
                    }
                }

                // The event is copied out under the lock, and dispatch runs outside it so
                // enqueueKey is never blocked by widget handlers.
                release = queuedRelease[queueTail];
                keyCode = queuedKeyCodes[queueTail];
                gameAction = queuedGameActions[queueTail];
                isRepeat = queuedRepeats[queueTail];
                queueTail++;
                if (queueTail == queuedRelease.length)
                {
                    queueTail = 0;
                }
            }

            try
            {
                boolean result = false;
                //
                // Give the widgets a chance to deal with the key event
                //
                if (GDApp.logEnabled) {
                    if (logWidget != null) {
                        if (release) {
                            result = logWidget.handleRelease(keyCode, gameAction);
                        } else {
                            result = logWidget.handlePress(keyCode, gameAction, isRepeat);
                        }
                    }
                    if (memWidget != null && !result) {
                        if (release) {
                            result = memWidget.handleRelease(keyCode, gameAction);
                        } else {
                            result = memWidget.handlePress(keyCode, gameAction, isRepeat);
                        }
                    }
                }
                if (!result) {
                    Widget w;
                    // The stack is walked top down, stopping at topOpaqueIndex, so widgets under
                    // the top opaque one receive no keys.
                    for (int pos = widgets.size() - 1; pos >= topOpaqueIndex; pos--)
                    {
                        w = (Widget)widgets.elementAt(pos);
                        if (release) {
                            result = w.handleRelease(keyCode, gameAction);
                        } else {
                            result = w.handlePress(keyCode, gameAction, isRepeat);
                        }
                        if (result) {
                            break;
                        }
                    }
                }

                //
                // Output a logging message if necessary
                //

                if (!result && GDApp.logEnabled && !release && !isRepeat) {

                    // Get the key code name

                    String kbKeyName = "UNK";
                    switch(keyCode) {
                        case KEY_NUM0:
                            kbKeyName = "NUM0";
                            break;
                        case KEY_NUM1:
                            kbKeyName = "NUM1";
                            break;
                        case KEY_NUM2:
                            kbKeyName = "NUM2";
                            break;
                        case KEY_NUM3:
                            kbKeyName = "NUM3";
                            break;
                        case KEY_NUM4:
                            kbKeyName = "NUM4";
                            break;
                        case KEY_NUM5:
                            kbKeyName = "NUM5";
                            break;
                        case KEY_NUM6:
                            kbKeyName = "NUM6";
                            break;
                        case KEY_NUM7:
                            kbKeyName = "NUM7";
                            break;
                        case KEY_NUM8:
                            kbKeyName = "NUM8";
                            break;
                        case KEY_NUM9:
                            kbKeyName = "NUM9";
                            break;
                        case KEY_STAR:
                            kbKeyName = "STAR";
                            break;
                        case KEY_POUND:
                            kbKeyName = "POUND";
                            break;
                    }

                    // Get the game action name

                    String gameKeyName = "";
                    switch(gameAction) {
                        case UP:
                            gameKeyName = "UP";
                            break;
                        case DOWN:
                            gameKeyName = "DOWN";
                            break;
                        case LEFT:
                            gameKeyName = "LEFT";
                            break;
                        case RIGHT:
                            gameKeyName = "RIGHT";
                            break;
                        case FIRE:
                            gameKeyName = "FIRE";
                            break;
                        case GAME_A:
                            gameKeyName = "GAME_A";
                            break;
                        case GAME_B:
                            gameKeyName = "GAME_B";
                            break;
                        case GAME_C:
                            gameKeyName = "GAME_C";
                            break;
                        case GAME_D:
                            gameKeyName = "GAME_D";
                            break;
                    }

                    // Log the key event

                    logBuffer.setLength(0);
                    logBuffer.append("kc=");
                    logBuffer.append(keyCode);
                    logBuffer.append(" gc=");
                    logBuffer.append(gameAction);
                    logBuffer.append(" ");
                    logBuffer.append(kbKeyName);
                    logBuffer.append(" ");
                    logBuffer.append(gameKeyName);

                    Logger.logDefault(logBuffer.toString());

                }
            }
            catch (Throwable e)
            {
                Logger.logAtLevel(0,"During key dispatch");
                Logger.logAtLevel(0,e.toString());
                e.printStackTrace();
                if (e instanceof OutOfMemoryError) {
                    oomHandler.show();
                }
            }
        }
    }

    public final void stopKeyHandling()
    {
        looper.open();
    }

    public final void dumpWidgetStack() {
        Widget widget;
        StringBuffer buf = new StringBuffer();

        Logger.logDefault("Widget stack, " + widgets.size() + " widgets");
        for (int count = 0; count < widgets.size(); count++) {
            widget = (Widget)widgets.elementAt(count);
            buf.setLength(0);
            buf.append(count);
            buf.append(":");
            buf.append(widget.getClass().getName());
            buf.append(", ");
            buf.append((widget.opaque) ? "opaque" : "transparent");
            // HO marks the entry at topOpaqueIndex.
            if (count == topOpaqueIndex) {
                buf.append(" <-- HO");
            }
            Logger.logDefault(buf.toString());
        }
    }

    public final int getWidth() {
        // The forced width replaces the real width for every caller, including
        // Widget.setFullScreen.
        if (fixedWidth != 0) {
            return fixedWidth;
        } else {
            return super.getWidth();
        }
    }

}
