/*
 * Collects everything printed through one shared PrintStream into an in-memory text buffer,
 * optionally echoes each call to System.out, and hands the buffer to a DebugScreen listener on
 * flush. The static methods create that instance lazily and pass messages through a level filter:
 * logAtLevel keeps a message only when its level is at or below maxLevel. With the defaults
 * (maxLevel 0, defaultLevel 50), logDefault output is dropped until setMaxLevel raises the limit
 * to 50 or more. Every print overload marks the buffer dirty, and flush sends the text on only
 * when something changed.
 */
package com.brilavex.utils;

import com.brilavex.gameday2007.DebugScreen;

import java.io.PrintStream;

/**
 * Wrapper for System.out.
 */
public final class Logger extends PrintStream
{
    /**
     * Highest level logAtLevel lets through; a level-10 message passes only when this is 10 or
     * more.
     */
    public int maxLevel = 0;
    public int defaultLevel = 50;
    public int maxBufferLength = 2000;
    public boolean echoToConsole = true;
    /**
     * Static, unlike the other switches; when set, println(String) also sends each line to
     * listener.addLine as it is written.
     */
    public static boolean forwardToListener = false;
    public DebugScreen listener;
    /**
     * Set by every write and by trimBuffer, and cleared by flush, so a flush with nothing new does
     * not resend the log.
     */
    private boolean dirty = false;

    private StringBuffer buffer = new StringBuffer();

    private static Logger instance;

    public Logger()
    {
        super(new NullOutputStream());
    }

    /**
     * Drops the whole buffer, not just its oldest text. With the default cap of 2000, a write that
     * brings the length to 2001 leaves the buffer empty, and dirty stays set so the next flush
     * sends the emptied log.
     */
    private void trimBuffer()
    {
        if (buffer.length() > maxBufferLength)
        {
            buffer.setLength(0);
            dirty = true;
        }
    }

    /**
     * Nothing ever reaches the underlying stream, so there is no error state to report.
     */
    public final boolean checkError()
    {
        return false;
    }

    /**
     * Left empty so the shared instance keeps working after a caller closes the stream it got from
     * getStream.
     */
    public final void close()
    {
    }

    public final void flush()
    {
        // This diagnostic line goes straight to System.out on every flush, whatever echoToConsole
        // says.
        System.out.println("flush, changed=" + dirty + " sb.len=" + buffer.length());
        if (!dirty)
        {
            return;
        }
        dirty = false;
        if (listener != null)
        {
            listener.setLog(buffer.toString());
        }
        if (echoToConsole)
        {
            System.out.flush();
        }
    }

    public final void print(int x)
    {
        dirty = true;
        buffer.append(x);
        if (echoToConsole)
        {
            System.out.print(x);
        }
        trimBuffer();
    }

    public final void print(long x)
    {
        dirty = true;
        buffer.append(x);
        if (echoToConsole)
        {
            System.out.print(x);
        }
        trimBuffer();
    }

    public final void print(boolean x)
    {
        dirty = true;
        buffer.append(x);
        if (echoToConsole)
        {
            System.out.print(x);
        }
        trimBuffer();
    }

    public final void print(char x)
    {
        dirty = true;
        buffer.append(x);
        if (echoToConsole)
        {
            System.out.print(x);
        }
        trimBuffer();
    }

    public final void print(char[] x)
    {
        dirty = true;
        buffer.append(x);
        if (echoToConsole)
        {
            System.out.print(x);
        }
        trimBuffer();
    }

    public final void print(Object x)
    {
        dirty = true;
        buffer.append(x);
        if (echoToConsole)
        {
            System.out.print(x);
        }
        trimBuffer();
    }

    public final void print(String x)
    {
        dirty = true;
        buffer.append(x);
        if (echoToConsole)
        {
            System.out.print(x);
        }
        trimBuffer();
    }

    public final void println()
    {
        dirty = true;
        buffer.append("\n");
        if (echoToConsole)
        {
            System.out.println();
        }
        trimBuffer();
    }

    public final void println(int x)
    {
        dirty = true;
        buffer.append(x);
        buffer.append("\n");
        if (echoToConsole)
        {
            System.out.println(x);
        }
        trimBuffer();
    }

    public final void println(long x)
    {
        dirty = true;
        buffer.append(x);
        buffer.append("\n");
        if (echoToConsole)
        {
            System.out.println(x);
        }
        trimBuffer();
    }

    public final void println(boolean x)
    {
        dirty = true;
        buffer.append(x);
        buffer.append("\n");
        if (echoToConsole)
        {
            System.out.println(x);
        }
        trimBuffer();
    }

    public final void println(char x)
    {
        dirty = true;
        buffer.append(x);
        buffer.append("\n");
        if (echoToConsole)
        {
            System.out.println(x);
        }
        trimBuffer();
    }

    public final void println(char[] x)
    {
        dirty = true;
        buffer.append(x);
        buffer.append("\n");
        if (echoToConsole)
        {
            System.out.println(x);
        }
        trimBuffer();
    }

    public final void println(Object x)
    {
        dirty = true;
        buffer.append(x);
        buffer.append("\n");
        if (echoToConsole)
        {
            System.out.println(x);
        }
        trimBuffer();
    }

    /**
     * The only overload that ignores null, with nothing buffered or echoed, and the only one that
     * forwards to the listener's addLine.
     */
    public final void println(String x)
    {
        if (x == null)
        {
            return;
        }
        dirty = true;
        buffer.append(x);
        buffer.append("\n");
        if (echoToConsole)
        {
            System.out.println(x);
        }
        if (forwardToListener && listener != null)
        {
            listener.addLine(x);
        }
        trimBuffer();
    }

    /**
     * Creates the single instance on first use; because it is synchronized, concurrent first
     * callers still share one Logger.
     */
    private static synchronized boolean ensureInstance()
    {
        if (instance != null)
            return true;
        instance = new Logger();
        return true;
    }

    public static synchronized void setListener(DebugScreen p_listener)
    {
        if (!ensureInstance())
        {
            return;
        }
        instance.listener = p_listener;
    }

    public static synchronized void flushLog()
    {
        if (!ensureInstance())
        {
            return;
        }
        instance.flush();
    }

    public static void setMaxLevel(int p_maxLevel)
    {
        if (!ensureInstance())
        {
            return;
        }
        instance.maxLevel = p_maxLevel;
        // Written through print and println directly, so the confirmation bypasses the level
        // filter and is always buffered.
        instance.print("Max log level = ");
        instance.println(instance.maxLevel);
    }

    public static void logDefault(String p_log)
    {
        if (!ensureInstance())
        {
            return;
        }
        logAtLevel(instance.defaultLevel, p_log);
    }

    public static void logAtLevel(int p_logLevel, String p_log)
    {
        if (!ensureInstance())
        {
            return;
        }
        if (p_logLevel > instance.maxLevel)
        {
            return;
        }
        instance.println(p_log);
    }

    /**
     * Only the overridden print and println calls reach the buffer; raw write calls on this stream
     * go to NullOutputStream and are discarded.
     */
    public static PrintStream getStream()
    {
        if (!ensureInstance())
        {
            return System.out;
        }
        return instance;
    }

    /**
     * Empties the buffer without setting dirty, so the listener keeps its last copy until another
     * write is followed by a flush.
     */
    public static void clearBuffer()
    {
        if (!ensureInstance())
        {
            return;
        }
        instance.buffer.setLength(0);
    }
}
