package com.brilavex.net;

/**
 * Receives one chosen integer value.
 */
public interface IntCallback {
    void onSelected(int value);
}
