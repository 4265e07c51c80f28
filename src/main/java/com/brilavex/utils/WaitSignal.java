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
                // A timeout also consumes a permit, and awaitTimeout(0) (or a limit past the end of
                // the clock) waits without limit. A woken waiter whose permit a newer caller took
                // first waits out the rest of its time. An interrupt returns without consuming.
                long end = System.currentTimeMillis() + timeoutMillis;
                do
                {
                    long left = end - System.currentTimeMillis();
                    if (timeoutMillis == 0 || end < 0)
                    {
                        left = 0;
                    }
                    else if (left <= 0)
                    {
                        break;
                    }
                    wait(left);
                } while (!signaled && permits <= 0);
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
