package com.brilavex.net;

/**
 * This definition handles setting data that NetManager has returned.
 */

public interface DataHandler {

    /**
     * This sets the incoming data.
     * @param obj Typically this is the data from NM
     */

    public void handle(ListenableNetObject obj);
}
