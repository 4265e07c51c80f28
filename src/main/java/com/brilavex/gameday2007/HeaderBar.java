/*
 * Draws a 15-pixel dark bar along the bottom edge of the canvas, with a title on the left half and
 * a value on the right half, both in the canvas's third font. setFooter adds a centred footer
 * label in the third child slot on its first call and only updates that label's text on later
 * calls.
 */
package com.brilavex.gameday2007;

import com.brilavex.font.BitmapFont;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

public final class HeaderBar extends BorderedWidget {
    public LabelView             titleLabel, valueLabel;
    private LabelView            footerLabel;

    public HeaderBar() {
        LabelView l;
        int halfWidth;

        backgroundColor = 0x00313431;
        filled = true;

        setBounds(0, WidgetCanvas.instance.height - 15, WidgetCanvas.instance.width, 15);
Logger.logDefault("skw: y=" + y + " cgh=" + WidgetCanvas.instance.getHeight());

        halfWidth = WidgetCanvas.instance.width / 2;

        BitmapFont font = WidgetCanvas.instance.fonts[2];

        titleLabel = new LabelView();
        l = titleLabel;
        l.setBounds(5,
                    2,
                    halfWidth - 5,
                    font.getHeight());
        l.alignment = 20;
        l.font = font;
        l.fontStyle = 3;

        valueLabel = new LabelView();
        l = valueLabel;
        // The value half starts at the midpoint and stops 5 px short of the edge, matching the
        // title's 5 px left margin; e.g. a 240-wide canvas gives the title 5..119 and the value
        // 120..234.
        l.setBounds(halfWidth, 2, halfWidth - 5, font.getHeight());
        l.alignment = 24;
        l.font = font;
        l.fontStyle = 3;

        // Slot 2 stays empty until setFooter fills it.
        children = new Widget[3];
        children[0] = titleLabel;
        children[1] = valueLabel;
    }

    public final void setFooter(String footer) {
        if (footerLabel == null) {
            footerLabel = new LabelView(2, 3);
            footerLabel.setBounds(0, 2, width, height);
            footerLabel.alignment = 17;

            children[2] = footerLabel;
        }

        footerLabel.tag = footer;
    }

    public final void paint(WidgetCanvas c) {
        super.paint(c);
    }
}
