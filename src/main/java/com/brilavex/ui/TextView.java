/*
 * Shows text wrapped by a TextWrapper, scrolled by lines through a ScrollBar whose window is the
 * number of font lines fitting the height. setText rewraps through layout and, with autoScroll,
 * stays at the end if it was there before; append always jumps to the end. UP and DOWN, or LEFT
 * and RIGHT, scroll one line or, in pageMode, one page, and each pair can be switched off.
 */
package com.brilavex.ui;

import com.brilavex.font.BitmapFont;
import com.brilavex.utils.Logger;
import com.brilavex.utils.TextWrapper;
import javax.microedition.lcdui.Canvas;

public final class TextView extends BorderedWidget 
{
    private int mode;

    TextWrapper text;
    private BitmapFont font;

    public int fontStyle = 0;
    public boolean autoScroll;
    public boolean primaryKeysEnabled = true;
    public boolean secondaryKeysEnabled = true;
    public boolean pageMode = false;

    private int textWidth;

    public ScrollBar scrollBar;
    public int scrollMargin;



    public TextView(int mode) {
        this.mode = mode;
        text = new TextWrapper();

        // The bar is always created since paint reads the visible window from it, but it is added
        // as a child only when mode is nonzero.
        scrollBar = new ScrollBar();
        if (mode != 0) {
            children = new Widget[] {scrollBar};
            scrollBar.backgroundColor = 0x7B7D7B;
            scrollBar.color = 0x0;
        }

        scrollMargin = -1;

        font = WidgetCanvas.instance.fonts[0];
        text.setFont(font);
    }


    public final void applyFont(BitmapFont font) {

        this.font = font;
        int drawableLines = height / font.getHeight();

        // The font is recoloured to fontStyle when it is applied.
        font.setColor(fontStyle);

        text.setFont(font);

        // if there are more lines than can be shown... scroll...
        Logger.logDefault("init drawableLines=" + drawableLines);
        scrollBar.setRange(drawableLines, text.getLineCount());
    }

    /**
     * More than two lines over the window counts as scrollable without rewrapping; otherwise the
     * text is rewrapped at the full width and the line count decides.
     */
    private boolean updateScrollable() {

        if (text.getLineCount() > scrollBar.getVisibleItems() + 2) {
            return true;
        }

        text.setWidth(width);
        scrollBar.setTotal(text.getLineCount());
        if (!scrollBar.isScrollable()) {
            return false;
        }

        return true;
    }

    public final void layout() {

        // Modes 1 and 2 always reserve bar space, while other modes reserve it only when the text
        // scrolls; mode 2 shows the bar only when the text scrolls.
        if (mode != 2 &&
            mode != 1 &&
            !updateScrollable())
        {
            textWidth = width;
            if (scrollBar != null)
            {
                scrollBar.visible = false;
            }
        } else {

            // With width 120 and the default margin -1, the text gets 114 pixels.
            textWidth = width - scrollMargin - 7;
            scrollBar.setBounds(textWidth + scrollMargin, 0, 7, height);

            if (mode != 2 ||
                updateScrollable())
            {
                scrollBar.visible = true;
            } else {
                scrollBar.visible = false;
            }
        }

        // Rewrapping at the final width comes last, after any full-width wrap from
        // updateScrollable, so the range counts lines as drawn: height 100 with a 12-pixel font
        // gives 8.
        text.setWidth(textWidth);
        int drawableLines = height / font.getHeight();
        scrollBar.setRange(drawableLines, text.getLineCount());
    }

    public final void paintContent(WidgetCanvas c) {

        text.paint(c.graphics, 0, 0,
                   scrollBar.getScrollPosition(),
                   scrollBar.getVisibleItems(),
                   false);
    }

    public final void append(String line) {
        setText(text.getText() + "\n" + line);
        scrollBar.scrollToEnd();
        WidgetCanvas.instance.repaint();
    }

    public final void setText(String text) {

        // The end test is taken before the new text changes the line count.
        boolean atEnd = scrollBar.isAtEnd();

        this.text.setText(text);
        layout();

        if (autoScroll && atEnd) {
            scrollBar.scrollToEnd();
        }
    }

    public final boolean handlePress(int keyCode, int gameAction, boolean isRepeat) {

        // The base widget handler gets each key first; scrolling applies only to keys it leaves.
        boolean consumed = super.handlePress(keyCode, gameAction, isRepeat);

        if (!consumed) {
            if (primaryKeysEnabled) {
                switch (gameAction) {
                    case Canvas.UP:
                        scrollUp();
                        consumed = true;
                        break;
                    case Canvas.DOWN:
                        scrollDown();
                        consumed = true;
                        break;
                }
            }

            if (secondaryKeysEnabled && !consumed) {
                switch (gameAction) {
                    case Canvas.LEFT:
                        scrollUp();
                        consumed = true;
                        break;
                    case Canvas.RIGHT:
                        scrollDown();
                        consumed = true;
                        break;
                }
            }
        }

        return consumed;
    }

    private void scrollUp() {
        if (pageMode) {
            scrollBar.pageUp();
        } else {
            scrollBar.scrollBy(-1);
        }
        WidgetCanvas.instance.repaint();
    }

    private void scrollDown() {
        if (pageMode) {
            scrollBar.pageDown();
        } else {
            scrollBar.scrollBy(1);
        }
        WidgetCanvas.instance.repaint();
    }

}
