/*
 * Keeps a process-wide string key/value store. The constructor publishes itself through the static
 * instance, seeds built-in defaults, then lets non-empty MIDlet properties override them. As an
 * XML handler it also stores each <P> entry's <V> value under the key named by the <N> before it.
 * Lookups never return null: missing keys read as an empty string, and unparsable numbers read as
 * -1.
 */
package com.brilavex.net;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * The application configuration object. Holds default settings, MIDlet properties and
 * settings parsed from <P> entries (<N> name, <V> value).
 */
public final class AppConfig extends XmlElementHandler {
    public static AppConfig instance;

    /**
     * Element type is String.
     */
    private Hashtable settings;

    String pendingKey;  // used to store <N> contents until <V> is received

    /**
     * Creates the app config object.
     * @param midlet the MIDlet.
     */
    public AppConfig(final MIDlet midlet) {
        AppConfig.instance = this;
        this.settings = new Hashtable();

        this.putRaw("gravity-guide-url", "http://guide.example:9070/gd2k7/Guide");
        this.putRaw("gravity-handset-id", "1");
        this.putRaw("rosterv", "INITIAL_CONFIG");
        this.putRaw("rosterurl", "INITIAL_CONFIG");
        // A null MIDlet keeps only the defaults, and a missing or empty property leaves its
        // default in place because setSetting skips such values.
        if (midlet != null) {
            this.setSetting("gravity-guide-url", midlet.getAppProperty("gravity-guide-url"));
            this.setSetting("gravity-info-url", midlet.getAppProperty("gravity-info-url"));
            this.setSetting("gravity-handset-id", midlet.getAppProperty("gravity-handset-id"));
        }
    }

    /**
     * Null keys are dropped and null values become "", so the table never holds null.
     */
    private void putRaw(final String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            value = "";
        }
        this.settings.put(key, value);
    }

    public final void setSetting(final String key, final String value) {
        if (value != null && !value.equals("")) {
            this.putRaw(key, value);
        }
    }

    public final String getSetting(final String key) {
        if (key == null) {
            return "";
        }
        String result = (String) this.settings.get(key);
        return (result == null) ? "" : result;
    }

    /**
     * An absent key yields "", which Integer.parseInt rejects, so a missing setting and a
     * non-numeric one both return -1, while "12" returns 12.
     */
    public final int getIntSetting(final String key) {
        int result = -1;
        try {
            result = Integer.parseInt(this.getSetting(key));
        } catch (final NumberFormatException ex) {
        }
        return result;
    }

    public final boolean isChildTag(final String tag) {
        return tag.equals("P");
    }

    public final void onValue(final String name, final String value) {
        if (name.equals("N")) {
            this.pendingKey = value;
        } else if (name.equals("V")) {
            // A <V> with no <N> before it leaves pendingKey null, and putRaw drops it. Clearing
            // pendingKey afterwards stops one <N> from naming two values. Unlike setSetting, an
            // empty <V> is stored.
            this.putRaw(this.pendingKey, value);
            this.pendingKey = null;
        }
    }
}
