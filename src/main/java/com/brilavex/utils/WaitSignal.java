package com.brilavex.utils;

/**
 * open() lets every waiter through until reset(); permit() releases one.
 */
public final class WaitSignal
{
    boolean signaled = false;
    int permits = 0;

    public final void await()
    {
        awaitTimeout(Long.MAX_VALUE);
    }

    public final void awaitTimeout(long timeoutMillis)
    {
        synchronized (this)
        {
            try
            {
                // Passing also consumes a permit, so permits can go negative; permit() resets it
                // to 0 first.
                if (signaled || permits > 0)
                {
                    permits--;
                    // signalled already, don't need to wait
                    return;
                }
                // A timeout also consumes a permit, and awaitTimeout(0) waits without limit. An
                // interrupt returns without consuming.
                wait(timeoutMillis);
                permits--;
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public final void open()
    {
        synchronized (this)
        {
            signaled = true;
            notifyAll();
        }
    }

    public final void permit()
    {
        synchronized (this)
        {
            if (permits < 0)
            {
                permits = 0;
            }
            permits++;
            notify();
        }
    }

    public final void reset()
    {
        synchronized (this)
        {
            signaled = false;
        }
    }

    public final boolean isSignaled()
    {
        synchronized (this)
        {
            return signaled;
        }
    }
}
