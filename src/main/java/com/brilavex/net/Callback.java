/*
 * Lets an asynchronous operation report success, a message and a result object.
 */
package com.brilavex.net;

public interface Callback
{
    public void onResult(boolean success, String message, Object result);
}
