/*
 * Lays out list items as a grid of columnsPerRow cells per row and rowsPerPage visible rows,
 * reusing ListView's renderer widgets for every cell. The scroll bar counts rows rather than
 * items, so updateScrollBar, scrollToSelection and canScroll all divide by columnsPerRow. Keys
 * move the selection one cell for LEFT and RIGHT or one row for UP and DOWN, then the selection is
 * kept in range, scrolled into view and repainted.
 */
package com.brilavex.ui;

import com.brilavex.utils.Logger;
import javax.microedition.lcdui.Canvas;

public final class GridView extends ListView
{
    public int rowsPerPage;
    public int columnsPerRow;

    private boolean cellHeightSet = false;

    public GridView(int w, int h, ListModel model)
    {
        // Scroll mode 3 gives a scroll bar. The super constructor's refresh runs while
        // columnsPerRow is still 0, and the early returns in updateScrollBar and scrollToSelection
        // cover that case, so refresh is run again once the grid size is stored.
        super(3, model);

        rowsPerPage = h;
        columnsPerRow = w;

        refresh();
    }

    public final void paint(WidgetCanvas c)
    {
        if (itemRenderer == null)
        {
            return;
        }

        // The model stays locked for the whole draw; for a VectorListModel this holds off the
        // Vector's own synchronized changes meanwhile.
        synchronized (model)
        {
            int y = 0;
            int index = 0;
            int itemCount = model.count() - 1;
            int startRow = scrollBar.getScrollPosition();

            for (int row=startRow; (row - startRow)<rowsPerPage && index <= itemCount; row++)
            {
                int x = 0;
                Widget render = null;
                // Each row starts at row times columnsPerRow; with 3 columns, row 2 starts at
                // index 6.
                index = row * columnsPerRow;

                for (int col=0; col<columnsPerRow && index<=itemCount; col++)
                {
                    render = itemRenderer;
                    if (index == selectedIndex)
                    {
                        render = focusedRenderer;
                        if (render == null)
                        {
                            render = itemRenderer;
                        }
                    }

                    render.x = x;
                    render.y = y;

                    // Once any renderer has been found with width 0, every later cell gets width
                    // itemWidth / columnsPerRow, for example 120 / 3 = 40, even a focused renderer
                    // that has its own width.
                    if (cellHeightSet || render.width == 0)
                    {
                        cellHeightSet = true;
                        render.width = itemWidth / columnsPerRow;
                    }
                    if (render.height == 0)
                    {
                        render.height = height / rowsPerPage;
                    }
                    // If the lookup fails, the error is logged and the renderer draws with its
                    // previous tag.
                    try
                    {
                        render.tag = model.getItem(index);
                    }
                    catch (Throwable t)
                    {
                        Logger.logDefault(t.toString());
                    }
                    if (index == selectedIndex && render instanceof Highlightable)
                    {
                        ((Highlightable)render).drawSelected(c);
                    }
                    else
                    {
                        render.render(c);
                    }
                    x += render.width;
                    index++;
                }
                // Rows advance by the height of the row's last renderer.
                y += render.height;
            }
        }

        super.paintChildren(c);
    }

    public final boolean handlePress(int keyCode, int gameAction, boolean isRepeat)
    {
        int modelSize = model.count() - 1;

        switch (gameAction)
        {
            case Canvas.UP:
                selectedIndex -= columnsPerRow;
                if (selectedIndex < 0)
                {
                    if (wrapAround)
                    {
                        // Wrapping adds a full grid of rows to reach the same column in the bottom
                        // row, capped at the last item: 10 items in 3 columns make 4 rows, so
                        // index 1 goes to -2 + 12 = 10, then 9.
                        selectedIndex += columnsPerRow * pageCount();
                        if (selectedIndex > modelSize)
                        {
                            selectedIndex = modelSize;
                        }
                    }
                    else
                    {
                        selectedIndex = 0;
                    }
                }

                clampSelection();
                scrollToSelection();
                WidgetCanvas.instance.repaint();

                return true;

            case Canvas.LEFT:
                if (selectedIndex > 0)
                {
                    selectedIndex--;
                }
                else if (wrapAround)
                {
                    selectedIndex = modelSize;
                }
                scrollToSelection();
                WidgetCanvas.instance.repaint();

                return true;

            case Canvas.RIGHT:
                if (selectedIndex < modelSize)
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

            case Canvas.DOWN:
                // The last-row test is taken before the move, so DOWN wraps to the top only from
                // the bottom row; from a shorter row the overflow stops at the last item. With 10
                // items in 3 columns, index 9 goes to 12 - 12 = 0, but index 8 goes to 11 and then
                // 9.
                boolean onLastPage = isOnLastPage();
                selectedIndex += columnsPerRow;
                if (selectedIndex > modelSize)
                {
                    if (wrapAround && onLastPage)
                    {
                        selectedIndex -= columnsPerRow * pageCount();
                    }
                    else
                    {
                        selectedIndex = modelSize;
                    }
                }

                clampSelection();
                scrollToSelection();
                WidgetCanvas.instance.repaint();

                return true;
        }

        return super.handlePress(keyCode, gameAction, isRepeat);
    }

    protected final void updateScrollBar()
    {
        if (columnsPerRow == 0)
        {
            return;
        }

        // Rows are rounded up: 10 items in 3 columns give 3, then 4.
        int pageCount = model.count()/columnsPerRow;
        if (pageCount*columnsPerRow < model.count())
        {
            pageCount++;
        }
        scrollBar.setRange(rowsPerPage, pageCount);
        clampSelection();
        scrollToSelection();
    }

    protected final void clampSelection()
    {
        // Out-of-range indexes move by whole rows, keeping the column; with 10 items and 3
        // columns, 11 becomes 8.
        while (selectedIndex < 0)
        {
            selectedIndex += columnsPerRow;
        }
        if (selectedIndex > 0)
        {
            while (selectedIndex > model.count() - 1)
            {
                selectedIndex -= columnsPerRow;
            }
        }
    }

    protected final void scrollToSelection()
    {
        if (columnsPerRow == 0)
        {
            return;
        }

        int selScr = selectedIndex / columnsPerRow;
        int curScr = scrollBar.getScrollPosition();

        if (selScr < curScr)
        {
            //scroll to selected Index
            scrollBar.setPosition(selScr);
        }
        // A row below the window is scrolled to the bottom line: 3 rows per page at position 0
        // with the selection on row 4 sets position 2.
        if (selScr > (curScr+(rowsPerPage-1)))
        {
            //scroll to selected Index
            scrollBar.setPosition(selScr-(rowsPerPage-1));
        }
    }

    protected final boolean canScroll()
    {
        // Scrolling is possible only when the row count exceeds rowsPerPage.
        if (pageCount() > rowsPerPage)
        {
            return true;
        }
        return false;
    }

    private int pageCount()
    {
        int pageCount = model.count()/columnsPerRow;
        if (pageCount*columnsPerRow < model.count())
        {
            pageCount++;
        }
        return pageCount;
    }

    private boolean isOnLastPage()
    {
        int page = selectedIndex / columnsPerRow;
        if (page == pageCount() - 1)
        {
            return true;
        }
        return false;
    }
}
