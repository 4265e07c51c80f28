package com.brilavex.ui;

/**
 * A simple widget that has a background and/or border.
 */
public class BorderedWidget extends Widget {

    //
    // Members
    //

    /** Should the border be shown? */
    public boolean bordered = false;

    /** Should the background fill in with color? */
    public boolean filled = false;

    /** The width of the border */
    public int borderWidth = 1;

    /** Top border size */
    public int paddingTop;

    /** Bottom border size */
    public int paddingBottom;

    /** Left border size */
    public int paddingLeft;

    /** Right border size */
    public int paddingRight;


    //
    // Methods
    //

    public void paint(WidgetCanvas wc) {
        // The fill is painted first, so content and children draw over the background and border.
        paintFill(wc);
        paintContent(wc);
        paintChildren(wc);
    }

    /**
     * Renders the background fill and border
     */
    public final void paintFill(WidgetCanvas wc) {
        if (filled) {
            wc.graphics.setColor(backgroundColor);
            wc.graphics.fillRect(0, 0, width, height);
        }
        if (bordered) {
            wc.graphics.setColor(color);
            int x = paddingLeft,
                y = paddingTop,
                w = width - paddingLeft - paddingRight,
                h = height - paddingTop - paddingBottom;
            // Each pass draws one rectangle one pixel further in on every side. borderWidth 3 on a
            // 20x10 area draws rectangles of 20x10, 18x8 and 16x6, starting at the padding
            // offsets.
            for (int count = 0; count < borderWidth; count++) {
                wc.graphics.drawRect(x, y, w, h);
                x++;
                y++;
                w -= 2;
                h -= 2;
            }
        }
    }

    /**
     * Draws the actual content
     */
    protected void paintContent(WidgetCanvas wc) {

    }
}
