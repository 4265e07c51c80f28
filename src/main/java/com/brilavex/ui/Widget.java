package com.brilavex.ui;

import com.brilavex.utils.Logger;

/**
 * The root class for all widgets.
 */
public class Widget {

    //
    // Members
    //

    /** The widget's location. */
    public int x, y, width, height;

    /** The widget's children, which are in the list from back to front */
    public Widget[] children;

    /**
     * Should the widget cover the parent to gain some optimization?
     * If the widget is transparent, it will be rendered.
     */
    public boolean opaque = false;

    /** An object that you can attach to the widget. */
    public Object tag;

    /** Where we forward key events to */
    public PointerListener listener;

    /** Is the widget visible? */

    public boolean visible = true;

    /** Widget border/foreground color*/
    public int color;

    /** Widget background color*/
    public int backgroundColor;


    /** Has this widget had its init step run? */
    public boolean initialized;

    //
    // Clip stuff
    //

    int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    /**
     * Set by WidgetCanvas.setClip and cleared by restoreClip. The saved clip fields hold
     * meaningful values only while this is true.
     */
    boolean clipSaved;


    //
    // Methods
    //

    /**
     * Sets the widget to full screen, acquiring the desired width and height from the system.
     * Use when the widget makes up all of the screen.
     */
    public final void setFullScreen() {
        // Being opaque makes the canvas skip rendering, and skip sending keys to, every widget
        // below this one on the stack.
        opaque       = true;
        x            = 0;
        y            = 0;
        width        = WidgetCanvas.instance.getWidth();
        // The width comes from WidgetCanvas.getWidth, which returns the forced width when one is
        // configured. The height always comes from the real display.
        height       = WidgetCanvas.instance.getHeight();
        layout();
    }

    /**
     * Most widgets shouldn't be concerned about where they are put. => Don't need args for setSize
     * Only widgets that want to override the defaults should override this
     */
    public void layout() {
    }

    /**
     * Sets the widget's bounds explicitly.
     */
    public final void setBounds(int x, int y, int width, int height) {
        this.x        = x;
        this.y        = y;
        this.width    = width;
        this.height    = height;
        // layout runs only after all four fields are assigned, so overrides see the complete new
        // bounds.
        layout();
    }

    /**
     * Called when the widget has entered the top of the stack and is NOT obscured by
     * other widgets. May be called more than once in the widget's lifetime,
     * so don't do initialization here.
     */
    public void onEnter() {
    }

    /**
     * Called when the top of the widget stack has been updated to something else. The widget is still viable.
     */
    public void onHide() {
    }

    /**
     * Called when the widget becomes visible again, usually when the widget on top is popped off
     */
    public void onResume() {
    }

    /**
     * Called when you're getting the boot
     */
    public void onDestroy() {
    }

    /**
     * Propagates key events to this widget and all children.
     * Return true to swallow the event and prevent further propagation
     */
    public boolean handlePress(int keyCode, int gameAction, boolean isRepeat) {
        if (children != null) {
            // Children are tried last index first, so the frontmost child gets the first chance to
            // swallow the key.
            for (int count = children.length - 1; count >= 0; count--) {
                if (children[count] != null) {
                    if (children[count].handlePress(keyCode, gameAction, isRepeat)) {
                        return true;
                    }
                }
            }
        }
        // Children are tried before this widget. An attached listener takes precedence over the
        // widget's own PointerListener implementation.
        if (listener != null) {
            return listener.onPress(keyCode, gameAction);
        } else if (this instanceof PointerListener) {
            return (((PointerListener)this).onPress(keyCode, gameAction));
        }
        return false;
    }

    /**
     * Propagates key events to this widget and all children.
     * Return true to swallow the event and prevent further propagation
     */
    public boolean handleRelease(int keyCode, int gameAction) {
        if (children != null) {
            for (int count = children.length - 1; count >= 0; count--) {
                if (children[count] != null) {
                    if (children[count].handleRelease(keyCode, gameAction)) {
                        return true;
                    }
                }
            }
        }
        if (listener != null) {
            return listener.onRelease();
        } else if (this instanceof PointerListener) {
            return (((PointerListener)this).onRelease());
        }
        return false;
    }

    /**
     * Paints the widget and any of its children.
     */
    public void render(WidgetCanvas wc) {
        //  If this widget isn't visible, don't render it (that includes its children)
        if (!visible) {
            return;
        }

        //  If the widget hasn't had it's init step run, go ahead and do so
        if (!initialized) {
            // init runs on the first visible render, not at construction, so a widget that never
            // becomes visible is never initialized. If init throws, the exception leaves render
            // and init is retried on the next frame.
            init();
        }

        wc.pushOrigin(this);
        // Paint errors are logged and swallowed. This lets popOrigin always run and keep the
        // translation balanced, and the remaining siblings still draw.
        try {
            paint(wc);
        } catch (Throwable t) {
            t.printStackTrace();
            Logger.logDefault(getClass().getName());
            Logger.logDefault(t.toString());
        }
        wc.popOrigin(this);

        //  Mark the widget as initialized
        initialized = true;
    }

    /**
     * If you'd like a function to get called before paint() is called the first time,
     * override this function.
     */
    protected void init() {
    }

    /**
     * Draws the widget.
     */
    public void paint(WidgetCanvas wc) {
        paintChildren(wc);
    }

    /**
     * Override to have your children painted
     */
    public void paintChildren(WidgetCanvas wc) {
        //  Draw all the subwidgets using the origin of the current widget
        if (children == null) {
            return;
        }

        //  go through the children, from first to last
        for (int count = 0; count < children.length; count++) {
            if (children[count] != null) {
                children[count].render(wc);
            }
        }
    }

}
