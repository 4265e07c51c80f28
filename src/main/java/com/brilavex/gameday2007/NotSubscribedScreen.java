/*
 * Tells the user they are not subscribed, with EXIT and SUBSCRIBE buttons. SUBSCRIBE asks the
 * platform to open the URL from the "urltosub" setting. Both buttons then shut the app down,
 * including when the platform cannot handle the URL, in which case the exception is only printed.
 */
package com.brilavex.gameday2007;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import com.brilavex.net.AppConfig;
import com.brilavex.utils.Logger;

public final class NotSubscribedScreen extends HelpScreen {
    public NotSubscribedScreen() {
        super(true, "notsubscribed.txt", false);
        backLabel = "EXIT";
        doneLabel = "SUBSCRIBE";
        refreshButtons();
    }

    protected final void handleSoftKey(boolean left) {
        if (!left) {
            String url = AppConfig.instance.getSetting("urltosub");

            try {
                Logger.logAtLevel(0, "Making platform request for " + url);
                ((MIDlet)GDApp.loader).platformRequest(url);
            }
            catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        }

        GDApp.shutdown();
    }
}
