/*
 * Draws the widget's tag, as a string, in a bitmap font clipped to the widget. The text is
 * optionally shortened to fit the width and is placed by alignment flags and offsets.
 */
package com.brilavex.ui;

import com.brilavex.font.BitmapFont;
import javax.microedition.lcdui.Graphics;

public final class LabelView extends BorderedWidget
{
    /** Render font instance */
    public BitmapFont font;

    /** Font Style for widget text */
    public int fontStyle;

    /** x position offset for text */
    public int offsetX;

    /** y position offset for text */
    public int offsetY;

    /** text alignment */
    public int alignment;

    /** true to cut the text down to the widget width */
    public boolean wrapText = false;

    /** text height */
    public int textHeight;

    /** text width */
    public int textWidth;


    /** default contructor */
    public LabelView()
    {
        // The default constructor leaves alignment at 0, so text is placed only by the offsets.
        font = WidgetCanvas.instance.fonts[2];
        fontStyle = 3;
    }

    public LabelView(int fontIndex, int fontStyle)
    {
        font = WidgetCanvas.instance.fonts[fontIndex];
        this.fontStyle = fontStyle;
        this.alignment = Graphics.TOP | Graphics.LEFT;
    }

    /**
     * setBounds(x, y, width) simplified for height as font height.
     *
     */
    public final void setBoundsWithFontHeight(int x, int y, int width)
    {
        super.setBounds(x, y, width, font.getHeight());
    }



    protected final void paintContent(WidgetCanvas c)
    {
        if (tag != null)
        {
            // The clip set here is undone by restoreClip at the end of this block.
            c.setClip(0, 0, width, height);


            String text = tag.toString();

            font.setColor(fontStyle);

            if (wrapText)
            {
                // Shortening drops the last word until the text fits, or one character at a time
                // once no space is left: "Hello big world" becomes "Hello big", then "Hello".
                while (font.stringWidth(text) > width)
                {
                    int loc = text.lastIndexOf(' ');
                    if (loc == -1)
                    {
                        text = text.substring(0, text.length() - 1);
                    }
                    else
                    {
                        text = text.substring(0, loc);
                    }
                }
            }

            int ox = offsetX;
            int oy = offsetY;

            // textWidth and textHeight are not measured from the text here; right, bottom and
            // centred placement uses whatever values callers stored in them.
            if ((alignment & Graphics.RIGHT) != 0)
            {
                ox = width - textWidth;
            }
            else if ((alignment & Graphics.HCENTER) != 0)
            {
                // For example, width 80, offsetX 0 and textWidth 30 give x 25.
                ox = (width - offsetX - textWidth) / 2 + offsetX;
            }

            if ((alignment & Graphics.BOTTOM) != 0)
            {
                oy = height - textHeight;
            }
            else if ((alignment & Graphics.VCENTER) != 0)
            {
                oy = (height - offsetY - textHeight) / 2 + offsetY;
            }

            font.drawString(c.graphics, text, ox, oy, alignment);

            c.restoreClip();
        }
    }
}
