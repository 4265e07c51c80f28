/*
 * Shows a help-style text file with only an EXIT button: the left soft key on the first page shuts
 * the app down, and the right soft key on the last page does nothing.
 */
package com.brilavex.gameday2007;

public final class TextScreen extends HelpScreen {
    public TextScreen(String filename) {
        super(true, filename, false);
        backLabel = "EXIT";
        doneLabel = "";
        refreshButtons();
    }

    protected final void handleSoftKey(boolean left) {
        if (left) {
            GDApp.shutdown();
        }
    }
}
