/*
 * Holds one schedule show parsed from an XML element, keeping its start and end times, title and
 * description as strings. onElementStart clears them, onValue fills them from upper-case keys, and
 * onElementEnd rewrites both times into 12-hour text. The start time also sets startMinutes, its
 * minutes past midnight.
 */
package com.brilavex.net;

import com.brilavex.xml.AttributeLookup;
import com.brilavex.xml.XmlException;

public final class ScheduleEntry extends XmlElementHandler {
    public String startTime;
    public String endTime;
    public String title;
    public String description;
    /**
     * Minutes past midnight of the start time, e.g. "13:05" gives 785; left unchanged when the
     * hour cannot be parsed.
     */
    long startMinutes;

    public final void copyFrom(ScheduleEntry other) {
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.title = other.title;
        this.description = other.description;
        this.startMinutes = other.startMinutes;
    }

    // Converts a 24-hour "H:MM" time to 12-hour form with an AM/PM suffix.
    private String formatTime(String time, boolean isStart) {
        int colon;
        // A missing time (no tag in the element) stays null.
        if (time == null || (colon = time.indexOf(58)) == -1) {
            return time;
        } else {
            String part = time.substring(0, colon);
            // -1 marks a failed parse, so an hour text of "-1" is treated the same way.
            int hour = -1;

            try {
                hour = Integer.parseInt(part);
            } catch (Exception e) {
            }

            if (hour == -1) {
                return time;
            } else {
                if (isStart) {
                    this.startMinutes = hour * 60;
                }

                boolean pm;
                // Hour 12 stays 12 and is PM, 13 to 23 drop by 12, and 0 becomes 12 AM, e.g.
                // "0:30" gives "12:30AM".
                if (hour >= 12) {
                    pm = true;
                    if (hour > 12) {
                        hour -= 12;
                    }
                } else {
                    pm = false;
                    if (hour == 0) {
                        hour = 12;
                    }
                }

                part = time.substring(colon + 1);
                // A bad minute part counts as 0 for startMinutes, but its original text is still
                // copied into the result.
                int minutes = 0;

                try {
                    minutes = Integer.parseInt(part);
                } catch (Exception e) {
                }

                if (isStart) {
                    this.startMinutes += minutes;
                }

                StringBuffer buffer;
                (buffer = new StringBuffer()).append(hour);
                buffer.append(":");
                // The minute text is appended as received, so "13:5" gives "1:5PM".
                buffer.append(part);
                buffer.append(pm ? "PM" : "AM");
                return buffer.toString();
            }
        }
    }

    public final void onElementStart(AttributeLookup attributes) {
        super.onElementStart(attributes);
        this.startTime = null;
        this.endTime = null;
        this.title = null;
        this.description = null;
    }

    public final void onValue(String key, String value) {
        if (key.equals("START_TIME")) {
            this.startTime = value;
        } else if (key.equals("END_TIME")) {
            this.endTime = value;
        } else if (key.equals("TITLE")) {
            this.title = value;
        } else if (key.equals("DESCRIPTION")) {
            this.description = value;
        }

    }

    public final void onElementEnd() throws XmlException {
        // Only the start time updates startMinutes; the end time is formatted alone.
        this.startTime = this.formatTime(this.startTime, true);
        this.endTime = this.formatTime(this.endTime, false);
    }
}
