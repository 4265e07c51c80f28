package com.brilavex.net;

/**
 * Receives one integer state value.
 */
public interface IntCallback {
    void onStateChange(int value);
}
