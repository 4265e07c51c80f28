package com.brilavex.gameday2007;

import com.brilavex.net.ScheduleEntry;
import com.brilavex.ui.Highlightable;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

/**
 * Shows one schedule entry: start and end times in a 62 px left column and the wrapped title in
 * the rest. The box is 2 px taller than its image.
 */
public final class RadioChannelBox extends ImageView implements Highlightable {
    LabelView           startTimeLabel, endTimeLabel, titleLabel;

    public RadioChannelBox() {
        super("bbchannel/RadioGreenBox.png");

        int innerWidth;

        setPosition(0, 0);

        setBounds(this.x, this.y, this.width, this.height + 2);

        alignment = 6;
        filled = true;
        backgroundColor = 0;

        children = new Widget[3];

        innerWidth = 62;
        startTimeLabel = new LabelView(3, 3);
        startTimeLabel.setBoundsWithFontHeight(3, 3, innerWidth);

        children[0] = startTimeLabel;

        endTimeLabel = new LabelView(3, 3);
        endTimeLabel.setBoundsWithFontHeight(3, 0 + startTimeLabel.y + startTimeLabel.height, innerWidth);

        children[1] = endTimeLabel;

        titleLabel = new LabelView(3, 0x01000003);
        titleLabel.setBounds(innerWidth, 0, width - innerWidth, height);
        titleLabel.alignment = 6;
        titleLabel.wrapText = true;

        children[2] = titleLabel;
    }

    /**
     * Selected rows draw exactly like unselected ones.
     */
    public final void drawSelected(WidgetCanvas c) {
        render(c);
    }

    public final void paint(WidgetCanvas c) {
        ScheduleEntry e;

        // A tag that is not a ScheduleEntry leaves the labels with whatever text they last had.
        // startTimeLabel shows the start time followed by a dash, and endTimeLabel shows the end
        // time.
        if (tag instanceof ScheduleEntry) {
            e = (ScheduleEntry)tag;
            // Only set the data when we paint
            startTimeLabel.tag = e.startTime + " -";
            endTimeLabel.tag = e.endTime;
            titleLabel.tag = e.title;
        }

        super.paint(c);
    }

}
