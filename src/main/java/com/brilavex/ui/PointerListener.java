/*
 * Receives key press and release events forwarded by Widget's handlers.
 */
package com.brilavex.ui;

public interface PointerListener {
    public boolean onPress(int keyCode, int gameAction);

    public boolean onRelease();
}
