/*
 * Shows a charge notice as a help page that the user must accept or reject, and stores the
 * accepted MIDlet-Version in the "adviceofcharge" record store. isVersionChanged compares the
 * stored version with the running one, so callers can decide whether the notice is needed.
 * Accepting saves the version, pops this screen and starts the image download. Rejecting shuts the
 * app down.
 */
package com.brilavex.gameday2007;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.brilavex.ui.WidgetCanvas;

public final class AdviceOfChargeScreen extends HelpScreen {
    /**
     * Reads record 1 and returns true whenever it differs from the running version. If the store
     * does not exist (it is opened without create) or any other exception occurs, the catch falls
     * through and the method also returns true.
     */
    public static boolean isVersionChanged() {
        String version = ((MIDlet) GDApp.loader).getAppProperty("MIDlet-Version");

        try {
            RecordStore rs = RecordStore.openRecordStore("adviceofcharge", false);
            String saved = new String(rs.getRecord(1));
            boolean result = !saved.equals(version);
            rs.closeRecordStore();
            return result;
        } catch (Exception e) {
        }

        return true;
    }

    private static void saveVersion() {
        String version = ((MIDlet)GDApp.loader).getAppProperty("MIDlet-Version");

        RecordStore rs = null;

        try {
            try {
                // Removing the old store first means the new store holds only this version, and
                // its first added record gets ID 1, which isVersionChanged reads. A failed delete,
                // such as on first run when no store exists, is ignored.
                RecordStore.deleteRecordStore("adviceofcharge");
            }
            catch (Throwable e) {
            }

            rs = RecordStore.openRecordStore("adviceofcharge", true);
            byte[] b = version.getBytes();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        }
        catch (Throwable e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Throwable ignored) {}
            }
        }
    }

    public AdviceOfChargeScreen() {
        // Uses the about header without the version banner; the labels are changed afterwards, so
        // refreshButtons must run again to show REJECT and ACCEPT.
        super(true, "adviceofcharge.txt", false);
        backLabel = "REJECT";
        doneLabel = "ACCEPT";
        refreshButtons();
    }

    /**
     * Reached only at the page edges: left is REJECT on the first page, and right is ACCEPT on the
     * last page.
     */
    protected final void handleSoftKey(boolean left) {
        if (left) {
            GDApp.shutdown();
        }
        else {
            saveVersion();
            WidgetCanvas.instance.popWidget();
            GDApp.instance.startImageDownload();
            ((Canvas) WidgetCanvas.instance).repaint();
        }
    }
}
