package com.brilavex.net;

import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

/**
 * A progress bar widget.
 */
public final class ProgressBar extends Widget {
    /**
     * Our current progress value.
     */
    public int value;

    /**
     * Our maximum progress value.
     */
    public int max;

    /**
     * Creates the progress bar.
     */
    public ProgressBar() {
        // max must stay non-zero, because paint divides by it.
        this.max = 100;
    }

    public final void paint(final WidgetCanvas cv) {
        cv.graphics.setColor(this.backgroundColor);
        cv.graphics.fillRect(0, 0, this.width, this.height);
        cv.graphics.setColor(this.color);
        // Values above max are clamped. For example, value 50, max 100 and width 80 give w = 40,
        // and the inner bar is inset 1 px on each side, so it draws 38 px.
        final int v = Math.min(this.max, this.value);
        final int w = v * this.width / this.max;
        cv.graphics.fillRect(1, 1, w - 2, this.height - 2);
    }
}
