/*
 * Routes a stream of XML start tags, text and end tags through a tree of handlers, each owning one
 * element. The first start tag a handler sees becomes its own tag. Later tags go to an active
 * child handler, to a new child from createChild or createHandler, or become a value tag whose
 * text goes to onValue when it closes. tryEndElement returns true only when a handler's own
 * element closes, after which its parent calls onChildEnd and drops it. A new child is cleared
 * before it takes its first tag.
 */
package com.brilavex.net;

import com.brilavex.xml.AttributeLookup;
import com.brilavex.xml.XmlException;

public class XmlElementHandler {
    /**
     * Handler for the nested element currently open; while set, tags and text go to it.
     */
    protected XmlElementHandler child;
    protected String tag;
    /**
     * Name of the open value tag; while set, nested start tags are ignored and text collects in
     * tagText.
     */
    protected String openTag;
    /**
     * Collects text that arrives while neither a value tag nor a child is open.
     */
    protected StringBuffer text;
    protected StringBuffer tagText;
    /**
     * Tag names treated as plain wrappers: they neither get a handler nor become value tags.
     */
    protected String[] childTags;

    public void clear() {
        this.resetHandler();
    }

    /**
     * Buffers are emptied rather than dropped, so their storage is reused.
     */
    public void resetHandler() {
        this.child = null;
        this.tag = null;
        this.openTag = null;
        if (this.text != null) {
            this.text.setLength(0);
        }

        if (this.tagText != null) {
            this.tagText.setLength(0);
        }

    }

    public void onElementStart(AttributeLookup attributes) {
    }

    public void onChildEnd(XmlElementHandler finished) throws XmlException {
    }

    public void onValue(String key, String value) {
    }

    public void onElementEnd() throws XmlException {
    }

    public boolean isChildTag(String name) {
        if (this.childTags == null) {
            return false;
        } else {
            for (int i = 0; i < this.childTags.length; ++i) {
                if (this.childTags[i] != null && this.childTags[i].equals(name)) {
                    return true;
                }
            }

            return false;
        }
    }

    public void onTagStart(String name, AttributeLookup attributes) throws XmlException {
        this.openTag = name;
        if (this.tagText != null) {
            this.tagText.setLength(0);
        }

    }

    public final void endText(String name) throws XmlException {
        // A value tag closed with no text gives an empty string.
        this.onValue(name, this.tagText == null ? "" : this.tagText.toString());
        this.openTag = null;
    }

    // Routes a start tag to this element, an active child handler, a new child handler, or a value tag.
    public final void startTag(String name, AttributeLookup attributes) throws XmlException {
        // A fresh or reset handler adopts the first tag as its element, e.g. a new GameInfo
        // receives the "GAME" tag that created it.
        if (this.tag == null) {
            this.tag = name;
            this.onElementStart(attributes);
            return;
        } else if (this.openTag != null) {
            return;
        }

        if (this.child != null) {
            this.child.startTag(name, attributes);
        } else {
            // The subclass's createChild is tried before the shared factory.
            this.child = this.createChild(name);
            if (this.child == null) {
                if ((this.child = createHandler(name)) != null) {
                    this.child.clear();
                    this.child.startTag(name, attributes);
                } else if (!this.isChildTag(name)) {
                    this.onTagStart(name, attributes);
                }
            } else {
                this.child.clear();
                this.child.startTag(name, attributes);
            }
        }

    }

    public final void endElement(String name) throws XmlException {
        this.tryEndElement(name);
    }

    public final boolean tryEndElement(String name) throws XmlException {
        // Close order: an open value tag first, then the active child, then this element; any
        // other end tag is ignored.
        if (this.openTag != null) {
            if (this.openTag.equals(name)) {
                this.endText(name);
                // Closing a value tag returns false since this element is still open.
                return false;
            } else {
                return false;
            }
        } else if (this.child != null) {
            if (!this.child.tryEndElement(name)) {
                return false;
            } else {
                // The parent sees the finished child before dropping the reference to it.
                this.onChildEnd(this.child);
                this.child = null;
                return false;
            }
        } else if (this.tag.equals(name)) {
            this.onElementEnd();
            this.tag = null;
            // True tells the parent this element is complete; tag returns to null so the handler
            // can take a new element.
            return true;
        } else {
            return false;
        }
    }

    public final void appendText(char[] chars, int start, int length) throws XmlException {
        // Text always reaches the deepest open handler.
        if (this.child != null) {
            this.child.appendText(chars, start, length);
        } else if (this.openTag != null) {
            if (this.tagText == null) {
                this.tagText = new StringBuffer();
            }

            this.tagText.append(chars, start, length);
        } else {
            if (this.text == null) {
                this.text = new StringBuffer();
            }

            this.text.append(chars, start, length);
        }
    }

    public XmlElementHandler createChild(String name) {
        return null;
    }

    public static XmlElementHandler createHandler(String name) {
        // Names other than GAME, SHOW and CONFIG give null, and the caller then treats the tag as
        // a value or wrapper tag.
        if (name == null) {
            return null;
        } else if (name.equals("GAME")) {
            return new GameInfo();
        } else if (name.equals("SHOW")) {
            return new ScheduleEntry();
        } else {
            if (name.equals("CONFIG")) {
                AppConfig config;
                (config = AppConfig.instance).tag = null;
                return config;
            } else {
                return null;
            }
        }
    }
}
