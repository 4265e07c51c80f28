package com.brilavex.net;

import com.brilavex.utils.StringUtil;
import com.brilavex.xml.AttributeLookup;

/**
 * A single pitch event occurring inside a pitch chart.
 * <p/>
 * XML format uses two <x> and <y> children element inside which a float pitch coordinate is specified,
 * which is downcast to int here by cutting off the fraction.
 */
public final class ChartEvent extends XmlElementHandler {
    // coordinates are represented natively as int
    public int chartX;          // <x>
    public int chartY;          // <y>
    public String eventType;    // <type>
    public String description;  // <des>

    /**
     * Resets information. To be called at start of event node.
     */
    private void reset() {
        this.chartX = 0;
        this.chartY = 0;
        this.eventType = null;
        this.description = null;
    }

    /**
     * Copies values, so the two events stay independent afterwards.
     */
    public final void copyFrom(final ChartEvent copyFrom) {
        this.chartX = copyFrom.chartX;
        this.chartY = copyFrom.chartY;
        this.eventType = copyFrom.eventType;
        this.description = copyFrom.description;
    }

    //------------------------------------------------------------------------
    // XML HELPERS
    //------------------------------------------------------------------------

    private void setCoordinate(final boolean x, final String value) {
        // An empty value gives 0. Otherwise the fraction is cut off as text, so "123.75" gives 123
        // and "-4.5" gives -4, rounding toward zero.
        if (StringUtil.isEmpty(value)) {
            if (x) {
                this.chartX = 0;
            } else {
                this.chartY = 0;
            }
        } else {
            final int dot = value.indexOf(".");
            final String intPart = (dot == -1) ? value : value.substring(0, dot);
            final int v = StringUtil.parseInt(intPart);
            if (x) {
                this.chartX = v;
            } else {
                this.chartY = v;
            }
        }
    }

    public final void onElementStart(final AttributeLookup atts) {
        // Reset first, because GameDetails reuses event objects and this keeps the last pitch's
        // type or coordinates from carrying into a new <p>.
        this.reset();
        super.onElementStart(atts);
    }

    public final void onValue(final String name, String value) {
        if (name.equals("x")) {
            this.setCoordinate(true, value);
        } else if (name.equals("y")) {
            this.setCoordinate(false, value);
        } else if (name.equals("type")) {
            this.eventType = value;
        } else if (name.equals("des")) {
            this.description = value;
        }
    }
}
