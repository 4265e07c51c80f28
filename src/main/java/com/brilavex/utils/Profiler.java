/*
 * Times nested sections with parallel arrays used as one fixed 20-slot stack. All threads share
 * the stack and the lock on the name array. Calls must pair up in last-in, first-out order. Stack
 * errors are logged at level 0, while timings go through logDefault, so they appear only once
 * Logger's maxLevel reaches its default level.
 */
package com.brilavex.utils;

/**
 * Stack of named timers; popping a timer logs its elapsed time and the
 * change in used memory since it was pushed.
 */
public final class Profiler
{
    private static String[] name;
    private static long[] start;
    private static long[] startMem;
    private static int depth;

    static
    {
        name = new String[20];
        start = new long[20];
        startMem = new long[20];
    }

    public static void push(String timerName)
    {
        long curTime = System.currentTimeMillis();

        synchronized (name)
        {
            // A rejected push leaves no entry, so its matching pop takes an outer timer's entry
            // and reports a mismatch.
            if (depth == name.length)
            {
                Logger.logAtLevel(0, "# Blew out the top of the profiling stack, timer=" +
                                timerName);
                return;
            }

            name[depth] = timerName;
            start[depth] = curTime;

            Runtime rt = Runtime.getRuntime();
            startMem[depth] = rt.totalMemory() - rt.freeMemory();

            depth++;
        }
    }

    public static void pop(String timerName)
    {
        long curTime = System.currentTimeMillis();
        synchronized (name)
        {
            if (depth == 0)
            {
                Logger.logAtLevel(0, "# Blew out bottom of stack, timer=" +
                                timerName);
                return;
            }
            depth--;

            // A mismatch is reported, but the entry is still popped and timed under the name
            // passed to pop.
            if (!timerName.equals(name[depth]))
            {
                Logger.logAtLevel(0,
                                "# MISMATCHED TIMER START END stack is " +
                                                name[depth] + " but end was " +
                                                timerName);
            }
            long millis = curTime - start[depth];

            Runtime rt = Runtime.getRuntime();
            // Can be negative if garbage collection freed memory in between.
            long memUsed = rt.totalMemory() - rt.freeMemory() - startMem[depth];

            // For example, a 2500 ms section named load that grew the heap by 1024 bytes logs "##
            // : load.2500ms.1024bytes".
            Logger.logDefault("## " + elapsedMarker(millis) + " " +
                            timerName + "." + millis + "ms." + memUsed +
                            "bytes");
        }
    }

    private static String elapsedMarker(long elapsed)
    {
        if (elapsed < 1000)
        {
            return " "; // less than one second
        }
        else if (elapsed < 2000)
        {
            return "."; // between 1 and 2 seconds
        }
        else if (elapsed < 3000)
        {
            return ":"; // between 2 and 3 seconds
        }
        else if (elapsed < 4000)
        {
            return "*"; // between 3 and 4 seconds
        }
        else if (elapsed < 10000)
        {
            return "#"; // between 4 and 10 seconds
        }
        else if (elapsed < 20000)
        {
            return "@";
        }
        else
        {
            return "@@";
        }
    }
}
