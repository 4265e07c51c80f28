/*
 * Test screen that starts a media stream chosen with keys 1 to 9 and shows a running text log of
 * each step. startStream picks the URL, passes it through UrlSigner for some choices and starts a
 * thread. That thread's run creates, realizes, prefetches and starts the Player, then adjusts its
 * volume. Player events arrive in playerUpdate, which logs them. Once streamUrl is set, further
 * keys only log "Already started", and onDestroy closes the player if one was created.
 */
package com.brilavex.gameday2007;

import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import com.brilavex.utils.UrlSigner;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class StreamPlayer extends UnderConstructionScreen implements Runnable, PlayerListener {
    public String           streamUrl;
    StringBuffer            logBuffer;
    Player                  player;

    public StreamPlayer() {
        logBuffer = new StringBuffer();
    }

    /**
     * Called from the key handler, the streaming thread and player callbacks, so appends to the
     * shared buffer are serialized. Each call replaces the page text with the whole buffer and
     * scrolls to the end; any failure is only logged and never reaches the caller.
     */
    private synchronized void log(String msg) {
        try {
            Logger.logAtLevel(0, msg);
            logBuffer.append(msg);
            logBuffer.append("\n");

            pageList.setText(logBuffer.toString());
            pageList.scrollBar.scrollToEnd();

            WidgetCanvas.instance.repaint();
        }
        catch (Throwable t) {
            Logger.logAtLevel(0, t.toString());
        }
        ;

    }

    private void startStream(int num) {

        // streamUrl also serves as the started flag and is never cleared, so only the first key
        // press starts a stream.
        if (streamUrl != null) {
            log("Already started");
            return;
        }

        try {
            // handlePress passes only 1 to 9, so every call reaches one of these cases.
            switch (num) {
                case 1:
                    streamUrl = "rtsp://media.example/test1.3gp";
                    break;
                case 2:
                    streamUrl = "rtsp://media.example/test2.3gp";
                    break;
                case 3:
                    streamUrl = "rtsp://media.example/test3.3gp";
                    break;
                case 4:
                    streamUrl = "rtsp://media.example/test1.amr";
                    break;
                case 5:
                    streamUrl = "rtsp://203.0.113.5:554/CH00010.sdp";
                    break;
                case 6:
                    streamUrl = "rtsp://203.0.113.170:554/CH01001.sdp";
                    break;
                case 7:
                    streamUrl = "rtsp://203.0.113.170:554/CH01001.sdp";
                    // Cases 7 to 9 share one base URL and differ only in the UrlSigner method and
                    // its numeric argument.
                    streamUrl = UrlSigner.buildDownloadUrl(streamUrl, 3);
                    break;
                case 8:
                    streamUrl = "rtsp://203.0.113.170:554/CH01001.sdp";
                    streamUrl = UrlSigner.buildDownloadUrl(streamUrl, 2);
                    break;
                case 9:
                    streamUrl = "rtsp://203.0.113.170:554/CH01001.sdp";
                    streamUrl = UrlSigner.buildAuthUrl(streamUrl, 3);
                    break;
            }
            log(streamUrl);

            // Creating and preparing a Player can block, so these steps run on their own thread
            // instead of in the key handler.
            Thread t = new Thread(this, "GD:Streaming text widget");

            t.start();
        }
        catch (Throwable t) {
            log("Exception!");
            log(t.toString());
        }
    }
    public final void onDestroy() {
        try {
            if (player != null) {
                player.close();
            }
        }
        catch (Throwable t) {
            Logger.logAtLevel(0, t.toString());
        }
    }

    /**
     * Follows the MMAPI order create, realize, prefetch, start. Any exception ends the run with
     * its message logged, and player stays set if it was created, so onDestroy can still close it.
     */
    public final void run() {
        try {
            log("Thread started. Creating player");
            log("url.length()=" + streamUrl.length());

            player = Manager.createPlayer(streamUrl);

            player.addPlayerListener(this);
            log("Realizing player");
            player.realize();
            log("Prefetching player");
            player.prefetch();

            log("Here we go, calling start ...");
            player.start();
            log("Start returned");

            if (player instanceof Controllable) {
                log("Getting VC");
                VolumeControl vc;
                // Reads the level, then sets it to 80 and unmutes, logging after each step so the
                // log shows how far it got.
                vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");

                int level = vc.getLevel();
                log("Volume is now " + level);

                vc.setLevel(80);
                log("Volume set to 80");

                vc.setMute(false);
                log("Mute set to false");
            }
            else {
                log("Not controllable");
            }

        }
        catch (Throwable t) {
            log("Exception during run:");
            log(t.toString());
        }
    }

    /**
     * Logs each event and its data, reads the level on VOLUME_CHANGED, and makes the widget canvas
     * the current display again after every event.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            log("pu:" + event);
            if (eventData != null) {
                log("data:" + eventData.toString());
            }
            // Events are compared by reference with the PlayerListener constant.
            if (event == PlayerListener.VOLUME_CHANGED && eventData instanceof VolumeControl) {
                VolumeControl vc = (VolumeControl)eventData;
                int level = vc.getLevel();

                log("volume level is " + level);
            }
            GDApp.loader.display.setCurrent(WidgetCanvas.instance);
        }
        catch (Throwable t) {
            Logger.logAtLevel(0, "PU Exception");
            Logger.logAtLevel(0, t.toString());
            log("PU Ex:" + t.toString());
        }
    }

    /**
     * Keys 1 to 9 start the matching stream and are consumed; any other key goes to the base
     * class.
     */
    public final boolean handlePress(int keyCode, int actionCode, boolean repeat) {
        boolean ret;

        ret = false;

        switch (keyCode) {
            case '1':
                ret = true;
                startStream(1);
                break;
            case '2':
                ret = true;
                startStream(2);
                break;
            case '3':
                ret = true;
                startStream(3);
                break;
            case '4':
                ret = true;
                startStream(4);
                break;
            case '5':
                ret = true;
                startStream(5);
                break;
            case '6':
                ret = true;
                startStream(6);
                break;
            case '7':
                ret = true;
                startStream(7);
                break;
            case '8':
                ret = true;
                startStream(8);
                break;
            case '9':
                ret = true;
                startStream(9);
                break;
        }
        if (ret) {
            return true;
        }
        else {
            return super.handlePress(keyCode, actionCode, repeat);
        }
    }
}
