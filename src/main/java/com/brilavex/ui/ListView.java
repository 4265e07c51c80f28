/*
 * Draws a vertical list from a ListModel by moving one renderer widget down the view and setting
 * its tag to each item, with focusedRenderer used for the selected index when set. selectedIndex
 * and an optional ScrollBar child track which items show; refresh and setSelectedIndex clamp the
 * selection and then scroll it into view. GridView overrides these steps to give the same refresh
 * and layout flow a grid geometry.
 */
package com.brilavex.ui;

import javax.microedition.lcdui.Canvas;

public class ListView extends Widget
{

    /**
     * One widget draws every item: paint overwrites its x, y and tag per item and sets width or
     * height only while they are 0.
     */
    public Widget itemRenderer;

    public Widget focusedRenderer;

    protected ListModel model;
    /**
     * clampSelection keeps this within 0 to count - 1, which leaves -1 for an empty model.
     */
    protected int selectedIndex;
    public boolean wrapAround = true;

    /**
     * Mode 1 always reserves space for the bar and shows it, mode 2 reserves space but shows it
     * only when scrollable, mode 0 never shows it, and other values such as 3 show it only when
     * scrollable.
     */
    private int scrollMode;
    protected int itemWidth;


    public int scrollMargin;

    public ScrollBar scrollBar;
    public boolean arrowKeysEnabled = true;
    public boolean pagedNavigation = false;


    public SelectionListener selectionListener;

    /**
     * -1 means no fixed item height: no scroll range is set, canScroll is false and paint splits
     * the height among all items.
     */
    private int itemHeight = -1;



    public ListView()
    {
        this(3, new VectorListModel());
    }

    public ListView(int scrollMode, ListModel model)
    {
        this(scrollMode, model, -1);
    }


    public ListView(int scrollMode, ListModel model, int itemHeight)
    {
        this.model = model;
        this.itemHeight = itemHeight;
        this.scrollMode = scrollMode;

        // A bar is also created, hidden, for mode 0 with a fixed item height, since it still holds
        // the visible window.
        if (scrollMode != 0 || itemHeight != -1)
        {
            scrollBar = new ScrollBar();
            children = new Widget[] {scrollBar};
            scrollBar.backgroundColor = 0x7B7D7B;
            scrollBar.color = 0x0;
            scrollBar.visible = (scrollMode != 0);
        }

        // With the default margin of -1 the items take width - 6, and the 7-pixel bar sits over
        // their last pixel column.
        scrollMargin = -1;

        // Subclass overrides run here, before subclass constructors set their own fields.
        refresh();
    }


    public final void refresh()
    {
        clampSelection();
        scrollToSelection();
        updateScrollBar();
    }


    public final void setModel(ListModel model)
    {
        if (model != null)
        {
            this.model = model;
            refresh();
        }
    }


    protected void updateScrollBar()
    {
        if (itemHeight != -1 && scrollBar != null)
        {
            // Visible lines are whole items only: height 100 with itemHeight 30 gives 3.
            int drawableLines = height/itemHeight;
            scrollBar.setRange(drawableLines, model.count());
            clampSelection();
            scrollToSelection();
        }
    }


    protected void clampSelection()
    {
        if (selectedIndex < 0)
        {
            selectedIndex = 0;
        }
        if (selectedIndex > model.count() - 1)
        {
            selectedIndex = model.count() - 1;
        }
    }


    protected void scrollToSelection()
    {
        if (scrollBar != null)
        {
            int firstIndex = scrollBar.getScrollPosition();
            int visibleItems = scrollBar.getVisibleItems();
            int lastIndex = firstIndex + visibleItems - 1;

            if (selectedIndex < firstIndex)
            {
                scrollBar.setPosition(selectedIndex);
            }
            else if (selectedIndex > lastIndex)
            {
                // A selection below the window becomes its bottom line: first 0, 5 visible and
                // selection 7 set position 3.
                scrollBar.setPosition(selectedIndex - (visibleItems - 1));
            }
        }
    }


    protected boolean canScroll()
    {
        // Scrolling needs a fixed item height, a bar and more items than fit.
        if (itemHeight == -1 ||
            scrollBar == null ||
            !scrollBar.isScrollable())
        {
            return false;
        }

        return true;
    }


    public final void setSelectedIndex(int index)
    {
        selectedIndex = index;
        clampSelection();
        if (scrollBar != null)
        {
            // Moving the window to start at the selection puts it on the top line where possible,
            // and the bar clamps the rest: with 20 items and 5 visible, index 18 gives position
            // 15.
            scrollBar.setPosition(selectedIndex);
        }
        scrollToSelection();
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final int getItemCount()
    {
        return model.count();
    }

    /**
     * returns model object at selected index
     */
    public final Object getSelectedItem()
    {
        // Needs a non-empty model, since selectedIndex is -1 otherwise.
        return model.getItem(selectedIndex);
    }


    public final void layout()
    {
        // The range is refreshed first so canScroll below sees the current size and count.
        updateScrollBar();

        if (scrollMode != 2 &&
            scrollMode != 1 &&
            !canScroll())
        {
            itemWidth = width;
            if (scrollBar != null)
            {
                scrollBar.visible = false;
            }
        } else {
            itemWidth = width - scrollMargin - 7;
            scrollBar.setBounds(itemWidth + scrollMargin, 0, 7, height);
            if (scrollMode == 0 || (scrollMode == 2 && !canScroll()))
            {
                scrollBar.visible = false;
            }
            else
            {
                scrollBar.visible = true;
            }

        }
    }


    public void paint(WidgetCanvas c)
    {
        int y = 0;
        int index = 0;
        int startIndex = 0;
        int modelSize = model.count();
        int endIndex = modelSize;
        // Without scrolling, every item is drawn from index 0.
        if (scrollBar != null && canScroll())
        {
            startIndex = scrollBar.getScrollPosition();
            endIndex = Math.min(modelSize, startIndex + scrollBar.getVisibleItems());
        }

        for (index = startIndex; index < endIndex; index++)
        {
            Widget render = null;

            if (index == selectedIndex && focusedRenderer != null)
            {
                render = focusedRenderer;
            }
            else
            {
                render = itemRenderer;
            }

            render.x = 0;
            render.y = y;

            // A size set once stays, so later changes to itemWidth or itemHeight do not reach a
            // renderer already sized.
            if (render.width == 0)
            {
                render.width = itemWidth;
            }

            if (render.height == 0)
            {
                if (itemHeight != -1)
                {
                    render.height = itemHeight;
                }
                else
                {
                    // Height 100 and 4 items give 25 each.
                    render.height = height / model.count();
                }
            }

            render.tag = model.getItem(index);

            if (index == selectedIndex && render instanceof Highlightable)
            {
                ((Highlightable)render).drawSelected(c);
            }
            else
            {
                render.render(c);
            }
            y += render.height;
        }

        super.paint(c);
    }


    public boolean handlePress(int keyCode, int gameAction, boolean isRepeat)
    {
        switch (gameAction)
        {
            // With arrow keys enabled, LEFT falls through to the UP handling and RIGHT to DOWN.
            case Canvas.LEFT:
                if (!arrowKeysEnabled)
                {
                    return false;
                }
            case Canvas.UP:
                if (pagedNavigation)
                {
                    // Paged navigation needs a scroll bar. It jumps just above the visible window,
                    // or just below it for DOWN, kept within the list at either end.
                    selectedIndex = scrollBar.getScrollPosition() - 1;
                    clampSelection();
                }
                else if (selectedIndex > 0)
                {
                    selectedIndex--;
                }
                else if (wrapAround)
                {
                    selectedIndex = model.count() - 1;
                }
                scrollToSelection();
                WidgetCanvas.instance.repaint();
                return true;

            case Canvas.RIGHT:
                if (!arrowKeysEnabled)
                {
                    return false;
                }
            case Canvas.DOWN:
                if (pagedNavigation)
                {
                    selectedIndex = scrollBar.getScrollPosition() + scrollBar.getVisibleItems();
                    clampSelection();
                }
                else if (selectedIndex < model.count() - 1)
                {
                    selectedIndex++;
                }
                else if (wrapAround)
                {
                    selectedIndex = 0;
                }
                scrollToSelection();
                WidgetCanvas.instance.repaint();
                return true;

            // FIRE is consumed only when a listener is set, which receives this view and the
            // index; otherwise it falls to the Widget handler.
            case Canvas.FIRE:
                if (selectionListener != null)
                {
                    selectionListener.onItemSelected(this, selectedIndex);
                    return true;
                }
        }
        return super.handlePress(keyCode, gameAction, isRepeat);
    }
}
