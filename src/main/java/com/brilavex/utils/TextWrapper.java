/*
 * Breaks a string into lines that fit a pixel width in a BitmapFont and draws a chosen window of
 * those lines. Each setter reruns layout. layout first records every space, period, comma, CR and
 * LF, plus the last character, as word ends. It then walks the word ends to record where each line
 * stops. paint and getLineCount only read that cache; paint uses the font, so setFont must come
 * first.
 */
package com.brilavex.utils;

import com.brilavex.font.BitmapFont;

import javax.microedition.lcdui.Graphics;

public final class TextWrapper // cache of the last text layout
{
    private String text;
    private BitmapFont font;
    private int fontColor;
    private int width;
    /**
     * Entry 0 of each array is -1. Later wordDelims entries are delimiter indices, which stay with
     * the word they end. Line k is the range wrapDelims[k-1]+1 to wrapDelims[k]+1 handed to the
     * font.
     */
    private int[] wordDelims = new int[100];
    private int wordDelimCount;
    private int[] wrapDelims = new int[100];
    private int wrapCount;

    public TextWrapper()
    {
        wordDelims[0] = -1;
        wrapDelims[0] = -1;
    }

    public final void setWidth(int width)
    {
        this.width = width;
        layout();
    }

    /**
     * fontColor holds font.getColor(); layout and paint reapply it with setColor before measuring
     * or drawing.
     */
    public final void setFont(BitmapFont font)
    {
        this.font = font;
        fontColor = font.getColor();
        layout();
    }

    public final String getText()
    {
        return text;
    }

    public final void setText(String text)
    {
        this.text = text;
        layout();
    }

    private void growWordDelims()
    {
        // Grows by 100 while two free slots still remain, so the writes that follow a check, such
        // as layout's final append, stay in bounds.
        if (wordDelimCount >= wordDelims.length - 2)
        {
            int[] newDelims = new int[wordDelims.length + 100];
            System.arraycopy(wordDelims, 0, newDelims, 0, wordDelims.length);
            wordDelims = newDelims;
            Logger.logAtLevel(0, "new wordDelims.len=" + wordDelims.length);
        }
    }

    private void growWrapDelims()
    {
        if (wrapCount >= wrapDelims.length - 2)
        {
            int[] newDelims = new int[wrapDelims.length + 100];
            System.arraycopy(wrapDelims, 0, newDelims, 0, wrapDelims.length);
            wrapDelims = newDelims;
            Logger.logAtLevel(0, "new wrapDelims.len=" + wrapDelims.length);
        }
    }

    private void layout()
    {
        // Any missing input leaves zero lines, since wrapCount 1 is just the sentinel.
        if (text == null || text.equals("") || font == null || width == 0)
        {
            wrapCount = 1;
            return;
        }

        font.setColor(fontColor);

        wordDelimCount = 1;
        wrapCount = 1;

        // split the string at spaces, punctuation and line breaks
        int i = 0;
        char c;
        while (i < text.length())
        {
            c = text.charAt(i);
            if (c == ' ' || c == '.' || c == ',' || c == '\n' || c == '\r')
            {
                wordDelims[wordDelimCount] = i;
                wordDelimCount++;
                growWordDelims();
            }
            i++;
        }

        // add the last character as a delimiter if it is not one already
        if (wordDelims[wordDelimCount - 1] != text.length() - 1)
        {
            wordDelims[wordDelimCount] = text.length() - 1;
            wordDelimCount++;
        }
        growWordDelims();

        int w;

        i = 1;
        while (i < wordDelimCount)
        {
            w = font.stringWidthRange(text, wrapDelims[wrapCount - 1] + 1,
                            wordDelims[i] + 1);
            if (w > width)
            {
                // If the line already holds an earlier word, the break goes after that word, and i
                // stays unchanged so word i is measured again on the new line.
                if (wrapDelims[wrapCount - 1] < wordDelims[i - 1])
                {
                    wrapDelims[wrapCount] = wordDelims[i - 1];
                    wrapCount++;
                    growWrapDelims();
                    c = text.charAt(wordDelims[i]);
                    if (c == '\n' || c == '\r')
                    {
                        wrapDelims[wrapCount] = wordDelims[i];
                        wrapCount++;
                        growWrapDelims();
                    }
                    continue;
                }
                // a single word is wider than the line, break it by characters
                int j = wrapDelims[wrapCount - 1] + 1;
                do
                {
                    j++;
                    w = font.stringWidthRange(text, wrapDelims[wrapCount - 1] + 1,
                                    j);
                } while (w < width);
                wrapDelims[wrapCount] = j - 2;
                wrapCount++;
                growWrapDelims();
                if (wrapCount > 2
                                && wrapDelims[wrapCount - 2] == wrapDelims[wrapCount - 1])
                {
                    i++;
                }
                continue;
            }
            c = text.charAt(wordDelims[i]);
            // A line break in the text forces a break even when the line still fits.
            if (c == '\n' || c == '\r')
            {
                wrapDelims[wrapCount] = wordDelims[i];
                wrapCount++;
                growWrapDelims();
            }
            i++;
        }

        // make sure the last line is included
        if (wrapDelims[wrapCount - 1] != wordDelims[wordDelimCount - 1])
        {
            wrapDelims[wrapCount] = wordDelims[wordDelimCount - 1];
            wrapCount++;
        }

        // Drops a trailing empty line when the last two breaks fall on the same index.
        if (wrapCount > 2
                        && wrapDelims[wrapCount - 2] == wrapDelims[wrapCount - 1])
        {
            wrapCount--;
        }
        growWrapDelims();
    }

    public final void paint(Graphics g, int left, int top,
                    int startingLine, int linesToDraw, boolean centered)
    {
        int endingLine;
        startingLine = Math.max(0, startingLine);
        // Row r sits at wrapDelims[r+1]. For example, startingLine 2, linesToDraw 3 and wrapCount
        // 10 give i = 3, 4 and 5, which are rows 2 to 4.
        endingLine = Math.min(startingLine + linesToDraw + 1, wrapCount);
        font.setColor(fontColor);
        int lineTop = top;
        int lineStep = font.getHeight();
        int startX;
        startX = 0;
        for (int i = startingLine + 1; i < endingLine; i++) {
            if (centered) {
                startX = (width - font.stringWidthRange(text, wrapDelims[i - 1] + 1,
                                wrapDelims[i] + 1)) / 2;
            }
            font.drawStringAligned(g, text, wrapDelims[i - 1] + 1,
                            wrapDelims[i] + 1, left + startX, lineTop,
                            Graphics.TOP | Graphics.LEFT);
            lineTop += lineStep;
        }
    }

    public final int getLineCount()
    {
        return wrapCount - 1;
    }
}
