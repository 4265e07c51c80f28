/*
 * Tracks a window of visibleItems out of totalItems starting at scrollPosition, and draws a thumb
 * sized and placed in proportion. Each position or size change goes through clamp, so the position
 * stays between 0 and totalItems - visibleItems, or at 0 when everything fits.
 */
package com.brilavex.ui;

public final class ScrollBar extends Widget {
    private int scrollPosition;
    private int totalItems;
    private int visibleItems;

    public ScrollBar() {
        // Starting at one of one keeps the divisor in pageCount nonzero before setRange.
        this.visibleItems = 1;
        this.totalItems = 1;
    }

    public final void setRange(int visibleItems, int totalItems) {
        this.visibleItems = visibleItems;
        this.totalItems = totalItems;
        clamp();
    }

    public final void setTotal(int totalItems) {
        this.totalItems = totalItems;
        clamp();
    }
    
    public final int getVisibleItems() {
        return visibleItems;
    }
    
    public final void setPosition(int position) {
        scrollPosition = position;
        clamp();
    }
    
    public final int getScrollPosition() {
        return scrollPosition;
    }

    private void clamp() {
        // The cap comes before the floor so short content ends at 0: 3 items with 5 visible cap at
        // -2, then rise to 0.
        if (scrollPosition > totalItems - visibleItems) {
            scrollPosition = totalItems - visibleItems;
        }
        if (scrollPosition < 0) {
            scrollPosition = 0;
        }
    }

    /**
     * Compares with the unclamped maximum position, which is negative while the content is
     * shorter than the view; position 0 then counts as the end.
     */
    public final boolean isAtEnd() {
        if (scrollPosition >= totalItems - visibleItems) {
            return true;
        }
        return false;
    }
    
    public final void scrollToTop() {
        setPosition(0);
    }
    
    public final void scrollToEnd() {
        // Asking for totalItems lets clamp pick the last full window: 20 items with 5 visible give
        // 15.
        setPosition(totalItems);
    }
    
    public final void scrollBy(int items) {
        setPosition(scrollPosition + items);
    }
    
    public final void pageUp() {
        setPosition(scrollPosition - visibleItems);
    }
    
    public final void pageDown() {
        setPosition(scrollPosition + visibleItems);
    }
    
    public final int pageCount() {
        int pageCount = totalItems / visibleItems;
        if (pageCount * visibleItems < totalItems) {
            pageCount++;
        }
        return pageCount;
    }
    
    public final void scrollToPage(int pageNum) {
        setPosition(pageNum * visibleItems);
    }
    

    public final void paint(WidgetCanvas c) {

        c.graphics.setColor(backgroundColor);
        c.graphics.fillRect(0, 0, width, height);
        
        // The thumb is drawn only when items outnumber the window.
        if (totalItems > 0 && visibleItems < totalItems) {
            int h = height - 2;
            int ty = 0;

            // With height 100 the track is 98; position 15 of 20 items puts the thumb at 73, and 5
            // visible make it 24 tall.
            ty = scrollPosition * h;
            ty /= totalItems;

            int th = visibleItems * h;
            th /= totalItems;
            if (th > h) {
                th = h;
            }

            c.graphics.setColor(color);
            c.graphics.fillRect(1, 1 + ty, width - 2, th);
        }
    }
    
    public final boolean isScrollable() {
        if (visibleItems < totalItems) {
            return true;
        }
        return false;
    }
}
