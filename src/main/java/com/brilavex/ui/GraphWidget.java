/*
 * Keeps a fixed-size ring of long samples and draws them as a line graph scaled between remembered
 * minimum and maximum values. addSample writes into the ring and recomputes the mean of the
 * retained samples. paintContent, which BorderedWidget.paint calls after the background fill,
 * widens the stored limits with the current samples and then draws the guide lines, labels,
 * optional average line and the polyline. reset restarts the limits, and fillSamples overwrites
 * every slot with the current average.
 */
package com.brilavex.ui;

import javax.microedition.lcdui.Graphics;

import com.brilavex.font.BitmapFont;

/**
 * A widget that graphs numeric values.
 */
public final class GraphWidget extends BorderedWidget {

    //
    // Members
    //

    public boolean showAverage;
    public int averageColor = 0x8000;

    // Sample data
    long[] samples;
    /**
     * Equal indices mean the ring is empty; when the end index catches the start index, the start
     * moves forward. With length 3, after three adds start is 1 and end is 0, so two samples are
     * kept.
     */
    int sampleStart, sampleEnd;

    // Working data
    long maxValue, minValue;
    public long average;


    //
    // Methods
    //

    public GraphWidget(int numSamples) {
        backgroundColor = 0;
        color = 0xFF0000;
        filled = true;
        samples = new long[numSamples];
        reset();
    }

    /**
     * Resets the min and max values
     */
    public final void reset() {
        maxValue = 0;
        // Starting min at the largest long lets the first paint take the samples' own minimum,
        // while max starts from zero.
        minValue = Long.MAX_VALUE;
    }

    /**
     * Retains the last n values
     */
    public final void addSample(long value) {
        samples[sampleEnd++] = value;
        if (sampleEnd == samples.length) {
            sampleEnd = 0;
        }
        if (sampleEnd == sampleStart) {
            sampleStart++;
            if (sampleStart == samples.length) {
                sampleStart = 0;
            }
        }

        // Compute the average

        long tot = 0;
        int cnt = 0;
        // Walks from start to end and wraps by setting count to -1, so the loop increment yields
        // index 0.
        for (int count = sampleStart; count != sampleEnd; count++) {
            tot += samples[count];
            cnt += 1;
            if (count == samples.length - 1) {
                count = -1;
            }
        }
        average = tot / cnt;
    }

    /**
     * Draws the graph
     */
    protected final void paintContent(WidgetCanvas wc) {
        long localMin, localMax;
        long min, max;
        int prevX, prevY, x, y, count;

        // Find intermediate min/max
        localMin = Long.MAX_VALUE;
        localMax = 0;
        for (count = sampleStart; count != sampleEnd; count++) {
            localMin = Math.min(localMin, samples[count]);
            localMax = Math.max(localMax, samples[count]);
            if (count == samples.length - 1) {
                count = -1;
            }
        }

        // Widen limits
        min = Math.min(minValue, localMin);
        max = Math.max(maxValue, localMax);
        minValue = min;
        maxValue = max;

        // Draw
        long dif = max - min;
        // When every value is equal, the span is forced to 1 so the scaling divisions below stay
        // defined.
        if (dif == 0) {
            dif = 1;
        }

        wc.graphics.setColor(128, 128, 128);
        wc.graphics.drawLine(0, 0, width, 0);
        wc.graphics.drawLine(0, height, width, height);

        BitmapFont font = WidgetCanvas.instance.fonts[0];
        font.setColor(3);
        font.drawString(wc.graphics, Long.toString(max), width, 0, Graphics.RIGHT | Graphics.TOP);
        font.drawString(wc.graphics, Long.toString(min), width, height, Graphics.RIGHT | Graphics.BOTTOM);

        if (showAverage) {
            wc.graphics.setColor(averageColor);
            // Maps a value linearly so that max lands at the top (0) and min at height; with max
            // 100, min 0, height 50 and average 40, y is 60*50/100 = 30.
            y = (int)((max - average) * height / dif);
            wc.graphics.drawLine(0, y, width, y);
            font.drawString(wc.graphics, Long.toString(average), width, y, Graphics.RIGHT | Graphics.TOP);
        }
        prevX = 0;
        // The first segment starts at the first sample's own point, and x then advances 2 pixels
        // per sample.
        prevY = (int)((max - samples[sampleStart]) * height / dif);
        x = 0;
        wc.graphics.setColor(color);

        //  go through the samples, from first to last
        for (count = sampleStart; count != sampleEnd; count++) {
            min = Math.min(min, samples[count]);
            max = Math.max(max, samples[count]);
            y   = (int)((max - samples[count]) * height / dif);
            wc.graphics.drawLine(prevX, prevY, x, y);
            prevX = x;
            prevY = y;
            x += 2;

            // Wrap
            if (count == samples.length - 1) {
                count = -1;
            }
        }
    }

    /**
     * Fills the samples with the current average value
     */
    public final void fillSamples() {
        for (int count = 0; count < samples.length; count++) {
            samples[count] = average;
        }
    }
}
