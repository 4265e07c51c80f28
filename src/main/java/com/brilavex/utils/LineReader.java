package com.brilavex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class LineReader extends InputStreamReader
{
    private StringBuffer lineBuffer = new StringBuffer();
    private boolean eof = false;

    public LineReader(InputStream in)
    {
        super(in);
    }

    // A line is terminated by a carriage return followed immediately by a
    // linefeed,
    // or by a carriage return alone, or by a linefeed alone.
    public final String readLine() throws IOException
    {
        if (eof)
        {
            return null;
        }
        char c;
        // read() returns -1 at end of stream, which casts to 65535, so a real U+FFFF char also
        // ends input.
        while (((c = (char) read()) != '\n') && (c != '\r') &&
                        (c != 65535))
        {
            lineBuffer.append(c);
        }
        String result = lineBuffer.toString();
        lineBuffer.setLength(0);
        // Text before the end of the stream is still returned. Input ending in a terminator yields
        // one "" before null.
        if (c == (char) -1)
        {
            eof = true;
        }
        else if (c == '\r')
        {
            // read one more char and consume it if it is a linefeed
            c = (char) read();
            // The reader cannot push back, so the char after a lone \r is kept as the start of the
            // next line.
            if (c == 65535)
            {
                eof = true;
            }
            else if (c != '\n')
            {
                lineBuffer.append(c);
            }
        }
        return result;
    }
}
