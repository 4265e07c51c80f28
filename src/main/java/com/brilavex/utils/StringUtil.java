package com.brilavex.utils;

/**
 * Static string helpers shared by the parsers, stores and screens.
 */
public final class StringUtil
{
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s)
    {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(String s)
    {
        return !isEmpty(s);
    }

    /** True when s holds something besides white space. */
    public static boolean hasText(String s)
    {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isTrue(String s)
    {
        return "true".equalsIgnoreCase(s);
    }

    public static boolean parseBoolean(String s)
    {
        return parseBoolean(s, false);
    }

    /** Empty text gives the default; "false" and "0" are false, any other text is true. */
    public static boolean parseBoolean(String s, boolean def)
    {
        if (!hasText(s))
            return def;
        s = s.trim();
        return !(s.equalsIgnoreCase("false") || s.equals("0"));
    }

    /** A missing or malformed number gives 0. */
    public static int parseInt(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** Length of the ':'-ended field that starts at offset (up to the end when no ':' follows). */
    public static int fieldLength(byte[] b, int offset)
    {
        int i = offset;
        while (i < b.length && b[i] != ':')
            i++;
        return i - offset;
    }

    public static int readLength(byte[] b, int offset)
    {
        return fieldLength(b, offset);
    }

    public static void appendHex(byte[] b, StringBuffer out)
    {
        for (int i = 0; i < b.length; i++)
        {
            out.append("0123456789abcdef".charAt((b[i] >> 4) & 15));
            out.append("0123456789abcdef".charAt(b[i] & 15));
        }
    }
}
