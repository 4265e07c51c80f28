/*
 * Holds two untyped values, but text and equality come from first alone. equals compares first
 * with another Pair's first, or directly with any other object, so a Pair can match a bare key.
 */
package com.brilavex.utils;

public final class Pair
{
    public Object first;
    public Object second;

    public Pair()
    {
    }

    public Pair(Object value1, Object value2)
    {
        first = value1;
        second = value2;
    }

    public final String toString()
    {
        if (first == null)
        {
            return "null";
        }
        return first.toString();
    }

    /**
     * A Pair whose first is null equals nothing, not even itself.
     */
    public final boolean equals(Object obj)
    {
        if (first == null)
        {
            return false;
        }
        if (obj instanceof Pair)
        {
            Pair otherpair = (Pair) obj;
            return first.equals(otherpair.first);
        }
        else
        {
            return first.equals(obj);
        }
    }

    /**
     * Throws NullPointerException when the field is null, unlike toString, which returns "null".
     */
    public final String getFirst()
    {
        return first.toString();
    }

    public final String getSecond()
    {
        return second.toString();
    }
}
